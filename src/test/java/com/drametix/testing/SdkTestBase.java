/*
 * Base class for the SDK's Robolectric tests: before each test it takes the application, puts the
 * listed SDK classes' static fields back to fixed values, sets Build.MODEL to "default" together
 * with the Machine flags, and only then installs StubDevice. Subclasses use the app field and may
 * call setModel again to test another model. The reset works by reflection over class names, so
 * the list and the field types it handles bound what it can reset.
 */
package com.drametix.testing;

import android.app.Application;
import android.os.Build;

import com.drametix.api.machine.Machine;
import com.drametix.stubs.StubDevice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Runs each test off the main thread (the main looper has its own thread, as on a device), with the
 * stand-in device installed and the SDK's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class SdkTestBase {
    /**
     * Loaded by name with Class.forName: a class left off the list keeps its static values from
     * earlier tests, and a name that no longer exists makes every test fail with
     * ClassNotFoundException.
     */
    private static final String[] SDK_CLASSES = {
            "com.drametix.api.general.GeneralCtrl", "com.drametix.api.app.AppManagementCtrl",
            "com.drametix.api.file.FileCtrl", "com.drametix.api.dmi.DmiCtrl",
            "com.drametix.api.keymap.KeymappingCtrl", "com.drametix.api.uapps.ElauncherCtrl",
            "com.drametix.api.uapps.SoftwareUpdateCtrl", "com.drametix.api.usu.USUCtrl"};

    protected Application app;

    @Before
    public void installDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetSdk();
        // "default" is a Java keyword and cannot be a field name, so every Machine flag ends up
        // false.
        setModel("default");
        StubDevice.install(app);
    }

    /** Sets Build.MODEL and the Machine flags that follow from it. */
    protected static void setModel(String model) throws Exception {
        ShadowBuild.setModel(model);
        // getFields gives only public fields, and setBoolean(null, ...) needs each one to be a
        // static, non-final boolean; any other public field makes it throw.
        for (Field field : Machine.class.getFields()) {
            // Build.MODEL is read after ShadowBuild has set it, so for model "X" only a field
            // named exactly X becomes true.
            field.setBoolean(null, field.getName().equals(Build.MODEL));
        }
    }

    /** Static fields keep their values between tests in one sandbox: put them back as loaded. */
    private static void resetSdk() throws Exception {
        for (String name : SDK_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Instance fields, final fields and Runnable fields keep their values.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType() == Runnable.class) {
                    continue;
                }
                // Needed for private fields.
                field.setAccessible(true);
                if (field.getType() == int.class) {
                    // Every int becomes -1, every boolean false and everything else null; a static
                    // primitive of another type, such as long, would reach set(null, null) and
                    // throw IllegalArgumentException.
                    field.setInt(null, -1);
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else {
                    field.set(null, null);
                }
            }
        }
    }
}
