/*
 * Tests ElauncherCtrl. It sets ELauncherApp as the preferred HOME activity and writes plain-text
 * config files into the public Downloads directory. The tests read those files back through
 * downloads() and read(), and check started activities and package-manager state through
 * Robolectric shadows. The last test installs ELauncherApp with 10399; for that install the
 * control writes differently named files and refuses the PIN code.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.drametix.stubs.ELauncherApp;
import com.drametix.stubs.StubDevice;
import com.drametix.testing.SdkTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ElauncherCtrlTest extends SdkTestBase {

    private static File downloads(String name) {
        // The public Downloads directory resolves under the external storage of the test
        // environment, so files written there are read back directly.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(downloads(name).toPath()), StandardCharsets.UTF_8);
    }

    private static void assertSuccess(Bundle result) {
        assertEquals(result.getString(ElauncherCtrl.BUNDLE_ERROR_MSG), ElauncherCtrl.RESULT_CODE_SUCCESS,
                result.getInt(ElauncherCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void setEnabledMakesELauncherTheHomeAndUndoesIt() throws Exception {
        ElauncherCtrl ctrl = new ElauncherCtrl(app);
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();

        assertSuccess(ctrl.setEnabled(true));
        // getPreferredActivities appends to both lists. activities is cleared before each later
        // query, but filters is not, so only filters.get(0) from this first query is checked.
        app.getPackageManager().getPreferredActivities(filters, activities, ELauncherApp.PKG);
        assertEquals(ELauncherApp.ACTIVITY_LAUNCHER, activities.get(0).getClassName());
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        // Enabling also starts a HOME intent.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertSuccess(ctrl.setEnabled(false));
        activities.clear();
        app.getPackageManager().getPreferredActivities(filters, activities, ELauncherApp.PKG);
        // Disabling removes the preferred HOME entry for the package.
        assertTrue(activities.isEmpty());

        // off twice and on again: ELauncher is the home again and can still start
        assertSuccess(ctrl.setEnabled(false));
        assertSuccess(ctrl.setEnabled(true));
        app.getPackageManager().getPreferredActivities(filters, activities, ELauncherApp.PKG);
        assertEquals(ELauncherApp.ACTIVITY_LAUNCHER, activities.get(0).getClassName());
        assertTrue(app.getPackageManager().getApplicationInfo(ELauncherApp.PKG, 0).enabled);
        assertFalse(app.getPackageManager().isPackageSuspended(ELauncherApp.PKG));
    }

    @Test
    public void disablingItEnablesTheSystemLauncherAgain() {
        PackageManager pm = app.getPackageManager();
        StubDevice.addPackage(app, "com.android.launcher3", 1);
        // The system launcher is disabled beforehand, so the assertion shows that disabling
        // ELauncher turns it back on.
        pm.setApplicationEnabledSetting("com.android.launcher3", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        assertSuccess(new ElauncherCtrl(app).setEnabled(false));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting("com.android.launcher3"));
    }

    @Test
    public void setKioskAppWritesTheKioskAppFile() throws Exception {
        assertSuccess(new ElauncherCtrl(app).setKioskApp("com.example.kiosk"));
        // The file holds exactly "packageName=" and the package, with no trailing line break.
        assertEquals("packageName=com.example.kiosk", read("KioskApp.txt"));
    }

    @Test
    public void emptyArgumentsAreRefused() {
        ElauncherCtrl ctrl = new ElauncherCtrl(app);
        assertEquals("ElauncherCtrl, setKioskApp() failed: pkg cannot be empty.", ctrl.setKioskApp("").getString(ElauncherCtrl.BUNDLE_ERROR_MSG));
        assertEquals(ElauncherCtrl.RESULT_CODE_ERROR, ctrl.setLauncherAppList("").getInt(ElauncherCtrl.BUNDLE_ERROR_CODE));
        assertEquals(ElauncherCtrl.RESULT_CODE_ERROR, ctrl.setWallpaper("").getInt(ElauncherCtrl.BUNDLE_ERROR_CODE));
        // A refusal writes no file.
        assertFalse(downloads("KioskApp.txt").exists());
    }

    @Test
    public void setLauncherAppListWritesOneAppALine() throws Exception {
        assertSuccess(new ElauncherCtrl(app).setLauncherAppList("com.example.a,com.example.b"));
        // The comma-separated list becomes one app per line joined with CRLF, with no trailing
        // line break.
        assertEquals("com.example.a\r\ncom.example.b", read("LauncherApp.txt"));
    }

    @Test
    public void setWallpaperCopiesTheImageAndReloadsTheLauncher() throws Exception {
        File source = new File(app.getCacheDir(), "wall.png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The bytes are compared verbatim after the copy, so setWallpaper must copy them
        // unchanged.
        Files.write(source.toPath(), image);

        assertSuccess(new ElauncherCtrl(app).setWallpaper(source.getPath()));

        assertArrayEquals(image, Files.readAllBytes(downloads("Wallpaper.png").toPath()));
        Intent started = shadowOf(app).getNextStartedActivity();
        // After copying, the control starts ACTIVITY_RELOAD_CONFIG to make the launcher load the
        // new image.
        assertEquals(ELauncherApp.ACTIVITY_RELOAD_CONFIG, started.getComponent().getClassName());
    }

    @Test
    public void setPINCodeWritesThePinCodeFile() throws Exception {
        assertSuccess(new ElauncherCtrl(app).setPINCode("4711"));
        assertEquals("4711", read("PinCode.txt"));
    }

    @Test
    public void setModeCommentsAndUncommentsTheKioskApp() throws Exception {
        ElauncherCtrl ctrl = new ElauncherCtrl(app);
        ctrl.setKioskApp("com.example.kiosk");

        assertSuccess(ctrl.setMode(0));
        // Mode 0 keeps the kiosk line but prefixes it with "//"; mode 1 strips the prefix again.
        assertEquals("//packageName=com.example.kiosk", read("KioskApp.txt"));
        assertSuccess(ctrl.setMode(1));
        assertEquals("packageName=com.example.kiosk", read("KioskApp.txt"));
    }

    @Test
    public void setModeRefusesOtherModesAndKioskModeWithoutTheFile() {
        ElauncherCtrl ctrl = new ElauncherCtrl(app);
        Bundle two = ctrl.setMode(2);
        assertEquals(ElauncherCtrl.RESULT_CODE_ERROR, two.getInt(ElauncherCtrl.BUNDLE_ERROR_CODE));
        assertEquals("ElauncherCtrl, setMode failed: mode is out of range (0 or 1).", two.getString(ElauncherCtrl.BUNDLE_ERROR_MSG));
        // Mode 1 is refused while KioskApp.txt does not exist, but mode 0 succeeds without it.
        assertEquals(ElauncherCtrl.RESULT_CODE_ERROR, ctrl.setMode(1).getInt(ElauncherCtrl.BUNDLE_ERROR_CODE));
        assertSuccess(ctrl.setMode(0));
    }

    @Test
    public void anOlderELauncherUsesTheOldFilesAndHasNoPinCode() throws Exception {
        ELauncherApp.install(app, 10399);
        ElauncherCtrl ctrl = new ElauncherCtrl(app);

        assertSuccess(ctrl.setKioskApp("com.example.kiosk"));
        assertSuccess(ctrl.setLauncherAppList("com.example.a"));
        Bundle pin = ctrl.setPINCode("4711");

        // With this install, the kiosk line goes to ELauncher.ini and the app list to
        // 12Monitor.txt, in the same formats as before.
        assertEquals("packageName=com.example.kiosk", read("ELauncher.ini"));
        assertEquals("com.example.a", read("12Monitor.txt"));
        assertEquals(ElauncherCtrl.RESULT_CODE_ERROR, pin.getInt(ElauncherCtrl.BUNDLE_ERROR_CODE));
        // Neither of the newer files is written, and the refused PIN leaves no file.
        assertFalse(downloads("KioskApp.txt").exists() || downloads("PinCode.txt").exists());
    }
}
