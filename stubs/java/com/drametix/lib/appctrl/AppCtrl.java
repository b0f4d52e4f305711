package com.drametix.lib.appctrl;

import android.content.Context;

// PLACEHOLDER: to be written
public class AppCtrl {
    public AppCtrl(Context context) { }
    public int InstallApp(String apkPath, String pkgName) { return 1; }
}
