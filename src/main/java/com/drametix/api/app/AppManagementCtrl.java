/*
 * Gives callers a Bundle-based interface for installing, removing, enabling and disabling apps,
 * reading app lists and details, setting default apps, granting permissions, updating the OS and
 * running shell commands. Nearly all of this is carried out by a bound service in the
 * PKG_API_SERVICE package through IAppCtrlAidl. Each operation first calls tryToBindService, which
 * starts a BindServiceMonitor thread to run the static bindService and waits up to 5000 ms;
 * bindService in turn waits up to 3000 ms on mLocker for the connection callback. The connection,
 * proxy, hold flag, context and handler are static, so every instance shares one binding, and a
 * disconnect schedules an unbind 1000 ms later on the main-thread handler. Calls must come from a
 * thread other than the main thread, or the bind is skipped; on Machine.TB85 devices shell
 * commands go through IGeneralCtrlAidl instead.
 */
package com.drametix.api.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileCtrlHelper;
import com.drametix.api.machine.Machine;
import com.drametix.api.util.InternalExecutor;
import com.drametix.api.util.ServiceHandler;
import com.drametix.appctrlapi.aidl.IAppCtrlAidl;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;
import com.drametix.dmservice.IGeneralCtrlAidl;
import com.drametix.lib.appctrl.AppCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppManagementCtrl {
    private static final String TAG = "DrametixSDK";
    /**
     * Keys shared by every returned Bundle: errorCode holds RESULT_CODE_SUCCESS or
     * RESULT_CODE_ERROR and errorMsg a readable message. The keys after them carry the payload
     * that only some methods add.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final String BUNDLE_RESULT_APP_NAME_LIST = "AppNameList";
    public static final String BUNDLE_RESULT_PKG_NAME_LIST = "PkgNameList";
    public static final String BUNDLE_RESULT_SERVICEINFO_NAME_LIST = "ServiceInfoNameList";
    public static final String BUNDLE_RESULT_CMD = "SysCmdResult";
    public static final String BUNDLE_RESULT_APP_INFO = "AppInfo";
    /**
     * The service's own return values are folded into these two codes, so a caller never sees any
     * errorCode other than 0 or 1.
     */
    public static final int RESULT_CODE_ERROR = 1;
    public static final int RESULT_CODE_SUCCESS = 0;

    /**
     * Package and intent action of the service behind almost every operation; bindService targets
     * it explicitly with setPackage.
     */
    private static final String PKG_API_SERVICE = "com.drametix.appctrlservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.appctrlapi.aidl";
    /**
     * Tri-state install check: -1 not yet checked, 1 package found, 0 not found. Being static, it
     * is filled by the first constructor and then reused by every later instance; installApp reads
     * 0 as the signal to install locally with AppCtrl.
     */
    private static int mServiceChecked = -1;
    /**
     * Static, so the newest constructor's application context replaces the previous one for every
     * instance and for the static binding code.
     */
    private static Context mContext = null;
    /**
     * Main-looper handler on which the delayed unbind is posted; replaced, like mContext, by each
     * constructor.
     */
    private static Handler mHandler;
    /**
     * Monitor for the AppCtrl binding. bindService holds it while binding and waits on it, the
     * connection callbacks notify it, and the delayed unbind takes it so it cannot run in the
     * middle of a bind.
     */
    private static final Object mLocker = new Object();

    /**
     * Proxy to the service, set in onServiceConnected and cleared in onServiceDisconnected; every
     * operation tests it for null right after tryToBindService.
     */
    private static IAppCtrlAidl mAppCtrlAidl = null;
    /**
     * Non-null from the moment bindService creates it until runnableUnbindService has unbound it;
     * while it is set, bindService reuses it instead of making a new one.
     */
    private static ServiceConnection serviceConnection = null;
    private static boolean isServiceConnected = false;
    /**
     * True from connect until disconnect. While it is true the delayed unbind returns without
     * unbinding, so a connection that comes back within the 1000 ms delay is kept.
     */
    private static boolean serviceHeld = false;
    /**
     * Binding helper for the general service, created by the first constructor that runs on a
     * Machine.TB85 device and left null elsewhere.
     */
    private static ServiceHandler mDMServiceHandler;

    private static final String PKG_API_DMSERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_DMSERVICE = "com.drametix.dmservice.action.general";
    /**
     * Same -1/1/0 convention as mServiceChecked, applied to PKG_API_DMSERVICE.
     */
    private static int mDMServiceChecked = -1;
    /**
     * Proxy to the general service, kept current by the callback from
     * createDMServiceConnectionCallback; runSysCmd uses it on Machine.TB85.
     */
    private static IGeneralCtrlAidl GeneralCtrlAidl = null;


    /**
     * Each construction refreshes the shared context and handler, runs the package checks that
     * have not run yet, and on Machine.TB85 prepares the general-service binding. Nothing is bound
     * here; binding waits for the first operation.
     */
    public AppManagementCtrl(Context context) {
        // The application context outlives any activity that created this object, which matters
        // because it is kept in a static field.
        mContext = context.getApplicationContext();
        mHandler = new Handler(mContext.getMainLooper());

        if (mServiceChecked == -1) {
            checkServiceIsInstalled();
        }

        //TB85 have to use general service dmservice to run execute command
        if (Machine.TB85) {
            // Created only once; later instances reuse the same handler and its callback.
            if(mDMServiceHandler == null) mDMServiceHandler = new ServiceHandler(mContext,PKG_API_DMSERVICE,ACTION_BIND_DMSERVICE, createDMServiceConnectionCallback());

            if (mDMServiceChecked == -1) {
                checkDMGeneralService();
            }
        }
    }

    /**
     * Scans the installed applications for PKG_API_DMSERVICE and caches the answer in
     * mDMServiceChecked. It returns at once when the flag is already set, so the scan runs at most
     * once per process.
     */
    private void checkDMGeneralService() {
        if (mDMServiceChecked != -1) {
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        boolean isFound = false;
        // Flag 0 asks for no extra application data; only packageName is read from each entry.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals(PKG_API_DMSERVICE)) {
                isFound = true;
                break;
            }
        }
        if (isFound) {
            Log.i(TAG, String.format("GeneralCtrl, package %s is found.", PKG_API_DMSERVICE));
            mDMServiceChecked = 1;
        } else {
            Log.e(TAG, String.format("GeneralCtrl, package %s is not found", PKG_API_DMSERVICE));
            mDMServiceChecked = 0;
        }
    }

    /**
     * Keeps GeneralCtrlAidl in step with the connection: set on connect, and null on disconnect or
     * when the binding dies, so runSysCmd finds null rather than a dead proxy.
     */
    private ServiceHandler.ServiceConnectionCallback createDMServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("GeneralCtrl, Service %s is connected",name.getShortClassName()));
                GeneralCtrlAidl = IGeneralCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("GeneralCtrl, Service %s is disconnected",name.getShortClassName()));
                GeneralCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                GeneralCtrlAidl = null;
            }

        };
    }

    /**
     * Returns false without binding when called on the main thread; otherwise returns whatever
     * ServiceHandler.bindService returns.
     */
    private boolean tryToBindDMService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return false;
        }

        return mDMServiceHandler.bindService();
    }

    /**
     * Same scan as checkDMGeneralService, for PKG_API_SERVICE, caching the answer in
     * mServiceChecked.
     */
    private void checkServiceIsInstalled() {
        if (mServiceChecked != -1) {
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        boolean isFound = false;
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals(PKG_API_SERVICE)) {
                isFound = true;
                break;
            }
        }
        if (isFound) {
            Log.i(TAG, String.format("AppCtrl, package %s is found.", PKG_API_SERVICE));
            mServiceChecked = 1;
        } else {
            Log.e(TAG, String.format("AppCtrl, package %s is not found", PKG_API_SERVICE));
            mServiceChecked = 0;
        }
    }

    /**
     * Get a APK package name
     *
     * @param apkPath APK file full path name
     * @return package name
     */
    public String getAppPackageName(String apkPath) {
        // Returns null when reading, copying or parsing the APK fails. Each call copies to a new
        // temporary file in the external cache directory, so concurrent calls do not share a copy.
        PackageManager pm = mContext.getPackageManager();
        // A fresh helper for each call; its stream is closed explicitly on the failure path below.
        FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(mContext);
        String packageName = null;
        File tempApkFile = null;
        try {
            // copy the APK to a temporary file before reading its package info
            tempApkFile = File.createTempFile("tempApk", null, mContext.getExternalCacheDir());
            // The whole APK is read into memory and written back out, so the copy needs a buffer
            // the size of the file.
            byte[] content = fileCtrlHelper.readFile(apkPath);
            fileCtrlHelper.writeFile(tempApkFile.getPath(), content);
            // Flag 0 reads only basic package data. For an archive that cannot be parsed this
            // returns null, the next line throws NullPointerException, and the catch turns that
            // into a null result.
            PackageInfo info = pm.getPackageArchiveInfo(tempApkFile.getPath(), 0);
            packageName = info.packageName;
            // A failed delete is only logged; the package name is still returned.
            if (!fileCtrlHelper.delete(tempApkFile.getPath())) {
                Log.w(TAG, "AppManagementCtrl getAppPackageName: failed to delete tempApk");
            }
        } catch (Exception e) {
            // On this path the helper's stream is closed and the temp copy, if made, deleted.
            fileCtrlHelper.closeFileStream();
            // tempApkFile is still null when createTempFile itself failed, and then there is no
            // copy to delete.
            if (tempApkFile != null) {
                fileCtrlHelper.delete(tempApkFile.getPath());
            }
        }
        return packageName;
    }

    /**
     * Bundle object for returning execution result.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        // Base for every Bundle result in this class; methods that return data add their payload
        // keys to this Bundle after it is built.
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Throws only when the current thread's looper is the main looper, so worker threads pass
     * whether or not they have a looper. Connection callbacks arrive on the main thread, so
     * waiting there for onServiceConnected would block the very callback that ends the wait.
     */
    private static void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Binding runs on a BindServiceMonitor thread while this thread waits on that monitor. On the
     * main thread it only prints the exception and returns, so the caller then finds mAppCtrlAidl
     * null unless an earlier binding is still live.
     */
    private void tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return;
        }
        // A new thread is started for every call; the class lock on the static bindService makes
        // them bind one at a time.
        BindServiceMonitor monitor = new BindServiceMonitor(mContext);
        monitor.start();
        try {
            synchronized (monitor) {
                // Returns at once when the monitor has already finished, else after its notify or
                // after 5000 ms, whichever comes first. An interrupt ends the wait early and is
                // only logged.
                if (!monitor.done) {
                    monitor.wait(5000);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by unbindService and by the delayed unbind runnable; holdService and releaseService are
     * its only writers.
     */
    private static boolean isServiceHeld() {
        return serviceHeld;
    }

    private static void holdService() {
        serviceHeld = true;
    }

    /**
     * The hold is cleared before the unbind is scheduled, because unbindService schedules nothing
     * while the service is held.
     */
    private static void releaseService() {
        serviceHeld = false;
        unbindService();
    }

    /**
     * Runs on a BindServiceMonitor thread. The class lock makes concurrent callers bind one at a
     * time, and mLocker keeps the unbind runnable out meanwhile. mLocker.wait releases mLocker,
     * which lets the callbacks on the main thread enter their synchronized blocks and notify it.
     */
    private static synchronized void bindService() {
        synchronized (mLocker) {
            // A new ServiceConnection is made only when none is registered and no connection is
            // live. After a disconnect whose delayed unbind has not run yet, the old object is
            // reused (the else branch logs this) and bound again, because the proxy is then null.
            if (AppManagementCtrl.serviceConnection == null && !isServiceConnected) {
                // create new service connection
                AppManagementCtrl.serviceConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, String.format("AppCtrl, Service %s is connected", name.getShortClassName()));
                        AppManagementCtrl.mAppCtrlAidl = IAppCtrlAidl.Stub.asInterface(service);
                        isServiceConnected = true;
                        // Holding the service here makes any delayed unbind that is still pending
                        // return without unbinding.
                        holdService();
                        synchronized (AppManagementCtrl.mLocker) {
                            Log.v(TAG, "AppCtrl, Locker notify at connected");
                            // Wakes the wait in bindService before its 3000 ms run out.
                            mLocker.notify();
                        }
                    }

                    public void onServiceDisconnected(ComponentName name) {
                        Log.i(TAG, String.format("AppCtrl, Service %s is disconnected", name.getShortClassName()));
                        // The flag and the proxy are cleared first, so the next operation finds no
                        // proxy and bindService binds again.
                        isServiceConnected = false;
                        mAppCtrlAidl = null;
                        // serviceConnection stays set until the delayed unbind has unbound it.
                        releaseService();
                        synchronized (AppManagementCtrl.mLocker) {
                            Log.v(TAG, "AppCtrl, Locker notify at disconnected");
                            // Wakes a bindService that is still waiting, so a disconnect during a
                            // bind does not leave it waiting the full 3000 ms.
                            mLocker.notify();
                        }
                    }

                };
            } else {
                Log.e(TAG, String.format("AppCtrl, Not bind, isSrvConnNull=%b, isSrvConned=%b",
                        serviceConnection==null, isServiceConnected));
            }

            boolean bindResult = false;
            // An existing proxy means the service is already bound, so there is no bind and no
            // wait.
            if (mAppCtrlAidl == null) {
                Intent intent = new Intent(ACTION_BIND_SERVICE);
                intent.setPackage(PKG_API_SERVICE);
                Log.i(TAG, "AppCtrl, Binding AppCtrlService");
                // BIND_AUTO_CREATE starts the service if it is not running. bindService returns
                // false when the service cannot be found or bound, and then no wait is made.
                bindResult = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            try {
                Log.i(TAG, "AppCtrl, Locker wait for 3 sec.");
                // Waits at most 3000 ms; a notify from either callback ends it early. An interrupt
                // is only logged.
                if (bindResult) {
                    mLocker.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the service is held. Removing the pending runnable before posting keeps
     * at most one unbind queued, and pushes it to 1000 ms after the latest call.
     */
    private static void unbindService() {
        if (!isServiceHeld()) {
            mHandler.removeCallbacks(runnableUnbindService);
            mHandler.postDelayed(runnableUnbindService, 1000);
        }
    }

    /**
     * Takes mLocker so an unbind never overlaps a bindService in progress. Exceptions from
     * unbindService, such as for a connection that is not registered, are only logged. A
     * connection that is held again, because it connected within the delay, stays bound.
     */
    private static Runnable runnableUnbindService = new Runnable() {
        @Override
        public void run() {
            synchronized (mLocker) {
                if (isServiceHeld()) {
                    return;
                }
                if (AppManagementCtrl.serviceConnection != null) {
                    try {
                        mContext.unbindService(serviceConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared so that the next bindService builds a fresh ServiceConnection
                    // instead of reusing this one.
                    serviceConnection = null;
                } else {
                    Log.e(TAG, String.format("AppCtrl, unbind service failed, servConn is null"));
                }
            }
        }
    };

    /**
     * One-shot thread that performs the static bind, then sets done and notifies itself, which is
     * the monitor tryToBindService waits on.
     */
    class BindServiceMonitor extends Thread {
        private Context context;
        /** Set together with the notify, so a caller that comes later does not wait for it. */
        private boolean done;

        public BindServiceMonitor(Context ctx) {
            context = ctx;
        }

        public void run() {
            // bindService returns after its own wait of up to 3000 ms, inside the caller's 5000 ms
            // wait, so the caller normally wakes on the notify below rather than on the timeout.
            execute();
            synchronized (this) {
                done = true;
                notify();
            }
        }

        void execute() {
            AppManagementCtrl.bindService();
        }
    }

    /**
     * Install APK from storage directory (apkFilePath). It is a "blocked" function, it will wait until installation is
     * finished.
     *
     * @param apkFilePath   APK file location
     * @param pkgName       The APK package name.
     * @return result APK install result
     */
    public Bundle installApp(String apkFilePath, String pkgName) {
        // Validation returns an error Bundle at the first check that fails: empty arguments, a
        // missing file, an unreadable file with no permission and no PKG_API_DMSERVICE, then a
        // package name mismatch. Only after all of these is an install mode chosen.
        Log.i(TAG, String.format("AppCtrl, installApp(%s, %s)", apkFilePath, pkgName));
        Bundle result;

        // check parameter is null or empty
        if (TextUtils.isEmpty(apkFilePath) || TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "Cannot be empty");
        }

        // check the file is exist
        FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(mContext);
        // Existence is checked through FileCtrlHelper; readability is tested below with
        // java.io.File, and that second answer steers the choice of mode.
        if (!fileCtrlHelper.exists(apkFilePath)) {
            return setBundleResult(RESULT_CODE_ERROR, "APK not found");
        }

        // check the permission
        File f = new File(apkFilePath);
        boolean fileExistAndCanRead = f.exists() && f.canRead();

        //check can not read and dmservice not install
        if (!fileExistAndCanRead && mContext.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && !checkPkgExist(PKG_API_DMSERVICE)) {
                return setBundleResult(RESULT_CODE_ERROR, "file can't read and do not have dmservice");
        }

        // check the package name is matched to apkFilePath's app package name
        String apkPkgName = getAppPackageName(apkFilePath);
        if (!pkgName.equals(apkPkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "Inconsistent package name: apk is " + apkPkgName);
        }

        //judgement version run mode
        int installMode;
        // Mode 0 installs locally with AppCtrl, mode 1 streams the file bytes to the service, and
        // mode 2 hands the service the path and streams only if that fails. Example: service
        // installed, permission granted here, file not readable here gives mode 2.
        if (mServiceChecked == 0) {
            Log.d(TAG, "installApp: AppCtrlService cannot be bound, run mode 0");
            installMode = 0;
        } else {
            if (mContext != null && (mContext.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
                if (fileExistAndCanRead) {
                    Log.d(TAG, "installApp: Permission check succeed, run mode 1");
                    installMode = 1;
                } else {
                    Log.d(TAG, "installApp: Permission check failed, run mode 2");
                    installMode = 2;
                }
            } else {
                // Without READ_EXTERNAL_STORAGE in this process, a file it can still read is
                // streamed (mode 1).
                if (fileExistAndCanRead){
                    Log.d(TAG, "installApp: Permission check succeed, run mode 1");
                    installMode = 1;
                } else {
                    // An unreadable file goes to mode 1 when PKG_API_SERVICE has not been granted
                    // READ_EXTERNAL_STORAGE and to mode 2 when it has, so the service is sent only
                    // the path when it holds that permission.
                    if (mContext.getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", PKG_API_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "installApp: run mode 1");
                        installMode = 1;
                    } else {
                        Log.d(TAG, "installApp: app don't have permission.READ_EXTERNAL_STORAGE, run mode 2");
                        installMode = 2;
                    }
                }
            }
        }
        switch (installMode) {
            case 0:
                AppCtrl appCtrl = new AppCtrl(mContext);
                // A return of 0 from InstallApp counts as success; any other value becomes a
                // generic failure.
                int resp = appCtrl.InstallApp(apkFilePath, pkgName);
                if (resp == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "install succeeded");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("install failed"));
                }
                break;
            case 1:
                // Mode 1 has no fallback; the streamed result is returned as it is.
                result = installStreamedApp(apkFilePath, pkgName);
                break;

            case 2:
                result = installStorageApp(apkFilePath, pkgName);
                // Any error from the path-based install, a timeout included, triggers one streamed
                // attempt, and its result replaces the first.
                if (result.getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_SUCCESS) {
                    result = installStreamedApp(apkFilePath, pkgName);
                }
                break;
            default:
                result = setBundleResult(RESULT_CODE_ERROR, "install failed, all mode cannot be executed");
                break;
        }
        return result;
    }

    /**
     * Permissions are granted only after a successful install, and the grant result then replaces
     * the install result. An error Bundle from this overload can therefore mean the app was
     * installed but the grant failed.
     */
    public Bundle installApp(String apkFilePath, String pkgName, String[] permissions) {
        Bundle bundle = installApp(apkFilePath,pkgName);
        if( bundle.getInt(BUNDLE_ERROR_CODE) ==  RESULT_CODE_SUCCESS ){
            bundle = grantAppPermission(pkgName,permissions);
        }
        return bundle;
    }

    /**
     * Binds and opens the APK, then links two InternalExecutor tasks with a pipe. One copies the
     * file into the write end; the other passes the read end to streamApk, installs from the path
     * it returns and reports through a callback. The calling thread waits on this instance for up
     * to 20000 ms.
     */
    private Bundle installStreamedApp(String apkFilePath, String pkgName) {
        Log.i(TAG, String.format("AppCtrl, installStreamedApp(%s, %s)", apkFilePath, pkgName));
        Bundle result = null;
        if (TextUtils.isEmpty(apkFilePath)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStreamedApp failed: apkFilePath cannot be empty.");
        }

        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStreamedApp failed: pkgName cannot be empty.");
        }

        // A one-element array lets the anonymous tasks and the callback hand back a result while
        // the variable itself stays final.
        final Bundle[] execResult = new Bundle[1];
        FileCtrl fileCtrl = null;
        tryToBindService();

        FileInputStream fis = null;
        try {
            // The file is opened directly first; on FileNotFoundException the stream is built from
            // a file descriptor supplied by FileCtrl instead.
            fis = new FileInputStream(apkFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileCtrl = FileCtrl.getInstance(mContext);
        }

        if (fis == null) {
            Bundle streamResult = fileCtrl.createFileStream(apkFilePath, true);
            // The descriptor comes back in the Bundle under
            // FileCtrl.BUNDLE_PARCEL_FILE_DESCRIPTOR.
            ParcelFileDescriptor pfd = streamResult.getParcelable(FileCtrl.BUNDLE_PARCEL_FILE_DESCRIPTOR);
            fis = new FileInputStream(pfd.getFileDescriptor());
            Log.i(TAG, String.format("AppCtrl, create fileinputstream using dmservice FileCtrl"));
        }

        final FileInputStream finalFis = fis;
        ParcelFileDescriptor[] pipe = new ParcelFileDescriptor[0];
        try {
            // createPipe returns the read end at index 0 and the write end at index 1.
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final ParcelFileDescriptor readSide = pipe[0];
        final ParcelFileDescriptor writeSide = pipe[1];

        // The tasks start only when a proxy exists; otherwise the else branch closes the file and
        // both pipe ends and sets an error result.
        if (mAppCtrlAidl != null) {
            InternalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    OutputStream outputStream = null;
                    try {
                        // Closing this stream also closes writeSide, which gives the reader end of
                        // file; that is how the other side learns the APK is complete.
                        outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);
                        // Copies chunks of up to 4096 bytes while available() reports data.
                        // Example: a 10000-byte file gives writes of 4096, 4096 and 1808, and
                        // numWritten ends at 10000.
                        byte[] buffer = new byte[4096];
                        int bytesRead = -1;
                        int numWritten = 0;
                        if (finalFis != null) {
                            while (finalFis.available() > 0) {
                                bytesRead = finalFis.read(buffer);
                                outputStream.write(buffer, 0, bytesRead);
                                numWritten += bytesRead;
                            }
                        }
                        // When the loop copied nothing, as when available() reports 0 from the
                        // start, the whole file is read through FileCtrlHelper and written in a
                        // single call.
                        if (numWritten == 0) {
                            FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(mContext);
                            byte[] contents = fileCtrlHelper.readFile(apkFilePath);
                            outputStream.write(contents);
                        }
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The input stream is closed here, after the copy, whether or not the
                            // copy succeeded.
                            if (finalFis != null) {
                                finalFis.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            InternalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // streamApk reads the APK from the pipe and returns a path, which
                        // installApp then installs; the outcome arrives only through
                        // installAppCallback.
                        String tmppath = mAppCtrlAidl.streamApk(readSide, pkgName);
                        Log.v(TAG, String.format("Streamed apk to %s", tmppath));
                        mAppCtrlAidl.installApp(tmppath, pkgName, new IAppCtrlAidlCallback.Stub() {
                            @Override
                            public void installAppCallback(String packageName, int result) throws RemoteException {
                                // A result of 0 means success; any other value is reported as a
                                // failure.
                                if (result == 0) {
                                    execResult[0] = setBundleResult(RESULT_CODE_SUCCESS,
                                            String.format("install %s successful", pkgName));
                                } else {
                                    execResult[0] =
                                            setBundleResult(RESULT_CODE_ERROR, String.format("install %s failed", pkgName));
                                }
                                // Notifies the monitor the caller waits on. The result is stored
                                // first, so it is visible once the caller wakes.
                                synchronized (AppManagementCtrl.this) {
                                    AppManagementCtrl.this.notify();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed call also notifies, so the caller does not sit out the full
                        // 20000 ms.
                        execResult[0] = setBundleResult(RESULT_CODE_ERROR,
                                String.format("install %s failed: %s", pkgName, e.getMessage()));
                        synchronized (AppManagementCtrl.this) {
                            AppManagementCtrl.this.notify();
                        }
                    } finally {
                        // The service reads a copy of readSide, so this end is closed here whether
                        // or not the call got through. A writer left on a full pipe then fails
                        // instead of waiting for ever.
                        try {
                            readSide.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // A non-null result here makes the caller skip the wait below.
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
            // No task uses the file or the pipe, so they are closed here.
            try {
                finalFis.close();
                readSide.close();
                writeSide.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Waits on this instance, the same monitor the callbacks notify, and returns after a
        // notify or after 20000 ms. It does not wait when no task was started, or when a callback
        // has already left its result in execResult.
        synchronized (this) {
            try {
                if (result == null && execResult[0] == null) {
                    this.wait(20000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, Locker wait failed in installApp()");
            }
        }
        // A callback result wins over everything else, an interrupted wait included. Example: with
        // no callback within 20000 ms, execResult stays empty and result stays null, giving the
        // failed to install message.
        if (execResult[0] != null) {
            result = execResult[0];
        } else if (result == null) {
            result = setBundleResult(RESULT_CODE_ERROR, String.format("failed to install %s", pkgName));
        }

        return result;
    }

    /**
     * Asks the service to install straight from apkFilePath, so the service itself must be able to
     * read that path. It uses the same result array, callback and 20000 ms wait on this instance
     * as installStreamedApp.
     */
    private Bundle installStorageApp(String apkFilePath, String pkgName) {
        Log.i(TAG, String.format("AppCtrl, installStorageApp(%s, %s)", apkFilePath, pkgName));
        Bundle result = null;
        if (TextUtils.isEmpty(apkFilePath)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStorageApp failed: apkFilePath cannot be empty.");
        }

        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStorageApp failed: pkgName cannot be empty.");
        }

        tryToBindService();
        final Bundle[] execResult = new Bundle[1];
        InternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When binding failed, mAppCtrlAidl is null here, the call throws
                    // NullPointerException, and the catch below turns that into an error result
                    // and notifies.
                    mAppCtrlAidl.installApp(apkFilePath, pkgName, new IAppCtrlAidlCallback.Stub() {
                        @Override
                        public void installAppCallback(String packageName, int result) {
                            if (result == 0) {
                                execResult[0] = setBundleResult(RESULT_CODE_SUCCESS, String.format("install %s successful", pkgName));
                            } else {
                                execResult[0] = setBundleResult(RESULT_CODE_ERROR, String.format("install %s failed", pkgName));
                            }
                            synchronized (AppManagementCtrl.this) {
                                AppManagementCtrl.this.notify();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    execResult[0] = setBundleResult(RESULT_CODE_ERROR, String.format("install %s failed: %s", pkgName, e.getMessage()));
                    synchronized (AppManagementCtrl.this) {
                        AppManagementCtrl.this.notify();
                    }
                }
            }
        });

        synchronized (this) {
            try {
                // Skips the wait when the task has already stored its result before this thread
                // got the monitor.
                if (execResult[0] == null) {
                    this.wait(20000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, Locker wait failed in installApp()");
            }
        }

        if (execResult[0] != null) {
            result = execResult[0];
        } else if (result == null) {
            // Reached when the wait timed out without a result; the message names both the package
            // and the path.
            result = setBundleResult(RESULT_CODE_ERROR,
                    String.format("failed to install %s directly from %s", pkgName, apkFilePath));
        }
        return result;
    }

    /**
     * Uninstall APK.
     *
     * @param pkgName target package name
     * @return result Uninstall result
     */
    public Bundle removeApp(String pkgName) {
        // Sets the pattern for the single-call operations below: validate, bind, call the proxy,
        // map a return of 0 to success and anything else to error, and turn a RemoteException or
        // any other exception into an error Bundle.
        Log.i(TAG, String.format("AppCtrl, removeApp(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, removeApp failed: pkgName cannot be empty.");
        }
        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // A nonzero return and an exception give the same message here; the exception text
                // is not included, unlike in the methods below.
                int execResult = mAppCtrlAidl.removeApp(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, removeApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, removeApp failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, removeApp failed");
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Activate the disabled application.
     *
     * @param pkgName target package name to be activated
     * @return result activation result
     */
    public Bundle activateApp(String pkgName) {
        // Same flow as removeApp, except that a failure message carries the exception text.
        Log.i(TAG, String.format("AppCtrl, activateApp(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, activateApp failed: pkgName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.activateApp(pkgName);
                if (execResult == 0)
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, activateApp success");
                else
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, activateApp failed");
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, activateApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Deactivate the application.
     *
     * @param pkgName target package name to be deactivated
     * @return result deactivation result
     */
    public Bundle deactivateApp(String pkgName) {
        // Same flow as activateApp, with deactivateApp called on the service.
        Log.i(TAG, String.format("AppCtrl, deactivateApp(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, deactivateApp failed: pkgName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.deactivateApp(pkgName);
                if (execResult == 0)
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, deactivateApp success");
                else
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, deactivateApp failed");
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, deactivateApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Enable the disabled application.
     *
     * @param pkgName target package name to be enabled
     * @return result enable result
     */
    public Bundle enableApp(String pkgName) {
        // Same flow as activateApp; only a return of 0 from the service counts as success.
        Log.i(TAG, String.format("AppCtrl, enableApp(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, enableApp failed: pkgName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.enableApp(pkgName);
                if (execResult == 0)
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, enableApp success");
                else
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, enableApp failed");
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, enableApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Disable the application.
     *
     * @param pkgName target package name to be disabled
     * @return result disable result
     */
    public Bundle disableApp(String pkgName) {
        // Same flow as enableApp, calling disableApp on the service.
        Log.i(TAG, String.format("AppCtrl, disableApp(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, disableApp failed: pkgName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.disableApp(pkgName);
                if (execResult == 0)
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, disableApp success");
                else
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, disableApp failed");
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, disableApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Clear the application data.
     *
     * @param pkgName target package name
     * @return result clear result
     */
    public Bundle clearAppData(String pkgName) {
        // Same flow as the methods above; only the service's return code decides success.
        Log.i(TAG, String.format("AppCtrl, clearAppData(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearAppData failed: pkgName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.clearAppData(pkgName);
                if (execResult == 0)
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, clearAppData success");
                else
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearAppData failed");
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, clearAppData failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get running Application Name List.
     *
     * @return result Bundle object contains ArrayList<String> of application (Activity)
     * name list.
     * Get the BUNDLE_RESULT_APP_NAME_LIST of this Bundle object to retrieve
     * ArrayList<String> object.
     */
    public Bundle getRunningAppNameList() {
        // Takes no argument, so it binds at once. A null list from the service is an error; an
        // empty list is a success carrying an empty list under BUNDLE_RESULT_APP_NAME_LIST.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getRunningAppNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getRunningAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getRunningAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getRunningAppNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getRunningAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get running Package Name List.
     *
     * @return result Bundle object contains ArrayList<String> of package name
     * list.
     * Get the BUNDLE_RESULT_PKG_NAME_LIST of this Bundle object to retrieve
     * ArrayList<String> object.
     */
    public Bundle getRunningPkgNameList() {
        // Same flow as getRunningAppNameList; the list goes under BUNDLE_RESULT_PKG_NAME_LIST
        // instead.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getRunningPkgNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getRunningPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getRunningPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getRunningPkgNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getRunningPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get installed application name list.
     *
     * @return result Bundle object contains ArrayList<String> of application
     * name list.
     * Get the BUNDLE_RESULT_APP_NAME_LIST of this Bundle object to
     * retrieve ArrayList<String> object.
     */
    public Bundle getInstallAppNameList() {
        // Uses the same key as getRunningAppNameList, so a caller reads either list with
        // BUNDLE_RESULT_APP_NAME_LIST.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getInstallAppNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getInstallAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getInstallAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getInstallAppNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getInstallAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get installed package name list.
     *
     * @return result Bundle object contains ArrayList<String> of Package name list.
     * Get the BUNDLE_RESULT_PKG_NAME_LIST of this Bundle object to
     * retrieve ArrayList<String> object.
     */
    public Bundle getInstallPkgNameList() {
        // Shares BUNDLE_RESULT_PKG_NAME_LIST with the other package-name lists; only the service
        // method differs.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getInstallPkgNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getInstallPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getInstallPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getInstallPkgNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getInstallPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get built-in system application name list.
     *
     * @return result Bundle object contains ArrayList<String> of application
     * name list.
     * Get the BUNDLE_RESULT_APP_NAME_LIST of this Bundle object to
     * retrieve ArrayList<String> object.
     */
    public Bundle getBuiltinSystemAppNameList() {
        // Same null-is-error and empty-is-success rule as the other list getters.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getBuiltinSystemAppNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getBuiltinSystemAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getBuiltinSystemAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getBuiltinSystemAppNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getBuiltinSystemAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get built-in system package name list.
     *
     * @return result Bundle object contains ArrayList<String> of package name
     * list.
     * Get the BUNDLE_RESULT_PKG_NAME_LIST of this Bundle object to
     * retrieve ArrayList<String> object.
     */
    public Bundle getBuiltinSystemPkgNameList() {
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getBuiltinSystemPkgNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getBuiltinSystemPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getBuiltinSystemPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getBuiltinSystemPkgNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getBuiltinSystemPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get disabled application name list.
     *
     * @return result Bundle object contains ArrayList<String> of application
     * name list.
     * Get the BUNDLE_RESULT_APP_NAME_LIST of this Bundle object to
     * retrieve ArrayList<String> object.
     */
    public Bundle getDisabledAppNameList() {
        // Same flow as the other name-list getters, over the service's disabled-app list.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getDisabledAppNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getDisabledAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getDisabledAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getDisabledAppNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getDisabledAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get disabled application package name list.
     *
     * @return result Bundle object contains ArrayList<String> of application
     * package name list.
     * Get the BUNDLE_RESULT_PKG_NAME_LIST of this Bundle object to
     * retrieve ArrayList<String> object.
     */
    public Bundle getDisabledPkgNameList() {
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getDisabledPkgNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getDisabledPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getDisabledPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getDisabledPkgNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getDisabledPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get all application name list installed the device.
     * Including system apps build-in.
     *
     * @return result Bundle object contains ArrayList<String> of application
     * name list.
     * Get the BUNDLE_RESULT_APP_NAME_LIST of this Bundle object to retrieve
     * ArrayList<String> object.
     */
    public Bundle getAllAppNameList() {
        // Same flow as the other name-list getters; the list comes from the service, not from the
        // local PackageManager.
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getAllAppNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getAllAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAllAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAllAppNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAllAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Get all package name list installed the device. Including system apps
     * build-in.
     *
     * @return result Bundle object contains ArrayList<String> of package name
     * list.
     * Get the BUNDLE_RESULT_PKG_NAME_LIST of this Bundle object to retrieve
     * ArrayList<String> object.
     */
    public Bundle getAllPkgNameList() {
        Bundle result = null;
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getAllPkgNameList()"));
        if (mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getAllPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAllPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAllPkgNameList failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAllPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Devices firmware update function
     *
     * @param updateZipPath ZIP file location.
     * @return result OS update result
     */
    public Bundle osUpdate(String updateZipPath) {
        Log.i(TAG, String.format("AppCtrl, osUpdate(%s)", updateZipPath));
        // check parameter is null or empty
        if (TextUtils.isEmpty(updateZipPath)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, osUpdate failed: updateZipPath cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // Success here means only that the call returned without an exception; no outcome
                // of the update itself is read.
                mAppCtrlAidl.osUpdate(updateZipPath);
                result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, osUpdate success");
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, osUpdate failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Execute Android shell command
     *
     * @param command Shell command to execute.
     * @return result cmd execution result
     */
    public Bundle runSysCmd(String command) {
        Log.i(TAG, String.format("AppCtrl, runSysCmd(%s)", command));
        // check parameter is null or empty
        if (TextUtils.isEmpty(command)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, runSysCmd failed: command cannot be empty.");
        }

        Bundle result = null;
        // On Machine.TB85 the command goes to the general service instead of PKG_API_SERVICE.
        if (Machine.TB85){
            // The returned boolean is not used; the branch below depends only on whether the
            // connection callback has set GeneralCtrlAidl by the time it is checked.
            tryToBindDMService();
            if (GeneralCtrlAidl != null) {
                try {
                    String cmdResult = GeneralCtrlAidl.runSysCmd(command);
                    result = setBundleResult(RESULT_CODE_SUCCESS,"AppCtrl, runSysCmd success");
                    // The command output is stored under BUNDLE_RESULT_CMD exactly as the service
                    // returned it.
                    result.putString(BUNDLE_RESULT_CMD,cmdResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR,String.format("AppCtrl, runSysCmd failed: %s", e.getMessage()));
                }
            } else{
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, runSysCmd failed: GeneralCtrlAidl NULL"));
            }
        }else {
            tryToBindService();
            if (mAppCtrlAidl != null) {
                try {
                    String cmdResult = mAppCtrlAidl.runSysCmd(command);
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, runSysCmd success");
                    result.putString(BUNDLE_RESULT_CMD, cmdResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, runSysCmd failed: %s", e.getMessage()));
                }
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
            }
        }
        return result;
    }

    /**
     * get Information of the Application by spcifying Application name.
     *
     * @param appName application name that wants to get the information.
     * @return result AppInfo of the specified application.
     * Get the BUNDLE_RESULT_APP_INFO of this Bundle to
     * retrieve Bundle object store AppInfo.
     */
    public Bundle getAppInfoByAppName(String appName) {
        Log.i(TAG, String.format("AppCtrl, getAppInfoByAppName(%s)", appName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(appName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAppInfoByAppName failed: appName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // A null map throws NullPointerException in the loop below, which the catch
                // reports as an error.
                Map<String, String> mapResult = mAppCtrlAidl.getAppInfoByAppName(appName);
                Bundle bundle = new Bundle();
                for (String key : mapResult.keySet()) {
                    bundle.putString(key, mapResult.get(key));
                }
                // An empty map, which the message treats as the app not being installed or not
                // parsable, gives an error rather than an empty info Bundle.
                if (bundle.isEmpty()) {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAppInfoByAppName failed: App is not installed or cannot be parsed");
                } else {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAppInfoByAppName success");
                    // The info is nested as a Bundle under BUNDLE_RESULT_APP_INFO, not merged into
                    // the result itself.
                    result.putBundle(BUNDLE_RESULT_APP_INFO, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAppInfoByAppName failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;

    }

    /**
     * get Information of the Application by spcifying Application package name.
     *
     * @param pkgName application pkgname that wants to get the information.
     * @return result AppInfo of the specified application.
     * Get the BUNDLE_RESULT_APP_INFO of this Bundle to
     * retrieve Bundle object store AppInfo.
     */
    public Bundle getAppInfoByPkgName(String pkgName) {
        Log.i(TAG, String.format("AppCtrl, getAppInfoByPkgName(%s)", pkgName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(pkgName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAppInfoByPkgName failed: pkgName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                Map<String, String> mapResult = mAppCtrlAidl.getAppInfoByPkgName(pkgName);
                Bundle bundle = new Bundle();
                // Every entry becomes a String in the nested Bundle, under the service's own key.
                for (String key : mapResult.keySet()) {
                    bundle.putString(key, mapResult.get(key));
                }
                if (bundle.isEmpty()) {
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAppInfoByPkgName failed: App is not installed or cannot be parsed"));
                } else {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAppInfoByPkgName success");
                    result.putBundle(BUNDLE_RESULT_APP_INFO, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAppInfoByPkgName failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;

    }

    /**
     * set default application by specifying Action,categories,package name and activity name.
     *
     * @param action       action of the application that to be set as default application.
     * @param categories   categories string array of the application that to be set as default application.
     * @param packageName  package name of the application that to be set as default application.
     * @param activityName activity name of the application that to be set as default application.
     * @return result execution result status.
     */
    public Bundle setDefaultApp(String action, String[] categories, String packageName, String activityName) {
        // categories must be non-null, since it is used in this log call before any check. Calling
        // toString on an array logs its type and identity hash, not its entries.
        Log.i(TAG, String.format("AppCtrl, setDefaultApp(%s, %s, %s, %s)", action, categories.toString(), packageName, activityName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(action)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: action cannot be empty.");
        }
        // Only a non-empty categories array is required; its entries themselves are not checked.
        if (categories.length < 1) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: categories is Empty.");
        }
        if (TextUtils.isEmpty(packageName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: packageName cannot be empty.");
        }
        if (TextUtils.isEmpty(activityName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: activityName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // The service answers with a boolean, and true counts as success.
                boolean exeResult = mAppCtrlAidl.setDefaultApp(action, categories, packageName, activityName);
                if (exeResult) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, setDefaultApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, setDefaultApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * get activity information by specifying action,categories and package name.
     *
     * @param action      action of the application that will be executed.
     * @param categories  categories string array of the application that will be executed.
     * @param packageName package name of the application that will be exectued.
     * @return result activity information and the execution result.
     * Each activity information entry is stored as a String in this Bundle object.
     */
    public Bundle resolveActivity(String action, String[] categories, String packageName) {
        // As in setDefaultApp, categories is read in the log call before it is checked, so it must
        // be non-null.
        Log.i(TAG, String.format("AppCtrl, resolveActivityName(%s, %s)", categories.toString(), packageName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(action)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed: action cannot be empty.");
        }
        if (categories.length < 1) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed: categories is Empty.");
        }
        if (TextUtils.isEmpty(packageName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed: packageName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                Map<String, String> res = mAppCtrlAidl.resolveActivity(action, categories, packageName);
                // A null map is an error; an empty map is a success with no extra keys.
                if (res != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, resolveActivity success");
                    // Each entry is put straight into the result next to errorCode and errorMsg,
                    // so a key equal to either would replace it.
                    for (Map.Entry<String, String> entry : res.entrySet())
                        result.putString(entry.getKey(), entry.getValue());
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, resolveActivity failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * get service name list by specifying action and package name.
     *
     * @param action      action of the application that will be executed.
     * @param packageName package name of the application that will be exectued.
     * @return result service name list.
     * Get the BUNDLE_RESULT_SERVICEINFO_NAME_LIST of this Bundle object to retrieve ArrayList<String> object.
     */
    public Bundle queryIntentService(String action, String packageName) {
        Log.i(TAG, String.format("AppCtrl, queryIntentService(%s, %s)", action, packageName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(action)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, queryIntentService failed: action cannot be empty.");
        }
        if (TextUtils.isEmpty(packageName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, queryIntentService failed: packageName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // A null list is an error; any list, even an empty one, is a success under
                // BUNDLE_RESULT_SERVICEINFO_NAME_LIST.
                List<String> execResult = mAppCtrlAidl.queryIntentService(action, packageName);
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, queryIntentService success");
                    result.putStringArrayList(BUNDLE_RESULT_SERVICEINFO_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, queryIntentService failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, queryIntentService failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * clear the default package name list.
     *
     * @param packages installed package name list of the application that to be cleared the default package name.
     * @return result execution result status.
     */
    public Bundle clearDefaultApps(String[] packages) {
        // packages must be non-null, because it is logged and its length read before any other
        // check.
        Log.i(TAG, String.format("AppCtrl, clearDefaultApps(%s)", packages.toString()));
        if (packages.length < 1) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: packages is Empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // Every name is checked against this process's own installed-package list first;
                // the service is called only when every name is found there.
                List<String> list = getAllInstalledPkgNameList();
                String invalidNames = "";
                // Example: packages {a, b, c} with b and c not installed gives the message invalid
                // name: b, c. A missing name listed twice appears twice.
                for (String name : packages) {
                    if (!list.contains(name)) {
                        if (invalidNames.isEmpty()) {
                            invalidNames = name;
                        } else {
                            invalidNames = invalidNames.concat(", " + name);
                        }
                    }
                }

                if (invalidNames.isEmpty()) {
                    boolean exeResult = mAppCtrlAidl.clearDefaultAppsByPackages(packages);
                    if (exeResult) {
                        result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, clearDefaultApps success");
                    } else {
                        result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed");
                    }
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: invalid name: " + invalidNames);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, clearDefaultApps failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Collects the package name of every app returned by getInstalledApplications(0). Each branch
     * of the flag test adds the app, so the list keeps the order in which the PackageManager
     * returned them, whatever their flags.
     */
    private List<String> getAllInstalledPkgNameList() {
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        List<ApplicationInfo> installedApps = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                installedApps.add(app);
            } else {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    installedApps.add(app);
                } else {
                    installedApps.add(app);
                }
            }
        }
        List<String> installedAppList = new ArrayList<>();
        for (ApplicationInfo appInfo : installedApps) {
            try {
                // equals on a null packageName throws NullPointerException, which is caught below,
                // so such an entry is skipped; empty names are skipped too.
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
     * clear default application by specifying Action and categories.
     *
     * @param action      action of the application that to be cleared the default application.
     * @param categories  categories string array of the application that to be cleared the default application.
     * @return result execution result status.
     */
    public Bundle clearDefaultApps(String action, String[] categories) {
        // Same parameter rules as setDefaultApp without packageName or activityName: a non-empty
        // action and a non-null, non-empty categories array.
        Log.i(TAG, String.format("AppCtrl, clearDefaultApps(%s, %s)", action, categories.toString()));
        // check parameter is null or empty
        if (TextUtils.isEmpty(action)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: action cannot be empty.");
        }
        if (categories.length < 1) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: categories is Empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                // true from the service means success; false gives the plain failure message.
                boolean exeResult = mAppCtrlAidl.clearDefaultApps(action, categories);
                if (exeResult) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, clearDefaultApps success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, clearDefaultApps failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Answers from the local installed-package list; installApp uses it to find out whether
     * PKG_API_DMSERVICE is present.
     */
    private boolean checkPkgExist(String packageName) {
        boolean bResult = false;
        if (getAllInstalledPkgNameList().contains(packageName))
            bResult = true;
        return bResult;
    }

    /**
     * set application sensitive permission by turning on/off permission grant state.
     *
     * @param packageName the package name of the target application.
     * @param permissions the array of permission target to be setting.
     * @return result execution result status.
     */
    public Bundle grantAppPermission(String packageName, String[] permissions) {
        // Only packageName is validated; permissions goes to the service as it is, even when null
        // or empty. Success means the service returned true.
        Log.i(TAG, String.format("AppCtrl, grantAppPermission(%s)", packageName));
        // check parameter is null or empty
        if (TextUtils.isEmpty(packageName)) {
            return setBundleResult(RESULT_CODE_ERROR, "AppCtrl, grantAppPermission failed: packageName cannot be empty.");
        }

        Bundle result = null;
        tryToBindService();
        if (mAppCtrlAidl != null) {
            try {
                boolean exeResult = mAppCtrlAidl.grantAppPermission(packageName, permissions);
                if (exeResult) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, grantAppPermission executed");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, grantAppPermission failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, grantAppPermission failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;

    }
}
