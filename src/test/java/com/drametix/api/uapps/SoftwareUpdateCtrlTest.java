/*
 * Tests SoftwareUpdateCtrl, which keeps a key=value config of six fields and moves it in and out
 * as files encrypted with Encryption. export() writes the config into the external cache dir and
 * decrypts it, so each test compares plain text with DEFAULTS. updateConfig, importSettings and
 * resetSettings are all verified through such an export.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.util.Encryption;
import com.drametix.testing.SdkTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SoftwareUpdateCtrlTest extends SdkTestBase {
    /**
     * The six keys in their fixed order, each line ending in "\n", with empty strings and zeros as
     * the defaults.
     */
    private static final String DEFAULTS =
            "ServerUrl=\nOperationMode=0\nAppUpdatesPolicy=0\nSelectedApps=\nNewAppsPolicy=0\nPasscode=\n";

    private File file(String name) {
        return new File(app.getExternalCacheDir(), name);
    }

    private static void assertSuccess(Bundle result) {
        assertEquals(result.getString(SoftwareUpdateCtrl.BUNDLE_ERROR_MSG), SoftwareUpdateCtrl.RESULT_CODE_SUCCESS,
                result.getInt(SoftwareUpdateCtrl.BUNDLE_ERROR_CODE));
    }

    /** Exports the service's config and returns it decrypted. */
    private String export(SoftwareUpdateCtrl ctrl) throws Exception {
        File out = file("export.stxt");
        // Each export starts with no earlier file at the same path.
        out.delete();
        assertSuccess(ctrl.exportSettings(out.getPath()));
        return new String(Encryption.Decrypt(Files.readAllBytes(out.toPath())), StandardCharsets.UTF_8);
    }

    private File encrypted(String name, String config) throws Exception {
        File f = file(name);
        // Writes a config the way importSettings reads it: the UTF-8 bytes passed through
        // Encryption.Encrypt.
        Files.write(f.toPath(), Encryption.Encrypt(config.getBytes(StandardCharsets.UTF_8)));
        return f;
    }

    @Test
    public void updateConfigRewritesTheServiceConfig() throws Exception {
        SoftwareUpdateCtrl ctrl = new SoftwareUpdateCtrl(app);
        assertSuccess(ctrl.updateConfig("https://updates.example.com", 2, 1, "com.example.a;com.example.b", 1, "4711"));
        // The export lists the fields in the fixed DEFAULTS order.
        assertEquals("ServerUrl=https://updates.example.com\nOperationMode=2\nAppUpdatesPolicy=1\n"
                + "SelectedApps=com.example.a;com.example.b\nNewAppsPolicy=1\nPasscode=4711\n", export(ctrl));
        // a null passcode leaves the one set
        assertSuccess(ctrl.updateConfig("https://updates.example.com", 2, 1, "com.example.a", 1, null));
        // Only the passcode is kept; the other arguments still overwrite their fields.
        assertTrue(export(ctrl).endsWith("\nPasscode=4711\n"));
    }

    @Test
    public void updateConfigRefusesEmptyArgumentsAndValuesOutOfRange() {
        SoftwareUpdateCtrl ctrl = new SoftwareUpdateCtrl(app);
        Bundle empty = ctrl.updateConfig("", 0, 0, "com.example.a", 0, "");
        assertEquals(SoftwareUpdateCtrl.RESULT_CODE_ERROR, empty.getInt(SoftwareUpdateCtrl.BUNDLE_ERROR_CODE));
        assertEquals("SoftwareUpdateCtrl, updateConfig() failed: serverUrl cannot be empty.",
                empty.getString(SoftwareUpdateCtrl.BUNDLE_ERROR_MSG));
        // Operation mode 4 is refused, while 2 and 3 are accepted elsewhere in these tests.
        Bundle opmode = ctrl.updateConfig("https://updates.example.com", 4, 0, "com.example.a", 0, "");
        assertEquals(SoftwareUpdateCtrl.RESULT_CODE_ERROR, opmode.getInt(SoftwareUpdateCtrl.BUNDLE_ERROR_CODE));
        // No usus_config.stxt appears in the external cache dir after these refusals.
        assertFalse(file("usus_config.stxt").exists());
    }

    @Test
    public void exportSettingsWritesTheEncryptedConfig() throws Exception {
        assertEquals(DEFAULTS, export(new SoftwareUpdateCtrl(app)));
    }

    @Test
    public void importSettingsTakesTheFilesValues() throws Exception {
        SoftwareUpdateCtrl ctrl = new SoftwareUpdateCtrl(app);
        // The file holds only two keys and no trailing newline; the missing keys keep their
        // defaults.
        File in = encrypted("in.stxt", "OperationMode=3\nPasscode=0000");

        assertSuccess(ctrl.importSettings(in.getPath()));

        assertEquals(DEFAULTS.replace("OperationMode=0", "OperationMode=3").replace("Passcode=", "Passcode=0000"),
                export(ctrl));
        // A file that does not exist is refused.
        assertEquals(SoftwareUpdateCtrl.RESULT_CODE_ERROR,
                ctrl.importSettings(file("none.stxt").getPath()).getInt(SoftwareUpdateCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void resetSettingsRestoresTheDefaults() throws Exception {
        SoftwareUpdateCtrl ctrl = new SoftwareUpdateCtrl(app);
        // The import result is not checked; the reset alone must bring back DEFAULTS.
        ctrl.importSettings(encrypted("in.stxt", "ServerUrl=https://updates.example.com").getPath());

        assertSuccess(ctrl.resetSettings());

        assertEquals(DEFAULTS, export(ctrl));
    }
}
