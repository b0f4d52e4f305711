/*
 * Exercises AppManagementCtrl against Robolectric's package manager and activity manager, and
 * checks the device state each call leaves behind rather than only its result Bundle. buildApk
 * runs before every test and writes a fresh APK with a launcher activity, a Viewer activity for
 * OPEN in the default category, and a Sync service, so later tests can install, resolve and prefer
 * those components. Tests that need the package present call installDemo, which installs through
 * AppCtrl directly, so the test's setup does not depend on AppManagementCtrl. Results are read
 * through assertSuccess and assertError, which compare the error code and, for errors, the exact
 * message.
 */
package com.drametix.api.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.drametix.lib.appctrl.AppCtrl;
import com.drametix.stubs.AppCtrlService;
import com.drametix.stubs.StubDevice;
import com.drametix.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppManagementCtrlTest extends SdkTestBase {
    /**
     * Package name written into every built demo APK; getAppPackageName and the install checks
     * must report exactly this.
     */
    private static final String DEMO = "com.example.demo";
    /**
     * Matches the uses-permission TestApk writes into every manifest, so the package can be
     * granted it.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * Must equal the action in the Viewer activity's intent filter in buildApk, or setDefaultApp
     * and the clear tests have nothing to prefer.
     */
    private static final String OPEN = "com.example.OPEN";
    /**
     * Categories sent along with OPEN; they match the Viewer filter's single DEFAULT category.
     */
    private static final String[] DEFAULT = {Intent.CATEGORY_DEFAULT};

    /**
     * Each test gets its own empty root, deleted afterwards; TestApk builds into a subfolder named
     * after the package.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PackageManager pm;
    /**
     * Path of the APK built for the current test; AppManagementCtrl takes paths as strings.
     */
    private String apk;

    /**
     * The components string becomes the children of the application element, so the activity and
     * service names here are relative to DEMO, for example .Viewer becomes
     * com.example.demo.Viewer.
     */
    @Before
    public void buildApk() throws Exception {
        pm = app.getPackageManager();
        apk = TestApk.build(tmp.getRoot(), DEMO, "Demo App",
                "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                        + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                        + "<activity android:name=\".Viewer\"><intent-filter><action android:name=\"com.example.OPEN\"/>"
                        + "<category android:name=\"android.intent.category.DEFAULT\"/></intent-filter></activity>"
                        + "<service android:name=\".Sync\"><intent-filter><action android:name=\"com.example.SYNC\"/></intent-filter></service>")
                .getPath();
    }

    private void installDemo() {
        // AppCtrl.InstallApp reports success as 0; any other value fails the test before the code
        // under test runs.
        assertEquals(0, new AppCtrl(app).InstallApp(apk, DEMO));
    }

    /**
     * The error message is the assertion text, so a failing call shows why it failed.
     */
    private static void assertSuccess(Bundle result) {
        assertEquals(result.getString(AppManagementCtrl.BUNDLE_ERROR_MSG), AppManagementCtrl.RESULT_CODE_SUCCESS, result.getInt(AppManagementCtrl.BUNDLE_ERROR_CODE));
    }

    /**
     * The message is compared exactly, so any change to AppManagementCtrl's wording breaks these
     * tests.
     */
    private static void assertError(String message, Bundle result) {
        assertEquals(AppManagementCtrl.RESULT_CODE_ERROR, result.getInt(AppManagementCtrl.BUNDLE_ERROR_CODE));
        assertEquals(message, result.getString(AppManagementCtrl.BUNDLE_ERROR_MSG));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    private boolean installed(String pkgName) {
        try {
            pm.getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only the component names are kept; the filter list is filled and dropped.
     */
    private List<ComponentName> preferred(String pkgName) {
        List<ComponentName> names = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<>(), names, pkgName);
        return names;
    }

    @Test
    public void getAppPackageNameReadsTheApk() {
        assertEquals(DEMO, new AppManagementCtrl(app).getAppPackageName(apk));
    }

    /** Each APK is read as itself, whatever was read before. */
    @Test
    public void aSecondApkIsReadAsItself() throws Exception {
        // An APK with no components, only the manifest.
        String other = TestApk.build(tmp.getRoot(), "com.example.other", "Other App", "").getPath();
        // Has the .apk suffix but is plain text, so getAppPackageName must look at the content and
        // return null instead of an earlier result.
        File text = tmp.newFile("notes.apk");
        Files.write(text.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        assertEquals(DEMO, ctrl.getAppPackageName(apk));
        assertEquals("com.example.other", ctrl.getAppPackageName(other));
        assertNull(ctrl.getAppPackageName(text.getPath()));
        // Installing both in turn checks that the package-name check uses the APK being installed,
        // not one read before.
        assertSuccess(ctrl.installApp(apk, DEMO));
        assertSuccess(ctrl.installApp(other, "com.example.other"));
        assertTrue(installed("com.example.other"));
    }

    @Test
    public void installAppStreamsTheApkToTheServiceAndGrantsThePermissions() throws Exception {
        // This overload also takes the permissions to grant once the package is installed.
        Bundle result = new AppManagementCtrl(app).installApp(apk, DEMO, new String[]{CAMERA});

        assertSuccess(result);
        // 1.3 is the versionName TestApk writes into the manifest.
        assertEquals("1.3", pm.getPackageInfo(DEMO, 0).versionName);
        // A source directory under AppCtrlService's folder shows the APK went to the service and
        // was stored there instead of being installed from the original path.
        assertTrue(pm.getApplicationInfo(DEMO, 0).sourceDir.startsWith(AppCtrlService.folder(app).getPath()));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(CAMERA, DEMO));
    }

    /** The descriptors of this process open on a pipe (RealPipeShadow's FIFOs). */
    private static long pipeEnds() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).getFileName().toString().startsWith("pipe-");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void installAppLeavesNoEndOfItsPipeOpen() throws Exception {
        // Baseline taken first, so pipes held by the runner or earlier tests are not blamed on
        // this call.
        long before = pipeEnds();
        assertSuccess(new AppManagementCtrl(app).installApp(apk, DEMO));
        // Polls up to 50 times at 100 ms, about 5 seconds, because a pipe end may close on another
        // thread after installApp returns; the loop stops as soon as the count is back to the
        // baseline.
        for (int i = 0; i < 50 && pipeEnds() > before; i++) {
            Thread.sleep(100);
        }
        // At most the baseline rather than equal, since other pipes may close meanwhile.
        assertTrue("a pipe end is left open", pipeEnds() <= before);
    }

    @Test
    public void installAppHasTheServiceReadAPathThatOnlyTheServicesSee() throws Exception {
        // the system services see the primary external storage under /data/media/0; this app does not
        File copy = new File(Environment.getExternalStorageDirectory(), "demo.apk");
        // The copy is placed in Robolectric's external storage directory, the place the app itself
        // sees.
        Files.copy(new File(apk).toPath(), copy.toPath());
        // Lets the app read external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The APK is named by its /data/media/0 path, which this process cannot open directly.
        assertSuccess(new AppManagementCtrl(app).installApp("/data/media/0/demo.apk", DEMO));
        // The installed source directory is the app-visible copy, so the given path led to that
        // file.
        assertEquals(copy.getPath(), pm.getApplicationInfo(DEMO, 0).sourceDir);
    }

    @Test
    public void installAppUsesTheInstallerLibraryWithoutTheService() throws Exception {
        // With the service package gone, installApp must take the other route.
        shadowOf(pm).removePackage(AppCtrlService.PKG);

        assertSuccess(new AppManagementCtrl(app).installApp(apk, DEMO));
        // The source directory is the APK path itself, so nothing was copied anywhere first.
        assertEquals(apk, pm.getApplicationInfo(DEMO, 0).sourceDir);
    }

    @Test
    public void installAppRefusesAnotherPackageNameAndAMissingFile() {
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        // A mismatch is reported with the package the APK really holds; a missing file and an
        // empty path each have their own message, and none of the three installs anything.
        assertError("Inconsistent package name: apk is " + DEMO, ctrl.installApp(apk, "com.example.other"));
        assertError("APK not found", ctrl.installApp(new File(tmp.getRoot(), "none.apk").getPath(), DEMO));
        assertError("Cannot be empty", ctrl.installApp("", DEMO));
        assertFalse(installed(DEMO));
    }

    @Test
    public void removeAppUninstalls() {
        installDemo();
        assertSuccess(new AppManagementCtrl(app).removeApp(DEMO));
        assertFalse(installed(DEMO));
    }

    @Test
    public void deactivateStopsThePackageAndActivateTakesItOutOfTheStoppedState() throws Exception {
        installDemo();
        // One running process for DEMO is registered so deactivateApp has a process to stop and
        // the running list can be checked afterwards.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(DEMO, 4711, new String[]{DEMO});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        assertSuccess(ctrl.deactivateApp(DEMO));
        // Deactivation leaves FLAG_STOPPED set on the package.
        assertTrue((pm.getApplicationInfo(DEMO, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0);
        // The running list is empty afterwards, so deactivation also ended the registered process.
        assertTrue(ctrl.getRunningPkgNameList().getStringArrayList(AppManagementCtrl.BUNDLE_RESULT_PKG_NAME_LIST).isEmpty());
        // Stopping is not suspending: the package stays unsuspended.
        assertFalse(pm.isPackageSuspended(DEMO));
        // Activation clears FLAG_STOPPED again.
        assertSuccess(ctrl.activateApp(DEMO));
        assertEquals(0, pm.getApplicationInfo(DEMO, 0).flags & ApplicationInfo.FLAG_STOPPED);
        // An unknown package is refused; only the code is checked, not the message.
        assertEquals(AppManagementCtrl.RESULT_CODE_ERROR, ctrl.deactivateApp("com.example.none").getInt(AppManagementCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void disableAndEnableApp() {
        installDemo();
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        assertSuccess(ctrl.disableApp(DEMO));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(DEMO));
        assertSuccess(ctrl.enableApp(DEMO));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(DEMO));
        // An unknown package gives a fixed message naming enableApp.
        assertError("AppCtrl, enableApp failed", ctrl.enableApp("com.example.none"));
    }

    @Test
    public void clearAppDataEmptiesTheDataFolder() throws Exception {
        installDemo();
        // A file under files in the package's data directory, made after install.
        File data = new File(pm.getApplicationInfo(DEMO, 0).dataDir, "files/notes.txt");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "x".getBytes(StandardCharsets.UTF_8));

        assertSuccess(new AppManagementCtrl(app).clearAppData(DEMO));
        assertFalse(data.exists());
        // The files folder itself is gone too, so clearAppData removes what lies beneath the data
        // directory, not only the files in it.
        assertFalse(data.getParentFile().exists());
    }

    @Test
    public void theTenListsFollowThePackageManager() {
        installDemo();
        // A second package marked FLAG_SYSTEM before it is handed to the shadow package manager,
        // so it is recorded as a system app.
        PackageInfo system = StubDevice.addPackage(app, "com.example.system", 1);
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(pm).installPackage(system);
        // DEMO is disabled here so it shows in the disabled lists.
        pm.setApplicationEnabledSetting(DEMO, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // One running process for DEMO, so the running lists hold exactly that package.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(DEMO, 4711, new String[]{DEMO});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        String apps = AppManagementCtrl.BUNDLE_RESULT_APP_NAME_LIST;
        String pkgs = AppManagementCtrl.BUNDLE_RESULT_PKG_NAME_LIST;

        // The app-name lists report the application label from the manifest.
        assertEquals(Arrays.asList("Demo App"), ctrl.getRunningAppNameList().getStringArrayList(apps));
        assertEquals(Arrays.asList(DEMO), ctrl.getRunningPkgNameList().getStringArrayList(pkgs));
        assertTrue(ctrl.getInstallAppNameList().getStringArrayList(apps).contains("Demo App"));
        assertTrue(ctrl.getInstallPkgNameList().getStringArrayList(pkgs).contains(DEMO));
        // Installed-package lists leave out system apps.
        assertFalse(ctrl.getInstallPkgNameList().getStringArrayList(pkgs).contains("com.example.system"));
        // For this system package the app-name list reports its package name.
        assertEquals(Arrays.asList("com.example.system"), ctrl.getBuiltinSystemAppNameList().getStringArrayList(apps));
        assertEquals(Arrays.asList("com.example.system"), ctrl.getBuiltinSystemPkgNameList().getStringArrayList(pkgs));
        assertEquals(Arrays.asList("Demo App"), ctrl.getDisabledAppNameList().getStringArrayList(apps));
        assertEquals(Arrays.asList(DEMO), ctrl.getDisabledPkgNameList().getStringArrayList(pkgs));
        assertTrue(ctrl.getAllAppNameList().getStringArrayList(apps).containsAll(Arrays.asList("Demo App", "com.example.system")));
        // The all-packages list also holds the service package itself.
        assertTrue(ctrl.getAllPkgNameList().getStringArrayList(pkgs).containsAll(Arrays.asList(DEMO, "com.example.system", AppCtrlService.PKG)));
    }

    @Test
    public void osUpdateQueuesAZipForRecovery() throws Exception {
        // A zip with one entry; osUpdate accepts it as an update package.
        File zip = tmp.newFile("update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("payload.bin"));
            out.write(1);
        }
        AppManagementCtrl ctrl = new AppManagementCtrl(app);

        assertSuccess(ctrl.osUpdate(zip.getPath()));
        // The command file under the service folder holds exactly one line naming the package.
        assertEquals("--update_package=" + zip.getPath() + "\n",
                new String(Files.readAllBytes(new File(AppCtrlService.folder(app), "recovery/command").toPath()), StandardCharsets.UTF_8));
        String text = tmp.newFile("notes.txt").getPath();
        // A plain text file is refused, and the message includes its path.
        assertError("AppCtrl, osUpdate failed: not an update package: " + text, ctrl.osUpdate(text));
    }

    @Test
    public void runSysCmdRunsTheCommand() {
        // The shell computes 6*7, so output 42 shows the command ran through a shell rather than
        // being echoed back.
        Bundle result = new AppManagementCtrl(app).runSysCmd("echo $((6*7))");
        assertSuccess(result);
        assertEquals("42\n", result.getString(AppManagementCtrl.BUNDLE_RESULT_CMD));
    }

    @Test
    public void runSysCmdGoesToTheGeneralServiceOnTB85() throws Exception {
        // Under model TB85 the command goes to the general service; the arithmetic again proves a
        // shell ran it.
        setModel("TB85");
        Bundle result = new AppManagementCtrl(app).runSysCmd("echo TB$((80+5))");
        assertSuccess(result);
        assertEquals("TB85\n", result.getString(AppManagementCtrl.BUNDLE_RESULT_CMD));
    }

    @Test
    public void getAppInfoByAppNameAndByPkgName() {
        installDemo();
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        Bundle byName = ctrl.getAppInfoByAppName("Demo App");
        assertSuccess(byName);
        // The info Bundle uses AppCtrlService's key names.
        assertEquals(DEMO, byName.getBundle(AppManagementCtrl.BUNDLE_RESULT_APP_INFO).getString(AppCtrlService.KEY_PACKAGE_NAME));
        Bundle byPkg = ctrl.getAppInfoByPkgName(DEMO);
        assertEquals("Demo App", byPkg.getBundle(AppManagementCtrl.BUNDLE_RESULT_APP_INFO).getString(AppCtrlService.KEY_APP_NAME));
        assertEquals("1.3", byPkg.getBundle(AppManagementCtrl.BUNDLE_RESULT_APP_INFO).getString(AppCtrlService.KEY_VERSION_NAME));
        // An unknown package gives this fixed message.
        assertError("AppCtrl, getAppInfoByPkgName failed: App is not installed or cannot be parsed", ctrl.getAppInfoByPkgName("com.example.none"));
    }

    @Test
    public void setDefaultAppAddsAPreferredActivity() {
        installDemo();
        // Arguments are action, categories, package and the full activity class name.
        assertSuccess(new AppManagementCtrl(app).setDefaultApp(OPEN, DEFAULT, DEMO, DEMO + ".Viewer"));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> names = new ArrayList<>();
        pm.getPreferredActivities(filters, names, DEMO);
        assertEquals(Arrays.asList(new ComponentName(DEMO, DEMO + ".Viewer")), names);
        // The stored filter carries the OPEN action.
        assertTrue(filters.get(0).hasAction(OPEN));
    }

    @Test
    public void resolveActivityGivesTheActivity() {
        installDemo();
        Bundle result = new AppManagementCtrl(app).resolveActivity(Intent.ACTION_MAIN, new String[]{Intent.CATEGORY_LAUNCHER}, DEMO);
        assertSuccess(result);
        // This result key is a plain string with no constant in AppManagementCtrl.
        assertEquals(DEMO + ".Main", result.getString("ResolveInfo_ActivityInfoName"));
    }

    @Test
    public void queryIntentServiceListsTheServices() {
        installDemo();
        Bundle result = new AppManagementCtrl(app).queryIntentService("com.example.SYNC", DEMO);
        // The manifest's .Sync comes back as the full class name.
        assertEquals(Arrays.asList(DEMO + ".Sync"), result.getStringArrayList(AppManagementCtrl.BUNDLE_RESULT_SERVICEINFO_NAME_LIST));
    }

    @Test
    public void clearDefaultAppsByPackagesNamesTheUnknownOnes() {
        installDemo();
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        assertSuccess(ctrl.setDefaultApp(OPEN, DEFAULT, DEMO, DEMO + ".Viewer"));

        // Unknown names are listed in the given order, comma-separated, and the call clears
        // nothing, not even the valid DEMO entry, as the next line shows.
        assertError("AppCtrl, clearDefaultApps failed: invalid name: p2, p3", ctrl.clearDefaultApps(new String[]{DEMO, "p2", "p3"}));
        assertEquals(1, preferred(DEMO).size());
        assertSuccess(ctrl.clearDefaultApps(new String[]{DEMO}));
        assertEquals(0, preferred(DEMO).size());
    }

    @Test
    public void clearDefaultAppsByActionKeepsOtherPreferences() {
        installDemo();
        AppManagementCtrl ctrl = new AppManagementCtrl(app);
        assertSuccess(ctrl.setDefaultApp(OPEN, DEFAULT, DEMO, DEMO + ".Viewer"));
        assertSuccess(ctrl.setDefaultApp(Intent.ACTION_MAIN, new String[]{Intent.CATEGORY_LAUNCHER}, DEMO, DEMO + ".Main"));

        // Clearing by action and categories removes only the OPEN preference; the MAIN one for
        // .Main stays.
        assertSuccess(ctrl.clearDefaultApps(OPEN, DEFAULT));
        assertEquals(Arrays.asList(new ComponentName(DEMO, DEMO + ".Main")), preferred(DEMO));
    }

    @Test
    public void grantAppPermissionGrantsToThePackage() {
        installDemo();
        assertSuccess(new AppManagementCtrl(app).grantAppPermission(DEMO, new String[]{CAMERA}));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(CAMERA, DEMO));
    }
}
