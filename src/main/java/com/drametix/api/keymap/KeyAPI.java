package com.drametix.api.keymap;

import android.content.Context;

// PLACEHOLDER: to be written
public class KeyAPI {
    public static void exportSettings(Context context) { }
    public static void exportSettings(Context context, String folder) { }
    public static void importSettings(Context context) { }
    public static void importSettings(Context context, String folder) { }
    public static void resetSettings(Context context) { }
}
