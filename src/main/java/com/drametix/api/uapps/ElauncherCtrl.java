/*
 * Switches the device home screen between the PKG_ELAUNCHER launcher and the system launchers, and
 * writes that launcher's settings as small text files in the public Downloads folder. setEnabled
 * records or restores system launcher packages through enableSystemLaunchers, then sets or clears
 * the default HOME activity through AppManagementCtrl, and finally fires a HOME intent so the
 * change shows. The setters for kiosk app, app list, wallpaper, PIN and mode each choose a file
 * name by comparing the installed launcher's versionCode with
 * ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS. They write through FileCtrl and turn FileCtrl's result
 * Bundle into this class's own errorCode/errorMsg Bundle.
 */
package com.drametix.api.uapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Public methods report their outcome through a returned Bundle rather than an exception for the
 * checked cases, with BUNDLE_ERROR_CODE holding RESULT_CODE_SUCCESS or RESULT_CODE_ERROR and
 * BUNDLE_ERROR_MSG a readable message.
 */
public class ElauncherCtrl {

    private static final String TAG = "DrametixSDK";

    /**
     * These keys are also read from the Bundles that AppManagementCtrl and FileCtrl return, so
     * those collaborators must store their error code under the same "errorCode" key.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";

    /**
     * Success is 0, which is also what Bundle.getInt returns for a missing key, so a collaborator
     * Bundle without an errorCode entry counts as success.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    /**
     * Static, so every constructor call overwrites it and all instances share the most recent
     * application context; because it is not an Activity, startActivity calls here need
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static Context mContext;

    private AppManagementCtrl mAppManagementCtrl;
    private FileCtrl mFileCtrl;

    /**
     * Action and categories that identify the home-screen role; setEnabled hands them to
     * AppManagementCtrl to clear and set the default HOME handler.
     */
    private static final String APP_ACTION = Intent.ACTION_MAIN;
    private static final String[] APP_CATEGORY = { Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT };
    private static final String PKG_ELAUNCHER = "com.ute.eu.ELauncher";
    private static final String ACTIVITY_ELAUNCHER = "com.ute.eu.ELauncher.Launcher";

    /**
     * Launcher versionCode from which the newer file names (KioskApp.txt, LauncherApp.txt,
     * PinCode.txt) apply; below it the older names are used and setPINCode refuses.
     */
    private static final int ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS = 10400;

    private static final String SDCARD_PATH = "/storage/sdcard1";
    private static final String USB_PATH = "/storage/otgusb";
    private static final String FLASH_STORAGE = "/storage/FlashStorage";

    /**
     * Keeps the application context instead of the one passed in, so the static field does not
     * hold an Activity alive.
     */
    public ElauncherCtrl(Context context) {
        mContext = context.getApplicationContext();
        mAppManagementCtrl = new AppManagementCtrl(mContext);
        mFileCtrl = FileCtrl.getInstance(mContext);
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * With enabled true, enableSystemLaunchers(false) only snapshots system launcher names into
     * preferences, existing HOME defaults are cleared, and PKG_ELAUNCHER becomes the default. With
     * false, enableSystemLaunchers(true) deactivates PKG_ELAUNCHER and re-enables the system
     * launchers before its default is cleared. Only the AppManagementCtrl Bundle decides the
     * returned code.
     */
    public Bundle setEnabled(boolean enabled) {
        Bundle bundle = null;
        Bundle result = null;
        Log.i(TAG, "ElauncherCtrl, setEnabled(), enabled: " + enabled);
        enableSystemLaunchers(!enabled);
        if (enabled)
        {
            // Clears whatever currently holds the HOME action and categories before setDefaultApp
            // installs the launcher activity as the default.
            mAppManagementCtrl.clearDefaultApps(APP_ACTION, APP_CATEGORY);
            bundle = mAppManagementCtrl.setDefaultApp(APP_ACTION, APP_CATEGORY, PKG_ELAUNCHER, ACTIVITY_ELAUNCHER);
        }
        else
            bundle = mAppManagementCtrl.clearDefaultApps(new String[]{PKG_ELAUNCHER});
        // Fires the HOME intent whatever the outcome, so the system resolves the home screen again
        // against the new default.
        startLauncher();

        //設定回傳事件
        if(bundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
            result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setEnabled success");
        else
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed");

        return result;
    }

    /**
     * Sends an untargeted HOME intent; which activity opens depends on the default that setEnabled
     * has just set or cleared.
     */
    private void startLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Keeps a newline-separated list of system launcher package names under launcher_list in the
     * private system_launcher preferences: disable mode fills it, enable mode reads, clears and
     * replays it. commit() writes synchronously, which the lint suppression allows.
     */
    @SuppressLint("ApplySharedPref")
    void enableSystemLaunchers(boolean enable)
    {
        // Matched as a substring, so for example com.android.launcher3 counts as a system
        // launcher.
        final String PART_OF_SYSTEM_LAUNCHER = "com.android.launcher";
        final String KEY_LAUNCHER_LIST = "launcher_list";
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("system_launcher", Context.MODE_PRIVATE);

        if (enable)
        {
            mAppManagementCtrl.deactivateApp(PKG_ELAUNCHER);
            String launcherList = sharedPreferences.getString(KEY_LAUNCHER_LIST, "");
            // Limit -1 keeps empty fields; an empty stored string splits into one empty element,
            // which the isEmpty check below stops before the replay loop.
            String[] launcherArray = launcherList.split("\n", -1);

            // Re-enables every currently disabled package whose name contains the marker, whether
            // or not it is in the stored list.
            Bundle result = mAppManagementCtrl.getDisabledPkgNameList();
            ArrayList<String> list = result.getStringArrayList("PkgNameList");
            if(list != null && list.size() != 0)
            {
                for(String app : list)
                {
                    if (app.contains(PART_OF_SYSTEM_LAUNCHER))
                    {
                        mAppManagementCtrl.enableApp(app);
                        mAppManagementCtrl.enableApp(app);
                    }
                }
            }
            // The stored list is emptied before replay, so a second enable with no disable in
            // between replays nothing.
            sharedPreferences.edit().putString(KEY_LAUNCHER_LIST, "").commit();

            if (launcherList.isEmpty())
                return;
            // Example: the stored value com.android.launcher3\ncom.android.launcher2 splits into
            // two names, each passed to enableApp.
            for(String launcher : launcherArray)
            {
                mAppManagementCtrl.enableApp(launcher);
            }
        }
        else // disable
        {
            // This branch only records names; nothing is disabled here, and any earlier list is
            // overwritten.
            ArrayList<String> systemLauncher = new ArrayList<>();
            ArrayList<PackageInfo> packageInfoArrayList = getSystemPackageInfos();
            for (PackageInfo packageInfo : packageInfoArrayList)
            {
                if (packageInfo.packageName.contains(PART_OF_SYSTEM_LAUNCHER))
                    systemLauncher.add(packageInfo.packageName);
            }
            // Joined with \n and no trailing separator, matching the split in the enable branch;
            // with no matching packages an empty string is stored.
            String launcherList = "";
            for (String launcher : systemLauncher)
            {
                if (launcherList.isEmpty())
                {
                    launcherList = launcher;
                }
                else
                {
                    launcherList = launcherList + "\n" +launcher;
                }
            }
            sharedPreferences.edit().putString(KEY_LAUNCHER_LIST, launcherList).commit();
        }

    }

    /**
     * Returns installed packages flagged FLAG_SYSTEM, leaving out those whose sourceDir is under
     * /data/app/, where updated system apps live.
     */
    private ArrayList<PackageInfo> getSystemPackageInfos()
    {
        ArrayList<PackageInfo> list = new ArrayList<>();
        ArrayList<String> packageNames = new ArrayList<String>();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pinfoList =  pm.getInstalledPackages(0);
        for (PackageInfo pinfo : pinfoList)
        {
            packageNames.add(pinfo.packageName);
            boolean isSystem = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (pinfo.applicationInfo.sourceDir.startsWith("/data/app/") && isSystem)
                isSystem = false;
            if (!isSystem)
                continue;
            list.add(pinfo);
        }
        return list;
    }
    /**
     * Set Kiosk App
     * @param pkg the package name
     */
    public Bundle setKioskApp(String pkg) {
        // Writes the single line packageName=<pkg>, e.g. packageName=com.example.app, into
        // Downloads/KioskApp.txt, or ELauncher.ini for launchers below the version threshold.
        Log.i(TAG, "ElauncherCtrl, setKioskApp(), pkg: " + pkg);
        if (TextUtils.isEmpty(pkg)) {
            return setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setKioskApp() failed: pkg cannot be empty.");
        }

        Bundle bundle = null;
        Bundle result = null;

        File kioskAppFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + "KioskApp.txt");

        // When the launcher is not installed the version check returns false, so the newer file
        // name is used.
        if(isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
            kioskAppFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "ELauncher.ini");
        }

        // A failed createNewFile is only logged; the write is still attempted and its result
        // decides the outcome.
        if(!kioskAppFile.exists()) {
            try {
                kioskAppFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        bundle = mFileCtrl.writeUTF8ToFile(kioskAppFile.getPath(), String.format("packageName=%s", pkg));
        //設定回傳事件
        if(bundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
            result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setEnabled success");
        else
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed");
        return result;
    }

    /**
     * Set Launcher App List
     * @param apps the package names, seperate by "," (comma)
     */
    public Bundle setLauncherAppList(String apps) {
        // Writes the list to Downloads/LauncherApp.txt, or 12Monitor.txt for launchers below the
        // version threshold.
        Log.i(TAG, "ElauncherCtrl, setLauncherAppList(), apps: " + apps);
        if (TextUtils.isEmpty(apps)) {
            return setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setLauncherAppList() failed: apps cannot be empty.");
        }

        Bundle bundle = null;
        Bundle result = null;

        File launchersAppFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + "LauncherApp.txt");

        if(isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
            launchersAppFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "12Monitor.txt");
        }

        // Unlike setKioskApp, a failed createNewFile returns an error at once without attempting
        // the write.
        if(!launchersAppFile.exists()) {
            try {
                launchersAppFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed, create new file fail.");
                return result;
            }
        }

        // Each comma becomes CRLF, so "a,b,c" is written as three lines; spaces around commas are
        // kept as part of the names.
        bundle = mFileCtrl.writeUTF8ToFile(launchersAppFile.getPath(), apps.replaceAll(",", "\r\n"));

        //設定回傳事件
        if(bundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
            result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setEnabled success");
        else
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed");
        return result;
    }

    /**
     * Set Wallpaper
     * @param path full path of file
     */
    public Bundle setWallpaper(String path) {
        Bundle result = null;
        Log.i(TAG, "ElauncherCtrl, setWallpaper(), path: " + path);
        if (TextUtils.isEmpty(path)) {
            return setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setWallpaper() failed: path cannot be empty.");
        }
        // The destination is always Downloads/Wallpaper.png whatever the source format, with no
        // version check.
        File elauncherConfigFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File elauncherWallpaperFile = new File(elauncherConfigFolder, "Wallpaper.png");
        File sourceFile = new File(path);

        Bundle b = mFileCtrl.copyFile(sourceFile.getPath(), elauncherWallpaperFile.getPath());
        //設定回傳事件
        if(b.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS) {
            // The launcher is asked to reload its configuration only after a successful copy.
            reloadElauncherConfig();
            result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setWallpaper success");
        }
        else
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setWallpaper failed");
        return result;
    }

    /**
     * Set PIN Code
     * @param PIN code
     */
    public Bundle setPINCode(String PIN) {
        Bundle bundle = null;
        Bundle result = null;
        // The PIN value itself is kept out of the log.
        Log.i(TAG, "ElauncherCtrl, setPINCode(), PIN: ****");

        File elauncherConfigFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File pincodeFile = new File(elauncherConfigFolder.getPath() + File.separator + "PinCode.txt");

        // Older launchers do not read a PIN file, so the call fails before touching storage; an
        // absent launcher counts as new here.
        boolean oldVersionElauncher = isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS);
        if(oldVersionElauncher) {
            Log.w(TAG, "setPINCode, ELauncher is not supported");
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setPINCode failed, ELauncher is not supported.");
            return result;
        }

        if(!pincodeFile.exists()) {
            try {
                pincodeFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setPINCode failed, create new file fail.");
                return result;
            }
        }

        // No emptiness check is made on PIN, unlike the other setters; the value goes to
        // writeUTF8ToFile as given.
        bundle = mFileCtrl.writeUTF8ToFile(pincodeFile.getPath(), PIN);
        //設定回傳事件
        if(bundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
            result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setPINCode success");
        else
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setPINCode failed");
        return result;
    }

    /**
     * Set Mode
     * @param mode Kisok Mode, Launcher Mode
     */
    public Bundle setMode(int mode) {
        // Mode 1 enables kiosk mode by stripping one leading // from each line of the kiosk file;
        // mode 0 disables it by prefixing // to each line not already commented. Repeating a mode
        // 0 call leaves the file unchanged, and so does repeating mode 1 on lines with no leading
        // //.
        Log.i(TAG, "ElauncherCtrl, setMode(), mode:" + mode);

        if (mode != 0 && mode != 1)
            return setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setMode failed: mode is out of range (0 or 1).");

        Bundle bundle = null;
        Bundle result = null;

        final String KIOSK_MODE = "Kiosk Mode";
        final String LAUNCHER_MODE = "Launcher Mode";
        File elauncherConfigFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File kioskModeSettingsFile = new File(elauncherConfigFolder, "KioskApp.txt");

        // Same file choice as setKioskApp, so both methods always act on the same file.
        if(isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
            kioskModeSettingsFile = new File(elauncherConfigFolder, "ELauncher.ini");
        }

        if (mode != 0 && mode != 1)
            return setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setMode failed, parameter mode is out of range (0 or 1).");

        // Without the file, launcher mode counts as already in effect and succeeds, while kiosk
        // mode fails because there is nothing to uncomment.
        if (!kioskModeSettingsFile.exists()) {
            if (mode == 0) {
                result = setBundleResult(RESULT_CODE_SUCCESS,
                        "ElauncherCtrl, setMode Launcher mode success");
            } else if (mode == 1) {
                result = setBundleResult(RESULT_CODE_ERROR,
                        "ElauncherCtrl, setMode failed, kioskmode setting file was not existed.");
            }
            return result;
        }

        try {
            Bundle readBundle = mFileCtrl.readFromFile(kioskModeSettingsFile.getPath());
            // FileCtrl reports a failed read by leaving out the Data key.
            if(!readBundle.containsKey("Data")){
                Log.e(TAG, "ElauncherCtrl, setMode: Failed to read kiosk mode settings file");
                result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setMode, Failed to read kiosk mode settings file");
                return result;
            }

            // Decoded with the platform default charset, which on Android is UTF-8, matching the
            // UTF-8 rewrite.
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(readBundle.getByteArray("Data"))));

            String line;
            // Lines are rejoined with \n and no trailing newline, so CRLF endings become LF.
            // Example: mode 0 on packageName=a and //x gives //packageName=a\n//x, and mode 1 on
            // that gives packageName=a\nx.
            String finalContent = "";
            boolean firstLine = true;
            while ((line = br.readLine()) != null)
            {
                if (firstLine)
                {
                    firstLine = false;
                } else
                {
                    finalContent += "\n";
                }
                if (mode == 1)
                {
                    if (line.startsWith("//"))
                        finalContent = finalContent + line.substring(2);
                    else
                        finalContent += line;
                }
                else if (mode == 0)
                {
                    if (line.startsWith("//"))
                        finalContent += line;
                    else
                        finalContent = finalContent + "//" + line;
                }
            }
            br.close();
            bundle = mFileCtrl.writeUTF8ToFile(kioskModeSettingsFile.getPath(), finalContent);
            //設定回傳事件
            if(bundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
                result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setMode success");
            else
                result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setMode failed to write to kioskmode setting file.");
        } catch (IOException e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setMode failed to write to kioskmode setting file. IOException.");
        }
        return result;
    }

    /**
     * Returns early when the launcher is absent, since starting an activity in a missing package
     * throws ActivityNotFoundException.
     */
    private void reloadElauncherConfig() {
        if(!isAppInstalled(PKG_ELAUNCHER)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(PKG_ELAUNCHER, "com.ute.eu.ELauncher.ReloadConfigActivity");
        // NO_HISTORY, EXCLUDE_FROM_RECENTS and NO_ANIMATION keep the reload activity out of the
        // back stack and recents; CLEAR_TASK with NEW_TASK starts it in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        mContext.startActivity(intent);
    }

    /**
     * Linear scan over every installed package, comparing names exactly.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> appList = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : appList) {
            if(packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the launcher is installed and its versionCode is below the argument; a
     * missing package is logged and gives false. Example: 10300 against 10400 gives true, 10400
     * gives false.
     */
    private boolean isElauncherVersionCodeLessThan(int versionCode) {
        try
        {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(PKG_ELAUNCHER,0);
            int elauncherVersionCode = pInfo.versionCode;
            if (elauncherVersionCode >= versionCode)
                return false;
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
