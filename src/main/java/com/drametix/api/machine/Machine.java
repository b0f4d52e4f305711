/*
 * Each flag is computed once, when the class is first loaded, so a later change to Build.MODEL is
 * not seen. At that point at most one flag is true.
 */
package com.drametix.api.machine;

import android.os.Build;

/**
 * The device models whose services differ from the default. Each flag is true when
 * android.os.Build.MODEL is that model's name.
 */
public class Machine {
    public static boolean TB85 = "TB85".equals(Build.MODEL);
    public static boolean TB85Plus = "TB85Plus".equals(Build.MODEL);
    public static boolean WD200 = "WD200".equals(Build.MODEL);
    public static boolean HT730 = "HT730".equals(Build.MODEL);
}
