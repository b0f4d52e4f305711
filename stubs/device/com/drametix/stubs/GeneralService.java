/*
 * Stand-in for the device's dmservice general-control service (action
 * com.drametix.dmservice.action.general). It changes the device state that each call names:
 * the locale, the current input method, and answers the serial and build numbers from the device's
 * Build values. runSysCmd runs the command in a shell on this machine.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.inputmethod.InputMethod;

import com.drametix.dmservice.IGeneralCtrlAidl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class GeneralService extends IGeneralCtrlAidl.Stub {
    public static final String ACTION = "com.drametix.dmservice.action.general";
    public static final String KEY_SERIAL_NUMBER = "SerialNumber";
    public static final String KEY_BUILD_NUMBER = "BuildNumber";

    private final Application app;

    public GeneralService(Application app) {
        this.app = app;
    }

    public static void install(Application app) {
        StubDevice.addPackage(app, StubDevice.PKG_DMSERVICE, 1);
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION,
                new ComponentName(StubDevice.PKG_DMSERVICE, StubDevice.PKG_DMSERVICE + ".GeneralService"),
                new GeneralService(app));
    }

    private static Bundle result(int code, String msg) {
        Bundle b = new Bundle();
        b.putInt("errorCode", code);
        b.putString("errorMsg", msg);
        return b;
    }

    /** Takes a country ("TW") or language ("en") code, or a tag ("zh-TW"), of a locale the device has. */
    @Override
    public Bundle setLanguage(String language) {
        Locale found = null;
        for (Locale locale : Locale.getAvailableLocales()) {
            if (language.contains("-") || language.contains("_")
                    ? locale.toLanguageTag().equalsIgnoreCase(language.replace('_', '-'))
                    : locale.getCountry().equalsIgnoreCase(language) && !locale.getLanguage().isEmpty()
                    || locale.getLanguage().equalsIgnoreCase(language) && locale.getCountry().isEmpty()) {
                found = locale;
                break;
            }
        }
        if (found == null) {
            return result(1, "Unknown language: " + language);
        }
        // Changes only this process's default locale and this app's resource configuration; a
        // language change on a device reaches every app.
        Locale.setDefault(found);
        Configuration config = app.getResources().getConfiguration();
        config.setLocale(found);
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        return result(0, "Language set to " + found.toLanguageTag());
    }

    @Override
    public Bundle setImeCurrentKeyboard(String data) {
        ComponentName component = data == null ? null : ComponentName.unflattenFromString(data);
        if (component == null) {
            return result(1, "Invalid input method: " + data);
        }
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(component.getPackageName()), 0);
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null && info.serviceInfo.name.equals(component.getClassName())) {
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                        component.flattenToShortString());
                return result(0, "Input method set to " + component.flattenToShortString());
            }
        }
        return result(1, "Input method not installed: " + data);
    }

    @Override
    public Bundle getDeviceSerialNumber() {
        Bundle b = result(0, "");
        b.putString(KEY_SERIAL_NUMBER, Build.getSerial());
        return b;
    }

    @Override
    public Bundle getDeviceBuildNumber() {
        Bundle b = result(0, "");
        b.putString(KEY_BUILD_NUMBER, Build.DISPLAY);
        return b;
    }

    @Override
    public String runSysCmd(String cmd) {
        return runShell(cmd);
    }

    /** Runs cmd with sh -c on this machine and returns what it printed, or null when it cannot start. */
    public static String runShell(String cmd) {
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
