/*
 * Runs the SDK's general and file controllers in a Robolectric application, after putting a serial
 * number into Build and calling StubDevice.install. The single test makes each call in turn and
 * prints one line per call. Nothing is asserted, so the test checks only that no call throws.
 */
package com.drametix.example;

import android.app.Application;
import android.os.Bundle;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.general.GeneralCtrl;
import com.drametix.stubs.StubDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/**
 * What an app does with the SDK, run on the stand-in device: each call is made off the main thread,
 * as the SDK requires, and each returned Bundle is printed.
 * Run it with: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleApp {

    @Test
    public void main() {
        Application app = RuntimeEnvironment.getApplication();
        // The stand-in device: a serial number in its Build values, and its services installed.
        ShadowBuild.setSerial("DX7Q40521");
        // Both steps come before any controller is built, so that every call below sees the serial
        // and the installed services.
        StubDevice.install(app);

        // This thread is not the app's main thread, so the SDK may bind and wait here.
        GeneralCtrl general = new GeneralCtrl(app);
        print("getDeviceSerialNumber", general.getDeviceSerialNumber());
        print("getDeviceBuildNumber", general.getDeviceBuildNumber());
        print("setLanguage(\"TW\")", general.setLanguage("TW"));
        // An empty argument is passed on purpose, and whatever keys the answer holds are printed
        // just as for "TW".
        print("setLanguage(\"\")", general.setLanguage(""));

        FileCtrl files = FileCtrl.getInstance(app);
        // The target is an example subfolder of the app's external cache folder, giving a path
        // like <cache>/example/hello.txt.
        String path = new File(app.getExternalCacheDir(), "example/hello.txt").getPath();
        print("createFile(" + path + ")", files.createFile(path));
    }

    /**
     * Prints a line like setLanguage("TW") -> key=value key=value, with one pair per key in the
     * Bundle and each value through its toString. An empty Bundle prints just the call and the
     * arrow.
     */
    private static void print(String call, Bundle result) {
        StringBuilder line = new StringBuilder(call).append(" ->");
        for (String key : result.keySet()) {
            line.append(' ').append(key).append('=').append(result.get(key));
        }
        System.out.println(line);
    }
}
