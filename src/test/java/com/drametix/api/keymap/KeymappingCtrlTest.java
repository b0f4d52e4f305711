/*
 * Tests KeymappingCtrl along two paths. Without the programmable-key service it edits
 * keys_config.txt between an export and an import (the XML path); with ProgrammableKeyService
 * installed it calls that service. Most checks export into a folder under the app's files dir and
 * read keys_config.txt back with the whitespace between tags removed, so a one-line XML fragment
 * can be matched. Results are Bundles carrying BUNDLE_ERROR_CODE and BUNDLE_ERROR_MSG, and
 * refusals are matched on their exact message.
 */
package com.drametix.api.keymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.drametix.stubs.ProgrammableKeyService;
import com.drametix.testing.SdkTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KeymappingCtrlTest extends SdkTestBase {
    private static final String CAM = "com.example.cam";
    private static final String CAPTURE = "com.example.cam.Capture";

    /**
     * Builds one action parameter as a Bundle holding the key and value under the control's
     * parameter keys; addKeyMappings takes arrays of these.
     */
    private static Bundle param(String key, String value) {
        Bundle b = new Bundle();
        b.putString(KeymappingCtrl.KEY_PROGRAMMABLE_PARAMS_KEY, key);
        b.putString(KeymappingCtrl.KEY_PROGRAMMABLE_PARAMS_VALUE, value);
        return b;
    }

    private static void assertSuccess(Bundle result) {
        assertEquals(result.getString(KeymappingCtrl.BUNDLE_ERROR_MSG), KeymappingCtrl.RESULT_CODE_SUCCESS,
                result.getInt(KeymappingCtrl.BUNDLE_ERROR_CODE));
    }

    private static void assertError(String msg, Bundle result) {
        assertEquals(KeymappingCtrl.RESULT_CODE_ERROR, result.getInt(KeymappingCtrl.BUNDLE_ERROR_CODE));
        assertEquals(msg, result.getString(KeymappingCtrl.BUNDLE_ERROR_MSG));
    }

    /**
     * Only builds the path; exportKeyMappings is left to create the folder.
     */
    private String folder(String name) {
        return new File(app.getFilesDir(), name).getPath();
    }

    /** keys_config.txt as exportKeyMappings writes it into a new folder, whitespace left out. */
    private String exportedConfig(KeymappingCtrl ctrl, String name) throws Exception {
        assertSuccess(ctrl.exportKeyMappings(folder(name)));
        // Only whitespace between a closing '>' and an opening '<' is removed, so "<a>\n  <b>"
        // becomes "<a><b>" while text inside elements is kept.
        return new String(Files.readAllBytes(new File(folder(name), "keys_config.txt").toPath()),
                StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
    }

    private void installCameraApp() throws Exception {
        ComponentName capture = new ComponentName(CAM, CAPTURE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(capture);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter on the Capture activity is what lets the bare package CAM
        // resolve to that activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(capture, launcher);
    }

    // The XML path: dmservice keymap, with keys_config.txt edited between export and import.

    @Test
    public void enableKeyMappingWritesTheFlag() throws Exception {
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        // The flag starts out false. Each export goes to its own folder so the second read cannot
        // see the first file.
        assertTrue(exportedConfig(ctrl, "before").contains("<KeyRemapEnabled>false</KeyRemapEnabled>"));
        assertSuccess(ctrl.enableKeyMapping(true));
        assertTrue(exportedConfig(ctrl, "after").contains("<KeyRemapEnabled>true</KeyRemapEnabled>"));
    }

    @Test
    public void addKeyMappingsWritesTheKeyAndReplacesItsEarlierEntry() throws Exception {
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        // The first F1 entry with 132 should be replaced outright by the second call.
        assertSuccess(ctrl.addKeyMappings("F1", "132", false, null, null, null, null, null));
        // Wakeup true becomes <Wakeup>1</Wakeup>. The last parameter array is left out for a
        // numeric key code: the expected XML holds only the key-down broadcast and its "mode"
        // parameter.
        assertSuccess(ctrl.addKeyMappings("F1", "131", true, "com.example.SCAN", new Bundle[]{param("mode", "fast")},
                null, null, new Bundle[]{param("ignored", "for a key code")}));
        String config = exportedConfig(ctrl, "out");
        assertTrue(config, config.contains("<Key><KeyName>F1</KeyName><KeyCode>131</KeyCode><Wakeup>1</Wakeup>"
                + "<BroadcastKeyDown><Action>com.example.SCAN</Action><ActionParams><Param Key=\"mode\" Value=\"fast\"/>"
                + "</ActionParams></BroadcastKeyDown></Key>"));
        // Nothing of the replaced entry survives anywhere in the file.
        assertFalse(config, config.contains("132"));
    }

    @Test
    public void resetKeyMappingsDropsEveryKey() throws Exception {
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        assertSuccess(ctrl.addKeyMappings("F1", "131", false, null, null, null, null, null));
        assertSuccess(ctrl.resetKeyMappings());
        assertFalse(exportedConfig(ctrl, "out").contains("<Key>"));
    }

    @Test
    public void importKeyMappingsRestoresAnExport() throws Exception {
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        assertSuccess(ctrl.exportKeyMappings(folder("saved")));
        // Export also writes default_keycodes.txt beside the config, and import refuses a folder
        // without it (see refusals).
        assertTrue(new File(folder("saved"), "default_keycodes.txt").isFile());
        assertSuccess(ctrl.addKeyMappings("F1", "131", false, null, null, null, null, null));
        // Import brings back the state at export time, before F1 was added.
        assertSuccess(ctrl.importKeyMappings(folder("saved")));
        assertFalse(exportedConfig(ctrl, "out").contains("<Key>"));
    }

    @Test
    public void refusals() throws Exception {
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        // A parameter key with a leading space is refused.
        assertError("invalid Parameters", ctrl.addKeyMappings("F1", "131", false, "com.example.SCAN",
                new Bundle[]{param(" mode", "fast")}, null, null, null));
        // A target that is neither a number nor a resolvable app is refused as a key code.
        assertError("invalid Key Code", ctrl.addKeyMappings("F1", "com.example.none", false, null, null, null, null, null));
        // Without the service, getKeyMapping has nothing to ask and fails.
        assertError("AIDL is null", ctrl.getKeyMapping("F1"));

        File onlyConfig = new File(folder("half"));
        onlyConfig.mkdirs();
        Files.write(new File(onlyConfig, "keys_config.txt").toPath(), "<ProgrammableKeysSet/>".getBytes(StandardCharsets.UTF_8));
        // A folder holding keys_config.txt but no default_keycodes.txt gives this lower-case
        // message, which differs from the one for bad parameters.
        assertError("invalid parameters", ctrl.importKeyMappings(onlyConfig.getPath()));

        // The model is switched last, because every call after it is refused.
        setModel("TB85Plus");
        assertError("device not supported", ctrl.enableKeyMapping(true));
        assertError("device not supported", ctrl.exportKeyMappings(folder("out")));
    }

    /** A folder stands where the keymap service writes and reads keys_config.txt: each call that it fails is an error. */
    @Test
    public void keymapServiceFailuresAreErrors() throws Exception {
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        File clash = new File(folder("clash"));
        // Directories named like the two files make the service's writes and reads there fail.
        new File(clash, "keys_config.txt").mkdirs();
        new File(clash, "default_keycodes.txt").mkdirs();
        assertError("Export failed", ctrl.exportKeyMappings(clash.getPath()));
        assertError("Import failed", ctrl.importKeyMappings(clash.getPath()));
        // The same kind of clash in the external cache dir makes enabling fail. addKeyMappings
        // then reports "Export failed", so it exports there before editing.
        new File(app.getExternalCacheDir(), "keys_config.txt").mkdirs();
        assertError("Enable key remap failed", ctrl.enableKeyMapping(true));
        assertError("Export failed", ctrl.addKeyMappings("F1", "131", false, null, null, null, null, null));
    }

    // The service path: com.drametix.programmablekey is installed.

    @Test
    public void serviceKeepsEachKeyAndTheFlag() throws Exception {
        installCameraApp();
        // install hands back the service, whose state is then read directly and not through the
        // control.
        ProgrammableKeyService service = ProgrammableKeyService.install(app);
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);

        // Enabling on this path reaches the service's own flag.
        assertSuccess(ctrl.enableKeyMapping(true));
        assertTrue(service.isEnabled());

        assertSuccess(ctrl.addKeyMappings("F1", CAM, true, null, null, null, null, null));
        assertSuccess(ctrl.addKeyMappings("F2", CAM + "/" + CAPTURE, false, null, null, null, null,
                new Bundle[]{param("mode", "video")}));
        Bundle f1 = ctrl.getKeyMapping("F1");
        assertSuccess(f1);
        // A bare package and a package/class target are both kept as "class package" with one
        // space, here "com.example.cam.Capture com.example.cam".
        assertEquals(CAPTURE + " " + CAM, f1.getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
        assertTrue(f1.getBoolean(KeymappingCtrl.KEY_PROGRAMMABLE_WAKEUP));
        Bundle f2 = ctrl.getKeyMapping("F2");
        assertEquals(CAPTURE + " " + CAM, f2.getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
        // The last parameter array becomes the start-activity parameters and reads back as a
        // nested Bundle.
        assertEquals("video", f2.getBundle(KeymappingCtrl.KEY_PROGRAMMABLE_START_ACTIVITY_PARAMS).getString("mode"));

        // one key back to its default code, then all of them
        assertEquals("131", ctrl.resetKeyMapping("F1").getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
        // resetKeyMapping gave F1 back its default 131. Resetting all keys gives F2 its default
        // 132 and clears the service's flag.
        assertSuccess(ctrl.resetKeyMappings());
        assertEquals("132", ctrl.getKeyMapping("F2").getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
        assertFalse(service.isEnabled());
    }

    @Test
    public void serviceExportsAndImportsTheKeys() throws Exception {
        ProgrammableKeyService.install(app);
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        assertSuccess(ctrl.addKeyMappings("F1", "135", false, "com.example.DOWN", new Bundle[]{param("a", "1")},
                null, null, null));
        // The service path still exports the same keys_config.txt XML as the file path.
        String config = exportedConfig(ctrl, "saved");
        assertTrue(config, config.contains("<KeyName>F1</KeyName><KeyCode>135</KeyCode>"));

        assertSuccess(ctrl.resetKeyMappings());
        // Import after a full reset brings F1 back, key-down parameters included.
        assertSuccess(ctrl.importKeyMappings(folder("saved")));
        Bundle f1 = ctrl.getKeyMapping("F1");
        assertEquals("135", f1.getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
        assertEquals("1", f1.getBundle(KeymappingCtrl.KEY_PROGRAMMABLE_DOWN_PARAMS).getString("a"));
    }

    @Test
    public void serviceRefusesASpaceLedBroadcastParameter() throws Exception {
        ProgrammableKeyService service = ProgrammableKeyService.install(app);
        KeymappingCtrl ctrl = KeymappingCtrl.getInstance(app);
        // A leading space in a broadcast-up parameter value is refused with a message naming the
        // up parameters.
        assertError("invalid Broadcast Up Parameters", ctrl.addKeyMappings("F1", "135", false, null, null,
                "com.example.UP", new Bundle[]{param("a", " 1")}, null));
        // Reading F1 straight from the service still gives its default 131, so the refused call
        // wrote nothing.
        assertEquals("131", service.getKeymapping("F1").getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
    }
}
