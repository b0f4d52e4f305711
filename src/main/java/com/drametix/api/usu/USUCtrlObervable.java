package com.drametix.api.usu;

import android.content.Context;

import java.util.Observable;

// PLACEHOLDER: to be written
public class USUCtrlObervable extends Observable {
    public USUCtrlObervable(Context context) { }
}
