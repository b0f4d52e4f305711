/*
 * Stand-in for the device's app-control service (package com.drametix.appctrlservice, action
 * com.drametix.appctrlapi.aidl). It works on the device's package manager (Robolectric's): installs
 * APKs (through the installer library, com.drametix.lib.appctrl.AppCtrl), removes packages,
 * enables and disables them, stops them as a force-stop does (deactivate: their processes end and
 * they stay in the stopped state) and takes them out of that state (activate), clears their
 * data, lists the installed and running packages, sets and clears preferred (default) activities,
 * resolves activities and services, grants runtime permissions. runSysCmd runs the command in a
 * shell on this machine; osUpdate queues an update zip for recovery in its own recovery/command.
 * Like the device's system services, it sees the primary external storage also under /data/media/0.
 */
package com.drametix.stubs;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.drametix.appctrlapi.aidl.IAppCtrlAidl;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;
import com.drametix.lib.appctrl.AppCtrl;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Keeps no package state of its own: each call reads or changes Robolectric's package manager and
 * activity manager through their shadows, so it works only where those shadows are active. The
 * int-returning calls give 0 on success and 1 when the package is unknown or a step fails, and
 * installApp reports 1 through the callback when apkPath is null. The name lists come from one
 * filter over the installed applications (all, non-system, system or disabled). Which processes
 * count as running comes from the activity manager's process list, which deactivateApp rewrites
 * without the package.
 */
public class AppCtrlService extends IAppCtrlAidl.Stub {
    public static final String PKG = "com.drametix.appctrlservice";
    public static final String ACTION = "com.drametix.appctrlapi.aidl";
    public static final String KEY_ACTIVITY_NAME = "ResolveInfo_ActivityInfoName";
    public static final String KEY_ACTIVITY_PACKAGE = "ResolveInfo_ActivityInfoPackageName";
    public static final String KEY_ACTIVITY_LABEL = "ResolveInfo_Label";
    public static final String KEY_APP_NAME = "AppName";
    public static final String KEY_PACKAGE_NAME = "PackageName";
    public static final String KEY_VERSION_NAME = "VersionName";
    public static final String KEY_VERSION_CODE = "VersionCode";
    public static final String KEY_ENABLED = "Enabled";
    private static final String SYSTEM_PRIMARY_STORAGE = "/data/media/0";

    private final Application app;
    private final PackageManager pm;

    public AppCtrlService(Application app) {
        this.app = app;
        this.pm = app.getPackageManager();
    }

    public static void install(Application app) {
        StubDevice.addPackage(app, PKG, 1);
        StubDevice.bind(app, PKG, ACTION, new ComponentName(PKG, PKG + ".AppCtrlService"), new AppCtrlService(app));
    }

    /** The service's own folder: streamed APKs and recovery/command. */
    public static File folder(Context context) {
        return new File(context.getDataDir().getParentFile(), PKG + "-dataDir");
    }

    /** A path as this process sees it: /data/media/0 is the primary external storage. */
    private static String localPath(String path) {
        if (path.equals(SYSTEM_PRIMARY_STORAGE) || path.startsWith(SYSTEM_PRIMARY_STORAGE + "/")) {
            return Environment.getExternalStorageDirectory().getPath() + path.substring(SYSTEM_PRIMARY_STORAGE.length());
        }
        return path;
    }

    private ApplicationInfo appInfo(String pkgName) {
        try {
            return pm.getApplicationInfo(pkgName, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String label(ApplicationInfo info) {
        return pm.getApplicationLabel(info).toString();
    }

    private static Intent intent(String action, String[] categories) {
        Intent intent = new Intent(action);
        for (String category : categories) {
            intent.addCategory(category);
        }
        return intent;
    }

    /**
     * Copies the stream, a pipe that ends when the writer closes it, into a file of its own. On the
     * device the service reads a copy of the caller's descriptor, and the caller's own stays open
     * until the caller closes it; so here, where the two are one, it is read but not closed.
     */
    @Override
    public String streamApk(ParcelFileDescriptor pfd, String fileName) {
        File file = new File(folder(app), "apk/" + fileName + ".apk");
        file.getParentFile().mkdirs();
        InputStream in = new FileInputStream(pfd.getFileDescriptor());
        try (OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
            return file.getPath();
        } catch (IOException e) {
            Log.e("AppCtrlService", "streamApk: " + e);
            return null;
        }
    }

    @Override
    public void installApp(String apkPath, String pkgName, IAppCtrlAidlCallback callback) throws RemoteException {
        int result = apkPath == null ? 1 : new AppCtrl(app).InstallApp(localPath(apkPath), pkgName);
        callback.installAppCallback(pkgName, result);
    }

    @Override
    public int removeApp(String pkgName) {
        if (appInfo(pkgName) == null) {
            return 1;
        }
        Shadows.shadowOf(pm).removePackage(pkgName);
        return 0;
    }

    /** Sets or clears the package's stopped state (ApplicationInfo.FLAG_STOPPED). */
    private int setStopped(String pkgName, boolean stopped) {
        PackageInfo info = Shadows.shadowOf(pm).getInternalMutablePackageInfo(pkgName);
        if (info == null || info.applicationInfo == null) {
            return 1;
        }
        if (stopped) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
        } else {
            info.applicationInfo.flags &= ~ApplicationInfo.FLAG_STOPPED;
        }
        return 0;
    }

    @Override
    public int activateApp(String pkgName) {
        return setStopped(pkgName, false);
    }

    /** Force-stops the package: its processes end and it stays stopped until activated. */
    @Override
    public int deactivateApp(String pkgName) {
        if (setStopped(pkgName, true) != 0) {
            return 1;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo process : processes()) {
            if (!Arrays.asList(process.pkgList).contains(pkgName)) {
                processes.add(process);
            }
        }
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        return 0;
    }

    /** The running processes; ActivityManager gives null when there are none. */
    private List<ActivityManager.RunningAppProcessInfo> processes() {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        return processes == null ? new ArrayList<>() : processes;
    }

    private int setEnabled(String pkgName, int state) {
        if (appInfo(pkgName) == null) {
            return 1;
        }
        pm.setApplicationEnabledSetting(pkgName, state, 0);
        return 0;
    }

    @Override
    public int enableApp(String pkgName) {
        return setEnabled(pkgName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    @Override
    public int disableApp(String pkgName) {
        return setEnabled(pkgName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /** Empties the package's data folder. */
    @Override
    public int clearAppData(String pkgName) {
        ApplicationInfo info = appInfo(pkgName);
        if (info == null) {
            return 1;
        }
        pm.clearApplicationUserData(pkgName, null);
        File[] files = info.dataDir == null ? null : new File(info.dataDir).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!deleteTree(file)) {
                return 1;
            }
        }
        return 0;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        return file.delete();
    }

    private List<String> runningPackages() {
        Set<String> packages = new LinkedHashSet<>();
        for (ActivityManager.RunningAppProcessInfo process : processes()) {
            for (String pkgName : process.pkgList) {
                if (appInfo(pkgName) != null) {
                    packages.add(pkgName);
                }
            }
        }
        return new ArrayList<>(packages);
    }

    /** 0: all, 1: installed by the user, 2: built into the system, 3: disabled. */
    private List<ApplicationInfo> apps(int kind) {
        List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)) {
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (kind == 0 || kind == 1 && !system || kind == 2 && system || kind == 3 && !info.enabled) {
                apps.add(info);
            }
        }
        return apps;
    }

    private List<String> names(List<ApplicationInfo> apps, boolean labels) {
        List<String> names = new ArrayList<>();
        for (ApplicationInfo info : apps) {
            names.add(labels ? label(info) : info.packageName);
        }
        return names;
    }

    @Override
    public List<String> getRunningAppNameList() {
        List<String> names = new ArrayList<>();
        for (String pkgName : runningPackages()) {
            names.add(label(appInfo(pkgName)));
        }
        return names;
    }

    @Override
    public List<String> getRunningPkgNameList() {
        return runningPackages();
    }

    @Override
    public List<String> getInstallAppNameList() {
        return names(apps(1), true);
    }

    @Override
    public List<String> getInstallPkgNameList() {
        return names(apps(1), false);
    }

    @Override
    public List<String> getBuiltinSystemAppNameList() {
        return names(apps(2), true);
    }

    @Override
    public List<String> getBuiltinSystemPkgNameList() {
        return names(apps(2), false);
    }

    @Override
    public List<String> getDisabledAppNameList() {
        return names(apps(3), true);
    }

    @Override
    public List<String> getDisabledPkgNameList() {
        return names(apps(3), false);
    }

    @Override
    public List<String> getAllAppNameList() {
        return names(apps(0), true);
    }

    @Override
    public List<String> getAllPkgNameList() {
        return names(apps(0), false);
    }

    /** Checks that path is a zip and queues it for recovery, as the device does before it reboots. */
    @Override
    public void osUpdate(String path) {
        try (ZipFile zip = new ZipFile(localPath(path))) {
            File command = new File(folder(app), "recovery/command");
            command.getParentFile().mkdirs();
            Files.write(command.toPath(), ("--update_package=" + path + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("not an update package: " + path, e);
        }
    }

    @Override
    public String runSysCmd(String cmd) {
        return GeneralService.runShell(cmd);
    }

    private Map<String, String> appInfoMap(ApplicationInfo info) {
        Map<String, String> map = new HashMap<>();
        if (info == null) {
            return map;
        }
        try {
            PackageInfo pkg = pm.getPackageInfo(info.packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            map.put(KEY_VERSION_NAME, pkg.versionName);
            map.put(KEY_VERSION_CODE, String.valueOf(pkg.getLongVersionCode()));
        } catch (PackageManager.NameNotFoundException e) {
            return map;
        }
        map.put(KEY_APP_NAME, label(info));
        map.put(KEY_PACKAGE_NAME, info.packageName);
        map.put(KEY_ENABLED, String.valueOf(info.enabled));
        return map;
    }

    @Override
    public Map getAppInfoByAppName(String appName) {
        for (ApplicationInfo info : apps(0)) {
            if (label(info).equals(appName)) {
                return appInfoMap(info);
            }
        }
        return appInfoMap(null);
    }

    @Override
    public Map getAppInfoByPkgName(String pkgName) {
        return appInfoMap(appInfo(pkgName));
    }

    @Override
    public boolean setDefaultApp(String action, String[] categories, String pkgName, String className) {
        ComponentName target = ComponentName.createRelative(pkgName, className);
        try {
            pm.getActivityInfo(target, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        Set<ComponentName> set = new LinkedHashSet<>();
        set.add(target);
        for (ResolveInfo info : pm.queryIntentActivities(intent(action, categories), 0)) {
            set.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set.toArray(new ComponentName[0]), target);
        return true;
    }

    @Override
    public Map resolveActivity(String action, String[] categories, String pkgName) {
        ResolveInfo info = pm.resolveActivity(intent(action, categories).setPackage(pkgName), 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put(KEY_ACTIVITY_NAME, info.activityInfo.name);
        map.put(KEY_ACTIVITY_PACKAGE, info.activityInfo.packageName);
        map.put(KEY_ACTIVITY_LABEL, info.loadLabel(pm).toString());
        return map;
    }

    @Override
    public List<String> queryIntentService(String action, String pkgName) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(action).setPackage(pkgName), 0)) {
            names.add(info.serviceInfo.name);
        }
        return names;
    }

    @Override
    public boolean clearDefaultAppsByPackages(String[] pkgNames) {
        for (String pkgName : pkgNames) {
            pm.clearPackagePreferredActivities(pkgName);
        }
        return true;
    }

    /** Clears the preferred activities whose filter takes the action with those categories. */
    @Override
    public boolean clearDefaultApps(String action, String[] categories) {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> names = new ArrayList<>();
        pm.getPreferredActivities(filters, names, null);
        Set<String> cleared = new LinkedHashSet<>();
        Set<String> wanted = intent(action, categories).getCategories();
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).match(action, null, null, null, wanted, "AppCtrlService") >= 0) {
                cleared.add(names.get(i).getPackageName());
            }
        }
        for (String pkgName : cleared) {
            pm.clearPackagePreferredActivities(pkgName);
        }
        // the other preferences of those packages stay
        for (int i = 0; i < filters.size(); i++) {
            if (cleared.contains(names.get(i).getPackageName())
                    && filters.get(i).match(action, null, null, null, wanted, "AppCtrlService") < 0) {
                pm.addPreferredActivity(filters.get(i), IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{names.get(i)}, names.get(i));
            }
        }
        return true;
    }

    @Override
    public boolean grantAppPermission(String pkgName, String[] permissions) {
        if (appInfo(pkgName) == null) {
            return false;
        }
        try {
            for (String permission : permissions) {
                pm.grantRuntimePermission(pkgName, permission, Process.myUserHandle());
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }
}
