/*
 * Programs hardware keys through one shared instance per process. It can map a key to an activity,
 * a key code or broadcasts, turn remapping on or off, reset mappings, and import or export the key
 * configuration. The constructor picks one of four service bindings from the Machine flags and the
 * installed packages, and each connection callback fills its own binder field. Every public call
 * first turns away Machine.TB85Plus and then binds. isAidl() then decides between a single binder
 * call and an XML round trip: export to tmpFolderPath, edit through ConfigWriter, import, all
 * while holding a ServiceHandler ticket. Every outcome comes back as a Bundle holding errorCode
 * and errorMsg.
 */
package com.drametix.api.keymap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.IProgrammableKeyAidl;
import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileCtrlHelper;
import com.drametix.api.file.helper.FileHelper;
import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IKeyremapCtrlAidl;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief KeymappingCtrl is used to program custom key or reset to default key on some Drametix devices.
 * <p>
 *  Sample code:
 *  <pre>
 *  try {
 *  // Initialize
 *  KeymappingCtrl keymapCtrl = KeymappingCtrl.getInstance(context);
 *
 *  // Enable key mapping.
 *  Bundle ret = keymapCtrl.enableKeyMapping(
 *          true);
 *
 *  // Set hardware key KEYCODE_F5 to take photo
 *  String activityPath = "com.android.camera2" + "/com.android.camera.CaptureActivity"; // Take photo
 *  Bundle parameters = new Bundle();
 *  Bundle ret = keymapCtrl.addKeyMappings(
 *          TextUtils.isEmpty(activityPath) ? Integer.toString(KeyEvent.KEYCODE_F5) : String.format("Key %d", KeyEvent.KEYCODE_F5),
 *          activityPath,
 *          false,
 *          null,
 *          null,
 *          null,
 *          null,
 *          parameters);
 *
 *  // Reset all customized keys to default apps.
 *  Bundle ret = keymapCtrl.resetKeyMappings();
 *
 *  } catch (Exception e) {
 *  // call showDialog, show error message.
 *  }
 *  </pre>
 *  </p>
 */
public class KeymappingCtrl {
    private static final String TAG = "SDK.KeymapCtrl";

    /**
     * Fallback binding, by package and action, used when no Machine flag matches and the
     * programmablekey package is not installed; its callback fills keyremapCtrlAidl.
     */
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.keymap";

    /**
     * Bound by package and ACTION_BIND_SERVICE_NEW when Machine.HT730 is set; its callback fills
     * programmableKeyAidl.
     */
    private static final String PKG_API_SERVICE_NEW = "com.android.settings";
    /**
     * Bound by explicit component plus ACTION_BIND_SERVICE_NEW when this package is installed; its
     * callback fills programmableKeyApiAidl.
     */
    private static final String PKG_API_SERVICE_PROGRAMMABLEKEY = "com.drametix.programmablekey";
    private static final String CLS_API_SERVICE_PROGRAMMABLEKEY = "com.drametix.programmablekey.ProgrammableKeyService";
    private static final String ACTION_BIND_SERVICE_NEW = "com.drametix.programmablekey.action.bind";

    /**
     * Bound by explicit component only, with no action, when Machine.WD200 is set; its callback
     * fills wd200ProgrammableKeyAidl.
     */
    private static final String PKG_API_SERVICE_WD200 = "com.android.settings";
    private static final String CLS_API_SERVICE_WD200 = "com.android.settings.hijack.service.IProgrammableKeyService";

    /**
     * importKeyMappings refuses a folder unless both of these files exist in it.
     */
    private static final String FILENAME_KEYS_CONFIG = "keys_config.txt";
    private static final String FILENAME_DEFAULT_KEYCODES = "default_keycodes.txt";

    public static final String KEY_PROGRAMMABLE_KEYS_SET = "ProgrammableKeysSet";
    public static final String KEY_PROGRAMMABLE_KEY = "ProgrammableKey";
    public static final String KEY_PROGRAMMABLE_KEY_NAME = "KeyName";
    public static final String KEY_PROGRAMMABLE_KEY_CODE = "KeyCode";
    public static final String KEY_PROGRAMMABLE_WAKEUP = "Wakeup";
    public static final String KEY_PROGRAMMABLE_BROADCAST_DOWN = "BroadcastKeyDown";
    public static final String KEY_PROGRAMMABLE_BROADCAST_UP = "BroadcastKeyUp";
    public static final String KEY_PROGRAMMABLE_DOWN_PARAMS = "DownParams";
    public static final String KEY_PROGRAMMABLE_UP_PARAMS = "UpParams";
    /**
     * Each Bundle in the broadcast and start-activity parameter arrays of addKeyMappings holds one
     * pair, under these two keys.
     */
    public static final String KEY_PROGRAMMABLE_PARAMS_KEY = "Key";
    public static final String KEY_PROGRAMMABLE_PARAMS_VALUE = "Value";
    public static final String KEY_PROGRAMMABLE_DOWN_KEY = "DownKey";
    public static final String KEY_PROGRAMMABLE_UP_KEY = "UpKey";
    public static final String KEY_PROGRAMMABLE_DOWN_VALUE = "DownValue";
    public static final String KEY_PROGRAMMABLE_UP_VALUE = "UpValue";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_PARAMS = "StartActivityParams";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_PARAM = "StartActivityParam";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_KEY = "StartActivityKey";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_VALUE = "StartActivityValue";

    public static final String KEY_IMPORT_PROGRAMMABLE_KEYS = "ImportProgrammableKeys";
    public static final String KEY_IMPORT_PROGRAMMABLE_KEYS_ENABLE = "ImportProgrammableKeysEnable";
    public static final String KEY_IMPORT_PROGRAMMABLE_KEYS_FILE_PATH = "ImportProgrammableKeysFilePath";
    public static final String KEY_EXPORT_PROGRAMMABLE_KEYS = "ExportProgrammableKeys";
    public static final String KEY_EXPORT_PROGRAMMABLE_KEYS_ENABLE = "ExportProgrammableKeysEnable";
    public static final String KEY_EXPORT_PROGRAMMABLE_KEYS_FILE_PATH = "ExportProgrammableKeysFilePath";
    public static final String KEY_RESET_PROGRAMMABLE_KEYS = "ResetProgrammableKeys";

    public static final String TAG_ENABLED = "KeyRemapEnabled";
    public static final String TAG_KEY = "Key";
    public static final String TAG_KEY_NAME = "KeyName";
    public static final String TAG_KEY_CODE = "KeyCode";
    public static final String TAG_WAKEUP = "Wakeup";
    public static final String TAG_BROADCAST_KEY_DOWN = "BroadcastKeyDown";
    public static final String TAG_ACTION = "Action";
    public static final String TAG_ACTION_PARAMS = "ActionParams";
    public static final String TAG_PARAM = "Param";
    public static final String TAG_VALUE = "Value";
    public static final String TAG_BROADCAST_KEY_UP = "BroadcastKeyUp";
    public static final String TAG_START_ACTIVITY_PARAMS = "StartActivityParams";

    /**
     * setBundleResult writes results under these keys, and binder results are read back under
     * them, with -1 standing in for a missing errorCode.
     */
    public static final String    BUNDLE_ERROR_CODE           = "errorCode";                 ///< Result code of calling key mapping function.
    public static final String    BUNDLE_ERROR_MSG            = "errorMsg";                  ///< Result message of calling key mapping function.

    public static final int REQUEST_CODE_IMPORT = 10000;
    public static final int REQUEST_CODE_EXPORT = 10001;
    /**
     * RESULT_CODE_ERROR and RESULT_CODE_SUCCESS are the codes in every Bundle this class builds;
     * binder results carry whatever code the service returned.
     */
    public static final int RESULT_CODE_ERROR = 1;
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final String INTENT_RESULT_MESSAGE = "ResultMsg";
    /**
     * These two strings are the only actions runProgrammableKeySettingActivity accepts.
     */
    public static final String ACTION_KEY_EXPORT = "export";
    public static final String ACTION_KEY_IMPORT = "import";

    /**
     * Created by the first getInstance call and then returned to every later caller; the context
     * passed on later calls is ignored.
     */
    private static KeymappingCtrl Instance = null;
    /**
     * Its XML writes happen between an export to tmpFolderPath and an import from it, so they act
     * on the current settings.
     */
    private ConfigWriter configWriter = null;
    private Context context;
    /**
     * Filled only by the dmservice callback and used by exportSettings, importSettings and
     * resetSetting; isAidl does not look at it.
     */
    private IKeyremapCtrlAidl keyremapCtrlAidl;
    /**
     * The three binder fields below are each set by their own connection callback and set to null
     * on disconnect or binding death; the AIDL helpers try programmableKeyAidl first, then
     * wd200ProgrammableKeyAidl, then this one.
     */
    private IProgrammableKeyAidl programmableKeyApiAidl;
    private com.android.settings.IProgrammableKeyAidl programmableKeyAidl;
    private com.android.settings.hijack.IProgrammableKeyAidl wd200ProgrammableKeyAidl;
    /**
     * External cache directory with a trailing slash; the XML route exports into it and imports
     * from it.
     */
    private String tmpFolderPath;

    public static volatile Intent tmpIntent;
    public static volatile Integer tmpResultCode;

    /**
     * Static, so the binding chosen by the first constructor run is kept for the life of the
     * process; every public method binds through it.
     */
    private static ServiceHandler mServiceHandler = null;

    /**
     * To prevent someone from accidentally instantiating the key mapping CTRL class,
     * make the constructor private.
     *
     * @param context Application's context, not activity's context
     */
    private KeymappingCtrl(Context context) {
        // Keeps the application context so that the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
        if (configWriter == null)
            configWriter = ConfigWriter.getInstance(this.context);
        // Builds the exchange folder as the external cache directory's absolute path followed by
        // "/".
        tmpFolderPath = String.format("%s/", context.getExternalCacheDir().getAbsolutePath());
        // The order of the checks sets priority: HT730 wins over WD200, and both win over the
        // installed-package check.
        if (mServiceHandler == null) {
            if (Machine.HT730)
                mServiceHandler = new ServiceHandler(context,
                        PKG_API_SERVICE_NEW,
                        ACTION_BIND_SERVICE_NEW,
                        createProgrammableKeyAidlServiceConnectionCallback());
            else if (Machine.WD200) {
                // WD200 binds to the settings component directly, with no action string.
                ComponentName componentName = new ComponentName(PKG_API_SERVICE_WD200, CLS_API_SERVICE_WD200);
                mServiceHandler = new ServiceHandler(context,
                        componentName,
                        createWD200ProgrammableKeyAidlServiceConnectionCallback());
            } else {
                // checkPkgExist scans the whole installed-application list, so this check costs
                // one PackageManager query.
                if (checkPkgExist(PKG_API_SERVICE_PROGRAMMABLEKEY)) {
                    Log.i(TAG, "KeymappingCtrl, " + PKG_API_SERVICE_PROGRAMMABLEKEY + " is Exist...");
                    ComponentName componentName = new ComponentName(PKG_API_SERVICE_PROGRAMMABLEKEY, CLS_API_SERVICE_PROGRAMMABLEKEY);
                    mServiceHandler = new ServiceHandler(context,
                            componentName,
                            ACTION_BIND_SERVICE_NEW,
                            createProgrammableKeyApiAidlServiceConnectionCallback());
                } else {
                    // Only this path fills keyremapCtrlAidl. Since isAidl ignores that field,
                    // public calls made on this binding take the XML export/edit/import route.
                    mServiceHandler = new ServiceHandler(context,
                            PKG_API_SERVICE,
                            ACTION_BIND_SERVICE,
                            createServiceConnectionCallback());
                }
            }
        }
    }

    /**
     * 查询指定包名的应用是否安装
     * @param packageName :应用包名
     * @return :true已安装，false未安装
     * */
    private boolean checkPkgExist(String packageName) {
        // Exact, case-sensitive match on the package name; any name that is absent yields false.
        boolean bResult = false;
        if (getAllInstalledPkgNameList().contains(packageName))
            bResult = true;
        return bResult;
    }

    /**
     * 遍历手机内已安装的APP包名信息
     * @return :App包名列表
     * */
    private List<String> getAllInstalledPkgNameList() {
        // Flags 0 asks PackageManager for plain ApplicationInfo entries with no extra data.
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();
        // 判断系统/非系统应用，FLAG_UPDATED_SYSTEM_APP为更新过的系统预装应用
        for (ApplicationInfo app : apps) {
            // Each of the three branches adds the app, so installedApps ends up holding every
            // entry of apps, in the same order.
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                installedApps.add(app);
            } else {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) { //FLAG_SYSTEM为系统预装应用
                    installedApps.add(app);
                } else { // 非系统预装应用
                    installedApps.add(app);
                }
            }
        }
        List<String> installedAppList = new ArrayList<String>();
        for (ApplicationInfo appInfo : installedApps) {
            // An empty package name is skipped. A null name makes equals throw, and the caught
            // exception is printed, so that entry is skipped as well.
            try {
                if (!appInfo.packageName.equals("")) {
                    installedAppList.add(appInfo.packageName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return installedAppList;
    }

    /**
     * Get KeymappingCtrl object.
     * @param context Application's context.
     * @return KeymappingCtrl object.
     */
    public static KeymappingCtrl getInstance(Context context) {
        // Only the first call's context is used, to build the instance.
        if (Instance == null) {
            Instance = new KeymappingCtrl(context);
        }
        return Instance;
    }

    /**
     * Enable key mapping.
     * @param enabled true: enable key mapping. false: disable key mapping.
     * @return {@link #BUNDLE_ERROR_CODE}. Result is SUCC or FAIL.<br>
     *         {@link #BUNDLE_ERROR_MSG}. A human readable result description.
     */
    public Bundle enableKeyMapping(boolean enabled) {
        Log.i(TAG, String.format("enableKeyMapping %b", enabled));
        // TB85Plus is turned away before any binding is attempted.
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        Bundle result = null;
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        // When any programmable-key binder is already connected, one binder call replaces the
        // whole XML round trip below.
        if (isAidl()) {
            return enableKeymapping(enabled);
        }

        String verb = enabled ? "Enable" : "Disable";
        // The ticket is taken before the export and released after the catch block, so it is freed
        // on success and on failure alike.
        long ticket = mServiceHandler.getImmortalTicket();

        try {
            // Export first refreshes the files in tmpFolderPath. The flag is then written and the
            // files are imported back. A failure at any step throws into the catch, which turns it
            // into an error Bundle whose message names the verb, for example "Disable key remap
            // failed".
            if (!runProgrammableKeySettingActivity(ACTION_KEY_EXPORT))
                throw new IllegalStateException("Export failed");
            configWriter.writeProgramKeyEnabledToXml(enabled);
            if (!runProgrammableKeySettingActivity(ACTION_KEY_IMPORT))
                throw new IllegalStateException("Import failed");

            result = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s key remap success", verb));
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, String.format("%s key remap failed", verb));
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Set Key Mappings.
     * @param keyName Name of hardware key.
     * @param keyCode A parameter of startActivity function.
     *                <ul>
     *                      <li>Use com.sec.android.app.popupcalculator to startActivity by package name</li>
     *                      <li>Use com.sec.android.app.popupcalculator/com.sec.android.app.popupcalculator.Calculator to startActivity by component name.</li>
     *                      <li>Use 25 to trigger KEYCODE_25.</li>
     *                </ul>
     * @param wakeup True: Unlock the device on key down.
     * @param broadcastDownAction A parameter of sendBroadcast function.
     * @param broadcastDownParams A parameter of sendBroadcast function.
     * @param broadcastUpAction A parameter of sendBroadcast function.
     * @param broadcastUpParams A parameter of sendBroadcast function.
     * @param startActivityParams Extra parameters of startActivity function, each given as a "Key" and a "Value".
     * @return {@link #BUNDLE_ERROR_CODE}. Result is SUCC or FAIL.<br>
     *         {@link #BUNDLE_ERROR_MSG}. A human readable result description.
     */
    public Bundle addKeyMappings(String keyName, String keyCode, boolean wakeup,
        String broadcastDownAction, Bundle[] broadcastDownParams, String broadcastUpAction,
        Bundle[] broadcastUpParams, Bundle[] startActivityParams)
    {
        Log.i(TAG, String.format("addKeyMappings %s - %s", keyName, keyCode));
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        // Both values are checked before parseKeyCode, which calls matches on keyCode and cannot
        // take null.
        if (keyName == null || keyCode == null) {
            result = setBundleResult(RESULT_CODE_ERROR, "Key Name and Key Code shouldn't be null");
        } else {
            // Normalises the target. For example, "25" stays "25", while "com.a/com.a.Main"
            // becomes "com.a.Main com.a" off HT730 once that launcher activity is found. A null
            // result means unresolvable.
            keyCode = parseKeyCode(keyCode);
            if (keyCode == null) {
                result = setBundleResult(RESULT_CODE_ERROR, "invalid Key Code");
                return result;
            }

            // If it's a number, it's a key code, not an application. Remove the extra parameter.
            if (keyCode.matches("^\\d+$")) {
                startActivityParams = null;
            }

            // The AIDL route flattens each Bundle[] into one Bundle. Null entries are skipped. A
            // repeated key keeps the last value, so {mode,1} followed by {mode,2} sends mode=2.
            // The first invalid pair fails the whole call before the service is contacted.
            if (isAidl()) {
                Bundle downParamsBundle = null;
                // A null or empty array leaves downParamsBundle null, and null is what the service
                // receives.
                if (broadcastDownParams != null && broadcastDownParams.length > 0) {
                    downParamsBundle = new Bundle();
                    for (Bundle b : broadcastDownParams) {
                        if (b != null) {
                            String key = b.getString(KEY_PROGRAMMABLE_PARAMS_KEY);
                            String value = b.getString(KEY_PROGRAMMABLE_PARAMS_VALUE);
                            // See isValidKeyOrValue: an empty or null string, or one that starts
                            // with a space, fails.
                            boolean keyValid = isValidKeyOrValue(key);
                            boolean valueValid = isValidKeyOrValue(value);
                            if (keyValid && valueValid) {
                                downParamsBundle.putString(key, value);
                            } else { // one of the values or keys is not valid
                                result = setBundleResult(RESULT_CODE_ERROR, "invalid Broadcast Down Parameters");
                                return result;
                            }
                        }
                    }
                }
                Bundle upParamsBundle = null;
                // Same flattening and validation as for the down parameters, with its own error
                // message.
                if (broadcastUpParams != null && broadcastUpParams.length > 0) {
                    upParamsBundle = new Bundle();
                    for (Bundle b : broadcastUpParams) {
                        if (b != null) {
                            String key = b.getString(KEY_PROGRAMMABLE_PARAMS_KEY);
                            String value = b.getString(KEY_PROGRAMMABLE_PARAMS_VALUE);
                            boolean keyValid = isValidKeyOrValue(key);
                            boolean valueValid = isValidKeyOrValue(value);
                            if (keyValid && valueValid) {
                                upParamsBundle.putString(key, value);
                            } else { // one of the values or keys is not valid
                                result = setBundleResult(RESULT_CODE_ERROR, "invalid Broadcast Up Parameters");
                                return result;
                            }
                        }
                    }
                }
                Bundle startActivityParamsBundle = null;
                // startActivityParams is already null here for numeric key codes, so this block
                // only runs for activity targets.
                if (startActivityParams != null && startActivityParams.length > 0) {
                    startActivityParamsBundle = new Bundle();
                    for (Bundle b : startActivityParams) {
                        if (b != null) {
                            String key = b.getString(KEY_PROGRAMMABLE_PARAMS_KEY);
                            String value = b.getString(KEY_PROGRAMMABLE_PARAMS_VALUE);
                            boolean keyValid = isValidKeyOrValue(key);
                            boolean valueValid = isValidKeyOrValue(value);
                            if (keyValid && valueValid) {
                                startActivityParamsBundle.putString(key, value);
                            } else { // one of the values or keys is not valid
                                result = setBundleResult(RESULT_CODE_ERROR, "invalid Start Activity Parameters");
                                return result;
                            }
                        }
                    }
                }
                // Sends the normalised keyCode, not the caller's original string.
                return setKeymappingByAidl(keyName, keyCode, wakeup,
                        broadcastDownAction, downParamsBundle, broadcastUpAction, upParamsBundle, startActivityParamsBundle);

            }

            // XML route. The ticket must be released on each early return below as well as at the
            // end.
            long ticket = mServiceHandler.getImmortalTicket();
            // The export runs before the parameters are validated, so a call with invalid
            // parameters has already exported into tmpFolderPath when it fails.
            if (!runProgrammableKeySettingActivity(ACTION_KEY_EXPORT)) {
                mServiceHandler.releaseTicket(ticket);
                return setBundleResult(RESULT_CODE_ERROR, "Export failed");
            }

            // Returns null when any broadcast or start-activity pair fails validation; in that
            // case nothing is written and no import happens.
            ProgramKeyEntity entity = generateProgramKeyEntity(keyName, keyCode, wakeup,
                    broadcastDownAction, broadcastDownParams, broadcastUpAction, broadcastUpParams,
                    startActivityParams);
            if(entity == null) {
                mServiceHandler.releaseTicket(ticket);
                return setBundleResult(RESULT_CODE_ERROR, "invalid Parameters");
            }
            configWriter.writeProgramKeyEntityToXml(entity);
            // Import applies the edited files. Only the import's own outcome decides the result
            // here.
            if (runProgrammableKeySettingActivity(ACTION_KEY_IMPORT)) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "Success");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "Import failed");
            }
            // Pauses 100 ms, on top of the 500 ms inside runProgrammableKeySettingActivity, before
            // releasing the ticket.
            sleep(100);
            mServiceHandler.releaseTicket(ticket);
        }
        return result;
    }

    /**
     * Reset key mappings to default
     * @return {@link #BUNDLE_ERROR_CODE}. Result is SUCC or FAIL.<br>
     *         {@link #BUNDLE_ERROR_MSG}. A human readable result description.
     */
    public Bundle resetKeyMappings() {
        Log.i(TAG, String.format("resetKeyMappings"));
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if(!mServiceHandler.bindService()){
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        // AIDL route: the service's code and message are returned as received.
        if (isAidl()) {
            return resetSettingsByAidl();
        }
        // Success unless the keymap service threw.
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "Success");
        // The ticket is held only around the resetSetting call.
        long ticket = mServiceHandler.getImmortalTicket();
        if (!resetSetting())
            result = setBundleResult(RESULT_CODE_ERROR, "Reset failed");
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * According to the existence of the settings file in the folder path,
     * the setting is imported into the machine.
     * <p>
     * 1. Import from a custom path.
     * <pre>
     * {@code
     * KeymappingCtrl keymapCtrl = KeymappingCtrl.getInstance(context);
     * Bundle ret = keymapCtrl.importKeyMappings("/storage/emulated/0/easy_settings");
     * }
     * </pre>
     * 2. Import from the application's directory
     * <pre>
     * {@code
     * KeymappingCtrl keymapCtrl = KeymappingCtrl.getInstance(context);
     * Bundle ret = keymapCtrl.importKeyMappings(context.getApplicationInfo().dataDir + "/easy_settings");
     * }
     * </pre>
     * @param folderPath The directory containing the settings file.
     * @return {@link #BUNDLE_ERROR_CODE}. Result is SUCC or FAIL.<br>
     *         {@link #BUNDLE_ERROR_MSG}. A human readable result description.
     */
    public Bundle importKeyMappings(String folderPath) {
        Log.i(TAG, String.format("importKeyMappings %s", folderPath));
        // Empty or null paths are turned away before the device check and before binding.
        if (TextUtils.isEmpty(folderPath)) {
            return setBundleResult(
                RESULT_CODE_ERROR,
                "KeymappingCtrl, importKeyMappings failed: folderPath cannot be empty.");
        }
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if(!mServiceHandler.bindService()){
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }

        FileCtrl fileCtrl = FileCtrl.getInstance(context);
        // Asks FileHelper whether the folder is usable, with false as the third argument;
        // exportKeyMappings passes true.
        boolean validPath = FileHelper.isValidFolderPath(fileCtrl, folderPath, false);
        FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(context);
        // Builds the two required file paths inside folderPath with FileHelper.getFullFilePath.
        String keysConfigFilePath = FileHelper.getFullFilePath(folderPath, FILENAME_KEYS_CONFIG);
        String defaultKeycodesFilePath = FileHelper.getFullFilePath(folderPath, FILENAME_DEFAULT_KEYCODES);
        // The import needs both files; if either is missing, the result is the generic "invalid
        // parameters" error.
        boolean exists = fileCtrlHelper.exists(keysConfigFilePath) &&
                fileCtrlHelper.exists(defaultKeycodesFilePath);

        if(TextUtils.isEmpty(folderPath)
            || !validPath || !exists) {
            return setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
        }
        // The AIDL import receives folderPath exactly as given; unlike export, no trailing slash
        // is added.
        if (isAidl()) {
            return importSettingsByAidl(folderPath);
        }
        // Like reset, the XML import path reports Success unless the keymap service threw.
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "Success");
        long ticket = mServiceHandler.getImmortalTicket();
        // XML route: importSettings reads straight from the caller's folder rather than from
        // tmpFolderPath.
        if (!importSettings(folderPath))
            result = setBundleResult(RESULT_CODE_ERROR, "Import failed");
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * To export the settings, you just need to enter the directory and the software
     * will automatically generate the settings.
     * <p>
     * 1. Export to an custom path
     * <pre>
     * {@code
     * KeymappingCtrl keymapCtrl = KeymappingCtrl.getInstance(context);
     * Bundle ret = keymapCtrl.exportKeyMappings("/storage/emulated/0/easy_settings/");
     * }
     * </pre>
     * 2. Export to the application's directory
     * <pre>
     * {@code
     * KeymappingCtrl keymapCtrl = KeymappingCtrl.getInstance(context);
     * Bundle ret = keymapCtrl.exportKeyMappings(context.getApplicationInfo().dataDir + "/easy_settings");
     * }
     * </pre>
     * @param folderPath The directory to save to setting.
     * @return {@link #BUNDLE_ERROR_CODE}. Result is SUCC or FAIL.<br>
     *         {@link #BUNDLE_ERROR_MSG}. A human readable result description.
     */
    public Bundle exportKeyMappings(String folderPath) {
        Log.i(TAG, String.format("exportKeyMappings %s", folderPath));
        if (TextUtils.isEmpty(folderPath)) {
            return setBundleResult(
                RESULT_CODE_ERROR,
                "KeymappingCtrl, exportKeyMappings failed: folderPath cannot be empty.");
        }
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if(!mServiceHandler.bindService()){
            return setBundleResult(RESULT_CODE_ERROR,"Bind KeymapService failed");
        }

        FileCtrl fileCtrl = FileCtrl.getInstance(context);
        // Folder validation for export; unlike import, it does not check for any existing files.
        boolean validPath = FileHelper.isValidFolderPath(fileCtrl, folderPath, true);

        if(TextUtils.isEmpty(folderPath) || !validPath) {
            return setBundleResult(RESULT_CODE_ERROR,"invalid parameters");
        }
        // Normalises the folder, for example ".../easy_settings" becomes ".../easy_settings/", and
        // both routes receive the slashed form.
        if (!folderPath.endsWith("/")) {
            folderPath = folderPath + "/";
        }
        Log.i(TAG, String.format("exportKeyMappings %s", folderPath));
        // Same split as import: one binder call when a programmable-key service is connected,
        // otherwise exportSettings with the ticket held.
        if (isAidl()) {
            return exportSettingsByAidl(folderPath);
        }
        // The XML export path likewise reports Success unless the keymap service threw.
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "Success");
        long ticket = mServiceHandler.getImmortalTicket();
        if (!exportSettings(folderPath))
            result = setBundleResult(RESULT_CODE_ERROR, "Export failed");
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Has no XML route; when no programmable-key binder is connected, the result is the "AIDL is
     * null" error.
     */
    public Bundle getKeyMapping(String keyName) {
        return getKeymapping(keyName);
    }

    /**
     * Resets one named key through the binder only, again with no XML route.
     */
    public Bundle resetKeyMapping(String keyName) {
        return resetKeymapping(keyName);
    }

    /**
     * Sleep the current thread for the given milliseconds.
     * @param milliSecond
     */
    private void sleep(int milliSecond) {
        // An interrupt cuts the pause short; the exception is printed and the method returns
        // normally.
        try {
            Thread.sleep(milliSecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        // Builds a fresh Bundle on each call, so callers never share a result object.
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Used only for the dmservice fallback binding created in the constructor.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                // asInterface wraps the raw binder in the generated proxy that the XML helpers
                // then call.
                keyremapCtrlAidl = IKeyremapCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                keyremapCtrlAidl = null;
            }

            // A dead binding is handled like a disconnect: the field is cleared so callers stop
            // using the stale proxy.
            @Override
            public void onBindingDied(ComponentName name) {
                keyremapCtrlAidl = null;
            }
        };
    }

    /**
     * Used for the HT730 binding.
     */
    private ServiceHandler.ServiceConnectionCallback createProgrammableKeyAidlServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                // Once this is set, isAidl returns true and programmableKeyAidl comes first in
                // every AIDL helper.
                programmableKeyAidl = com.android.settings.IProgrammableKeyAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                programmableKeyAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                programmableKeyAidl = null;
            }
        };
    }

    /**
     * Used when the programmablekey package is installed and neither device flag is set.
     */
    private ServiceHandler.ServiceConnectionCallback createProgrammableKeyApiAidlServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                // Comes last in the helpers' order, so it is used only when the other two
                // programmable-key fields are null.
                programmableKeyApiAidl = com.drametix.api.IProgrammableKeyAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                programmableKeyApiAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                programmableKeyApiAidl = null;
            }
        };
    }

    /**
     * Used for the WD200 component binding.
     */
    private ServiceHandler.ServiceConnectionCallback createWD200ProgrammableKeyAidlServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                // Comes second in the helpers' order, after programmableKeyAidl.
                wd200ProgrammableKeyAidl = com.android.settings.hijack.IProgrammableKeyAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                wd200ProgrammableKeyAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                wd200ProgrammableKeyAidl = null;
            }
        };
    }

    /**
     * Accepts three shapes: all digits, a bare package name, or a pair separated by "/" or a
     * space. It returns the digits unchanged, an "activity package" or "package/activity" string,
     * or null when nothing can be resolved.
     */
    private String parseKeyCode(String keyCode) {
        String SEPARATOR_SLASH = "/";
        String SEPARATOR_SPACE = " ";
        // "25" matches and comes back unchanged; "25a" or "-1" go on to the package checks.
        if (keyCode.matches("^\\d+$")) {    //Only numbers
            return keyCode;
        }

        // No separator means the string is taken as a package name, for example "com.x".
        if (!keyCode.contains(SEPARATOR_SLASH) && !keyCode.contains(SEPARATOR_SPACE)) {
            String comp;
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setPackage(keyCode);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Looks for launcher activities in that package. If there are several, the first one
            // PackageManager lists is used.
            List<ResolveInfo> target = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (target == null || target.size() < 1) {
                comp = null;
                Log.w(TAG, String.format("Didn't find Launcher activity in %s", keyCode));
            } else {
                String activity = target.get(0).activityInfo.name;
                // Produces the space form, for example "com.x.Main com.x".
                comp = activity + " " + keyCode;
                Log.d(TAG, "parseKeyCode: resolve - " + comp);
            }

            return comp;
        } else {
            String[] parts;
            String packageName;
            String activityName;
            int packageNameIndex;
            int activityNameIndex;
            // A string holding both "/" and a space is treated as the slash form.
            boolean slashType = keyCode.contains(SEPARATOR_SLASH);
            if (slashType) {
                // Slash form is "package/activity", while space form is "activity package", so the
                // index of each part is swapped.
                parts = keyCode.split(SEPARATOR_SLASH);
                packageNameIndex = 0;
                activityNameIndex = 1;
            } else {
                parts = keyCode.split(SEPARATOR_SPACE);
                packageNameIndex = 1;
                activityNameIndex = 0;
            }
            // Exactly two non-empty parts are needed: "a/b/c" splits into three and "/b" has an
            // empty first part, so both give null.
            if (parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0) {
                packageName = parts[packageNameIndex];
                activityName = parts[activityNameIndex];
                boolean activityExists = activityExists(packageName, activityName);
                // HT730 gets the slash form back; other devices get the space form, whatever form
                // the input used.
                if (activityExists && Machine.HT730) {
                    return packageName + SEPARATOR_SLASH + activityName;
                } else if (activityExists) {
                    return activityName + SEPARATOR_SPACE + packageName;
                } else {    // invalid package name or class name
                    Log.w(TAG, String.format("the activity not found: %s", keyCode));
                    return null;
                }
            } else {// The format of keyCode is wrong
                Log.w(TAG, String.format("The format of keyCode is wrong: %s", keyCode));
                return null;
            }
        }
    }

    // To validate the package name and the class name
    private boolean activityExists(String packageName, String activityName) {
        // First pass: the named class must exactly match the class name of one of the package's
        // launcher activities.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> target = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (target != null && target.size() > 0) {
            for (ResolveInfo info : target) {
                if (info.activityInfo.name.equals(activityName)) return true;
            }
        }

        // Fall back to resolving the activity through AppManagementCtrl
        AppManagementCtrl appCtrl = new AppManagementCtrl(context);
        // Second pass asks AppManagementCtrl for the package's MAIN/LAUNCHER activity. It matches
        // only when that call reports success and its activity name equals activityName.
        Bundle bundle = appCtrl.resolveActivity(Intent.ACTION_MAIN, new String[]{Intent.CATEGORY_LAUNCHER}, packageName);
        if(bundle.getInt(AppManagementCtrl.BUNDLE_ERROR_CODE) == AppManagementCtrl.RESULT_CODE_SUCCESS) {
            if (activityName.equals(bundle.getString("ResolveInfo_ActivityInfoName"))) return true;
        }

        return false;
    }

    private String parseKeyCodeNew(String keyCode) {
        String comp = keyCode;
        if(keyCode.matches("\\d+(?:\\.\\d+)?")) {    //Match dot numbers
            return keyCode;
        } else if(keyCode.contains("/")) {    //Class Path
            return keyCode;
        } else if(keyCode.contains(" ")) {    //Activity name and package name separated by a space
            String[] parts = keyCode.split(" ");
            if(parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0) {
                comp = parts[1] + "/" + parts[0];
            } else {
                Log.w(TAG, String.format("The format of keyCode is wrong: %s", keyCode));
            }
        } else {    //must be a package name
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setPackage(keyCode);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> target = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if(target == null) {
                Log.w(TAG, String.format("Didn't find Launcher activity in %s", keyCode));
            } else if(target.size() < 1) {
                Log.w(TAG, String.format("Didn't find Launcher activity in %s", keyCode));
            } else {
                String activity = target.get(0).activityInfo.name;
                comp = keyCode + "/" + activity;
                Log.d(TAG, "parseKeyCode: resolve - " + comp);
            }
        }
        return comp;
    }

    /**
     * Only "export" and "import" are accepted, and both act on tmpFolderPath. Any other action
     * returns false at once, with no pause. Each accepted action is followed by a 500 ms pause
     * before control returns, with false when the keymap service threw.
     */
    private boolean runProgrammableKeySettingActivity(String action) {
        Log.i(TAG, String.format("runProgrammableKeySettingActivity %s", action));
        boolean done;
        if(action.equals(ACTION_KEY_EXPORT)) {
            done = exportSettings(tmpFolderPath);
        } else if(action.equals(ACTION_KEY_IMPORT)) {
            done = importSettings(tmpFolderPath);
        } else {
            return false;
        }
        sleep(500);
        return done;
    }

    /**
     * Uses the dmservice binder when connected. Otherwise it falls back to KeyAPI, where a null
     * folder selects the overload without a path. Returns false when the binder threw.
     */
    private boolean exportSettings(String folderPath){
        // With dmservice connected, any exception from the binder gives false. Without it,
        // anything KeyAPI throws is not caught here and reaches the caller.
        if(keyremapCtrlAidl != null){
            try {
                keyremapCtrlAidl.exportSettings(folderPath);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else{
            if(folderPath == null)
                KeyAPI.exportSettings(context);
            else
                KeyAPI.exportSettings(context, folderPath);
        }
        return true;
    }

    /**
     * Mirror of exportSettings for import, with the same fallback and the same result.
     */
    private boolean importSettings(String folderPath){
        // Same rule as exportSettings: only a binder failure turns into false.
        if(keyremapCtrlAidl != null){
            try {
                keyremapCtrlAidl.importSettings(folderPath);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else{
            if(folderPath == null)
                KeyAPI.importSettings(context);
            else
                KeyAPI.importSettings(context, folderPath);
        }
        return true;
    }

    /**
     * Uses the dmservice binder when connected, otherwise KeyAPI. Returns false when the binder
     * threw.
     */
    private boolean resetSetting(){
        // Only a binder exception produces false; the KeyAPI path returns true once the call
        // returns.
        if(keyremapCtrlAidl != null){
            try {
                keyremapCtrlAidl.resetSettings();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else{
            KeyAPI.resetSettings(context);
        }
        return true;
    }

    /**
     * Builds the XML entity for the non-AIDL route and returns null when any parameter pair is
     * invalid.
     */
    private ProgramKeyEntity generateProgramKeyEntity(String keyName, String keyCode, boolean wakeup, String broadcastDownAction, Bundle[] downParams, String broadcastUpAction, Bundle[] upParams, Bundle[] startActivityParams) {
        Log.i(TAG, String.format("generateProgramKeyEntity %s - %s", keyName, keyCode));
        ProgramKeyEntity entity = new ProgramKeyEntity();
        entity.setKeyName(keyName);
        entity.setKeyCode(keyCode);
        // The boolean is stored as 1 or 0.
        if(wakeup){
            entity.setWakeUp(1);
        } else{
            entity.setWakeUp(0);
        }
        // Down parameters are used only when a down action is given; with a null action they are
        // ignored, even if they are invalid.
        if(broadcastDownAction != null) {
            BroadcastKeyDownEntity downEntity = new BroadcastKeyDownEntity(); // for down
            downEntity.setActionName(broadcastDownAction);
            if (downParams != null && downParams.length > 0){
                    downEntity = parseDownKeyEntity(downEntity, downParams);
            }
            // A null here comes from parseDownKeyEntity rejecting a pair; it aborts the whole
            // entity.
            if(downEntity == null) {//some parameters are invalid
                return null;
            }
            entity.setKeyDownEntity(downEntity);
        }
        // Up parameters follow the same rule: they are ignored without an up action.
        if(broadcastUpAction != null) {
            BroadcastKeyUpEntity upEntity = new BroadcastKeyUpEntity(); // for up
            upEntity.setActionName(broadcastUpAction);
            if (upParams != null && upParams.length > 0) {
                upEntity = parseUpKeyEntity(upEntity, upParams);
            }
            if(upEntity == null) {//some parameters are invalid
                return null;
            }
            entity.setKeyUpEntity(upEntity);
        }
        if (startActivityParams != null && startActivityParams.length > 0) {
            // parseStartActivityParams returns null on an invalid pair, and that null becomes this
            // method's result.
            entity = parseStartActivityParams(entity, startActivityParams);
        }
        return entity;
    }

    private BroadcastKeyDownEntity parseDownKeyEntity(BroadcastKeyDownEntity downEntity, Bundle[] params) {
        // The caller already filters empty arrays, so this guard matters only for direct calls.
        if(params == null || params.length == 0) {
            return downEntity;
        }
        for (Bundle b : params) {
            // Null array entries are skipped. Valid pairs are added in order, and repeated keys
            // are passed to addDownParams as they come.
            if(b != null){
                String key = b.getString(KEY_PROGRAMMABLE_PARAMS_KEY);
                String value = b.getString(KEY_PROGRAMMABLE_PARAMS_VALUE);
                boolean keyValid = isValidKeyOrValue(key);
                boolean valueValid = isValidKeyOrValue(value);
                if(keyValid && valueValid){
                    downEntity.addDownParams(key, value);
                } else{// one of the values or keys is not valid
                    // The first bad pair abandons the entity, so pairs added before it go nowhere.
                    return null;
                }
            }
        }
        return downEntity;
    }

    private BroadcastKeyUpEntity parseUpKeyEntity(BroadcastKeyUpEntity upEntity, Bundle[] params) {
        if(params == null || params.length == 0) {
            return upEntity;
        }
        for (Bundle b : params) {
            // Same per-pair handling as for the down parameters, adding through addUpParams.
            if(b != null){
                String key = b.getString(KEY_PROGRAMMABLE_PARAMS_KEY);
                String value = b.getString(KEY_PROGRAMMABLE_PARAMS_VALUE);
                boolean keyValid = isValidKeyOrValue(key);
                boolean valueValid = isValidKeyOrValue(value);
                if(keyValid && valueValid){
                    upEntity.addUpParams(key, value);
                } else{// one of the values or keys is not valid
                    return null;
                }
            }
        }
        return upEntity;
    }

    private ProgramKeyEntity parseStartActivityParams(ProgramKeyEntity entity, Bundle[] params) {
        if(params == null || params.length == 0) {
            return entity;
        }
        for (Bundle b : params) {
            // Same per-pair handling, adding through addStartActivityParamEntities on the key
            // entity itself.
            if(b != null){
                String key = b.getString(KEY_PROGRAMMABLE_PARAMS_KEY);
                String value = b.getString(KEY_PROGRAMMABLE_PARAMS_VALUE);
                boolean keyValid = isValidKeyOrValue(key);
                boolean valueValid = isValidKeyOrValue(value);
                if(keyValid && valueValid){
                    entity.addStartActivityParamEntities(key, value);
                } else{// one of the values or keys is not valid
                    return null;
                }
            }
        }
        return entity;
    }

    private boolean isValidKeyOrValue(String keyOrValue) {
        // null and "" fail. " x" fails because of its leading space, while "x " and "x" pass; only
        // the first character is checked for a space.
        if(!TextUtils.isEmpty(keyOrValue)){
            return !keyOrValue.startsWith(" ");
        }
        return false;
    }

    private boolean isAidl() {
        // keyremapCtrlAidl is left out on purpose. A dmservice connection alone still gives false,
        // which routes the public methods to the XML export/import path.
        if (wd200ProgrammableKeyAidl == null && programmableKeyAidl == null && programmableKeyApiAidl == null) {
            return false;
        }
        return true;
    }

    private Bundle importSettingsByAidl(String folderPath) {
        // Binding again is harmless for public callers, which have already bound, and lets the
        // helper stand alone.
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                // Fixed priority: programmableKeyAidl, then wd200ProgrammableKeyAidl, then
                // programmableKeyApiAidl.
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.importSettings(folderPath);
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.importSettings(folderPath);
                } else {
                    aidlResult = programmableKeyApiAidl.importSettings(folderPath);
                }
                // Rebuilds the result from two keys only, so any other keys the service returned
                // are dropped. A missing code becomes -1 and a missing message becomes null.
                int errCode = aidlResult.getInt(BUNDLE_ERROR_CODE, -1);
                String errMsg = aidlResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(errCode, errMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

    /**
     * Same structure as importSettingsByAidl; the folder already ends in "/" when it comes from
     * exportKeyMappings.
     */
    private Bundle exportSettingsByAidl(String folderPath) {
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.exportSettings(folderPath);
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.exportSettings(folderPath);
                } else {
                    aidlResult = programmableKeyApiAidl.exportSettings(folderPath);
                }
                int errCode = aidlResult.getInt(BUNDLE_ERROR_CODE, -1);
                String errMsg = aidlResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(errCode, errMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

    /**
     * Same dispatch and result copying as the import helper, with no arguments.
     */
    private Bundle resetSettingsByAidl() {
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.resetSettings();
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.resetSettings();
                } else {
                    aidlResult = programmableKeyApiAidl.resetSettings();
                }
                int errCode = aidlResult.getInt(BUNDLE_ERROR_CODE, -1);
                String errMsg = aidlResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(errCode, errMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

    /**
     * Receives the flattened parameter Bundles from addKeyMappings, each of which may be null.
     */
    private Bundle setKeymappingByAidl(String keyName, String keyCode, boolean wakeup,
        String broadcastDownAction, Bundle downParams, String broadcastUpAction,
        Bundle upParams, Bundle startActivityParams)
    {
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.setKeymapping(keyName, keyCode, wakeup,
                        broadcastDownAction, downParams, broadcastUpAction, upParams,
                        startActivityParams);
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.setKeymapping(keyName, keyCode, wakeup,
                            broadcastDownAction, downParams, broadcastUpAction, upParams,
                            startActivityParams);
                } else {
                    aidlResult = programmableKeyApiAidl.setKeymapping(keyName, keyCode, wakeup,
                            broadcastDownAction, downParams, broadcastUpAction, upParams,
                            startActivityParams);
                }
                // Only errorCode and errorMsg from the service's result reach the caller.
                int errCode = aidlResult.getInt(BUNDLE_ERROR_CODE, -1);
                String errMsg = aidlResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(errCode, errMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

    /**
     * Repeats the TB85Plus and bind checks because getKeyMapping goes straight here.
     */
    private Bundle getKeymapping(String keyName) {
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.getKeymapping(keyName);
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.getKeymapping(keyName);
                } else {
                    aidlResult = programmableKeyApiAidl.getKeymapping(keyName);
                }
                // Unlike the other helpers, this returns the service's Bundle itself, with all its
                // keys and as received, including a null.
                result = aidlResult;
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

    /**
     * Same checks and dispatch as getKeymapping, resetting only the named key.
     */
    private Bundle resetKeymapping(String keyName) {
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.resetKeymapping(keyName);
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.resetKeymapping(keyName);
                } else {
                    aidlResult = programmableKeyApiAidl.resetKeymapping(keyName);
                }
                // The service's Bundle is passed back whole, as it was in getKeymapping.
                result = aidlResult;
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

    /**
     * Reached only from enableKeyMapping, after that method has already checked TB85Plus and the
     * binding.
     */
    private Bundle enableKeymapping(boolean enabled) {
        if (!mServiceHandler.bindService()) {
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        }
        Bundle result = null;
        if (isAidl()) {
            try {
                Bundle aidlResult;
                if (programmableKeyAidl != null) {
                    aidlResult = programmableKeyAidl.enableKeymapping(enabled);
                } else if (wd200ProgrammableKeyAidl != null) {
                    aidlResult = wd200ProgrammableKeyAidl.enableKeymapping(enabled);
                } else {
                    aidlResult = programmableKeyApiAidl.enableKeymapping(enabled);
                }
                // The copied result has only the two standard keys, with -1 standing in for a
                // missing code.
                int errCode = aidlResult.getInt(BUNDLE_ERROR_CODE, -1);
                String errMsg = aidlResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(errCode, errMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {// AIDL is null
            result = setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }
        return result;
    }

}
