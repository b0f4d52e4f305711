/*
 * Stand-in for the device's ELauncher app (com.ute.eu.ELauncher): an installed package with a
 * versionCode, its home activity Launcher (MAIN, HOME and DEFAULT) and its ReloadConfigActivity,
 * which ElauncherCtrl starts by name after it changes the launcher's config files.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class ELauncherApp {
    public static final String PKG = "com.ute.eu.ELauncher";
    public static final String ACTIVITY_LAUNCHER = PKG + ".Launcher";
    public static final String ACTIVITY_RELOAD_CONFIG = PKG + ".ReloadConfigActivity";
    /** The version the device ships: one with the new config file names. */
    public static final int VERSION_CODE = 10400;

    public static void install(Application app) {
        install(app, VERSION_CODE);
    }

    /** Installs the app, or reinstalls it with another versionCode. */
    public static void install(Application app, int versionCode) {
        PackageInfo info = StubDevice.addPackage(app, PKG, versionCode);
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(addActivity(pm, info, ACTIVITY_LAUNCHER), home);
        addActivity(pm, info, ACTIVITY_RELOAD_CONFIG);
    }

    private static ComponentName addActivity(ShadowPackageManager pm, PackageInfo info, String name) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = info.packageName;
        activity.name = name;
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        pm.addOrUpdateActivity(activity);
        return new ComponentName(info.packageName, name);
    }
}
