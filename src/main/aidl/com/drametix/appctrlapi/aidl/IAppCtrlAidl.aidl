package com.drametix.appctrlapi.aidl;

import android.os.ParcelFileDescriptor;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;

interface IAppCtrlAidl {
    String streamApk(in ParcelFileDescriptor pfd, String fileName);
    void installApp(String apkPath, String pkgName, IAppCtrlAidlCallback callback);
    int removeApp(String pkgName);
    int activateApp(String pkgName);
    int deactivateApp(String pkgName);
    int enableApp(String pkgName);
    int disableApp(String pkgName);
    int clearAppData(String pkgName);
    List<String> getRunningAppNameList();
    List<String> getRunningPkgNameList();
    List<String> getInstallAppNameList();
    List<String> getInstallPkgNameList();
    List<String> getBuiltinSystemAppNameList();
    List<String> getBuiltinSystemPkgNameList();
    List<String> getDisabledAppNameList();
    List<String> getDisabledPkgNameList();
    List<String> getAllAppNameList();
    List<String> getAllPkgNameList();
    void osUpdate(String path);
    String runSysCmd(String cmd);
    Map getAppInfoByAppName(String appName);
    Map getAppInfoByPkgName(String pkgName);
    boolean setDefaultApp(String action, in String[] categories, String pkgName, String className);
    Map resolveActivity(String action, in String[] categories, String pkgName);
    List<String> queryIntentService(String action, String pkgName);
    boolean clearDefaultAppsByPackages(in String[] pkgNames);
    boolean clearDefaultApps(String action, in String[] categories);
    boolean grantAppPermission(String pkgName, in String[] permissions);
}
