/*
 * Stand-in device: installs the plain stand-ins of the device's services (stubs/) into Robolectric,
 * which is the Android host here. Their packages go into the package manager, their binders are
 * registered for the exact intents that the SDK binds, and their receivers are registered for the
 * actions that the SDK broadcasts. Used by the example and the tests.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Shadows;

public final class StubDevice {
    public static final String PKG_DMSERVICE = "com.drametix.dmservice";

    private StubDevice() {
    }

    /** Installs the device's standard services: dmservice, appctrlservice, the update and scanner services, ELauncher. */
    public static void install(Context context) {
        Application app = (Application) context.getApplicationContext();
        // as on a device, every installed package has its APK's path (ElauncherCtrl reads it), this app's too
        PackageInfo self = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (self != null && self.applicationInfo.sourceDir == null) {
            self.applicationInfo.sourceDir = "/data/app/" + app.getPackageName() + "/base.apk";
        }
        GeneralService.install(app);
        FileManagerService.install(app);
        DmiCtrlService.install(app);
        KeyremapService.install(app);
        AppCtrlService.install(app);
        SoftwareUpdateService.install(app);
        ScannerService.install(app);
        ELauncherApp.install(app);
    }

    /** Puts a package into the package manager, with the given versionCode. */
    public static PackageInfo addPackage(Context context, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /** Makes bindService(intent) connect to binder, as componentName. */
    public static void bind(Context context, Intent intent, ComponentName componentName, IBinder binder) {
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, componentName, binder);
    }

    /** Registers binder for Intent(action).setPackage(packageName), as componentName. */
    public static void bind(Context context, String packageName, String action, ComponentName componentName, IBinder binder) {
        bind(context, new Intent(action).setPackage(packageName), componentName, binder);
    }
}
