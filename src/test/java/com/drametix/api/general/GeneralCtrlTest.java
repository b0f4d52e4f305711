/*
 * Tests GeneralCtrl, whose calls all return a Bundle with BUNDLE_ERROR_CODE and, on failure,
 * BUNDLE_ERROR_MSG. It covers the locale change, picking the input method through the package
 * manager's services for InputMethod.SERVICE_INTERFACE, and reading serial and build numbers
 * through a bound service under GeneralService keys. It also checks that the control binds again
 * after its connection has been released. Each test builds its own GeneralCtrl on the app from
 * SdkTestBase.
 */
package com.drametix.api.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethod;

import com.drametix.stubs.GeneralService;
import com.drametix.testing.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Locale;

public class GeneralCtrlTest extends SdkTestBase {

    @Test
    public void setLanguageChangesTheDeviceLocale() {
        Bundle result = new GeneralCtrl(app).setLanguage("TW");
        // The error message is the assertion text, so a failing run shows why setLanguage refused.
        assertEquals(result.getString(GeneralCtrl.BUNDLE_ERROR_MSG), GeneralCtrl.RESULT_CODE_SUCCESS, result.getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
        assertEquals("TW", Locale.getDefault().getCountry());
        // The change must reach the JVM default locale and the app's resource configuration.
        assertEquals("TW", app.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    @Test
    public void setLanguageRefusesEmptyAndUnknown() {
        GeneralCtrl ctrl = new GeneralCtrl(app);
        Bundle empty = ctrl.setLanguage("");
        assertEquals(GeneralCtrl.RESULT_CODE_ERROR, empty.getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
        assertEquals("GeneralCtrl, setLanguage failed: language cannot be empty.", empty.getString(GeneralCtrl.BUNDLE_ERROR_MSG));
        // An unrecognised country code is refused too; only the error code is checked here.
        assertEquals(GeneralCtrl.RESULT_CODE_ERROR, ctrl.setLanguage("QQ").getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void setImeCurrentKeyboardResolvesABarePackage() {
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.example.ime";
        service.name = "com.example.ime.SoftKeyboard";
        ComponentName component = new ComponentName(service.packageName, service.name);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        // The service must be registered and must also carry a filter for
        // InputMethod.SERVICE_INTERFACE. Only then can the bare package "com.example.ime" be
        // resolved to its keyboard component.
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(InputMethod.SERVICE_INTERFACE));

        Bundle result = new GeneralCtrl(app).setImeCurrentKeyboard("com.example.ime");

        assertEquals(result.getString(GeneralCtrl.BUNDLE_ERROR_MSG), GeneralCtrl.RESULT_CODE_SUCCESS, result.getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
        // Settings holds the short flattened form: the package, then "/." and the class name
        // relative to that package.
        assertEquals("com.example.ime/.SoftKeyboard",
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        // A component with no registered input method behind it is refused.
        assertEquals(GeneralCtrl.RESULT_CODE_ERROR, new GeneralCtrl(app).setImeCurrentKeyboard("com.example.none/.Ime").getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void serialAndBuildNumbersComeFromTheDevice() {
        // The serial is set before the control reads it. The build number is compared against
        // whatever Build.DISPLAY holds.
        ShadowBuild.setSerial("SN-4711");
        GeneralCtrl ctrl = new GeneralCtrl(app);
        Bundle serial = ctrl.getDeviceSerialNumber();
        assertEquals(GeneralCtrl.RESULT_CODE_SUCCESS, serial.getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
        assertEquals("SN-4711", serial.getString(GeneralService.KEY_SERIAL_NUMBER));
        assertEquals(Build.DISPLAY, ctrl.getDeviceBuildNumber().getString(GeneralService.KEY_BUILD_NUMBER));
    }

    @Test
    public void bindsAgainAfterTheBindingWent() {
        GeneralCtrl ctrl = new GeneralCtrl(app);
        assertEquals(GeneralCtrl.RESULT_CODE_SUCCESS, ctrl.getDeviceSerialNumber().getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
        // the ticket is released; the unbind follows a moment later on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // idleFor moves the main looper 1500 ms ahead so the delayed unbind can run, and idle()
        // then drains any work that became due.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one connection has been released by now.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(GeneralCtrl.RESULT_CODE_SUCCESS, ctrl.getDeviceBuildNumber().getInt(GeneralCtrl.BUNDLE_ERROR_CODE));
        // The next call binds again instead of failing, leaving one bound connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
