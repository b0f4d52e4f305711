/*
 * Stand-in for the maker's in-process installer library (com.drametix.lib.appctrl), which
 * AppManagementCtrl.installApp uses when com.drametix.appctrlservice is not installed. It installs
 * the APK into the device's package manager. Here that is Robolectric's, reached by reflection,
 * since this file is compiled with the main code.
 */
package com.drametix.lib.appctrl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.util.Log;

import java.io.File;

public class AppCtrl {
    private static final String TAG = "AppCtrl";
    private final Context mContext;

    public AppCtrl(Context context) {
        mContext = context;
    }

    /**
     * Installs the APK at apkPath, with its components and intent filters.
     *
     * @return 0 when installed; 1 when the APK cannot be parsed, does not hold pkgName, or cannot be installed
     */
    public int InstallApp(String apkPath, String pkgName) {
        try {
            PackageParser.Package pkg = new PackageParser().parsePackage(new File(apkPath), 0);
            if (!pkg.packageName.equals(pkgName)) {
                Log.e(TAG, String.format("InstallApp: %s holds %s, not %s", apkPath, pkg.packageName, pkgName));
                return 1;
            }
            pkg.applicationInfo.sourceDir = apkPath;
            pkg.applicationInfo.publicSourceDir = apkPath;
            PackageManager pm = mContext.getPackageManager();
            Object shadow = Class.forName("org.robolectric.Shadows").getMethod("shadowOf", PackageManager.class).invoke(null, pm);
            shadow.getClass().getMethod("addPackageInternal", PackageParser.Package.class).invoke(shadow, pkg);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, String.format("InstallApp: cannot install %s: %s", apkPath, e));
            return 1;
        }
    }
}
