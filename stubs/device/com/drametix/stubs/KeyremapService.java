/*
 * Stand-in for the device's dmservice keymap service (IKeyremapCtrlAidl, package
 * com.drametix.dmservice, action com.drametix.dmservice.action.keymap) and for the settings app's
 * answer to the same requests (com.android.settings, asked by KeyAPI with an ordered broadcast).
 * Both edit one thing, the device's key settings, held as the contents of keys_config.txt and
 * default_keycodes.txt: export writes them into the folder given, import takes them from it, and
 * reset restores the device's defaults (no key programmed, remapping off, each key on its own code).
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import com.drametix.api.keymap.KeyAPI;
import com.drametix.api.keymap.KeymappingCtrl;
import com.drametix.dmservice.IKeyremapCtrlAidl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyremapService extends IKeyremapCtrlAidl.Stub {
    public static final String ACTION = "com.drametix.dmservice.action.keymap";
    public static final String KEYS_CONFIG = "keys_config.txt";
    public static final String DEFAULT_KEYCODES = "default_keycodes.txt";
    /** The device's programmable keys. */
    private static final int[] KEYS = {KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4};

    /** Where the settings app exports to and imports from when the request names no folder. */
    private final String settingsFolder = new File(Environment.getExternalStorageDirectory(), "ProgrammableKeys").getPath();
    private String keysConfig;
    private String defaultKeycodes;

    public KeyremapService() {
        resetSettings();
    }

    public static void install(Application app) {
        final KeyremapService service = new KeyremapService();
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION,
                new ComponentName(StubDevice.PKG_DMSERVICE, StubDevice.PKG_DMSERVICE + ".KeyremapService"), service);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                service.answer(this, intent);
            }
        }, new IntentFilter(KeyAPI.ACTION_PROGRAMMABLE_KEYS), Context.RECEIVER_EXPORTED);
    }

    /** The device's default key codes: each programmable key by name, on its own key code. */
    public static Map<String, String> defaultKeys() {
        Map<String, String> keys = new LinkedHashMap<>();
        for (int code : KEYS) {
            keys.put("F" + (code - KeyEvent.KEYCODE_F1 + 1), String.valueOf(code));
        }
        return keys;
    }

    /** default_keycodes.txt: one "name=code" line a key. */
    public static String keycodesText(Map<String, String> keys) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> key : keys.entrySet()) {
            text.append(key.getKey()).append('=').append(key.getValue()).append('\n');
        }
        return text.toString();
    }

    public static Map<String, String> parseKeycodes(String text) {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                keys.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return keys;
    }

    static void write(String folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String folder, String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void exportSettings(String folder) {
        try {
            write(folder, KEYS_CONFIG, keysConfig);
            write(folder, DEFAULT_KEYCODES, defaultKeycodes);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot export to " + folder, e);
        }
    }

    /** Takes both files from the folder, or neither. */
    @Override
    public synchronized void importSettings(String folder) {
        try {
            String config = read(folder, KEYS_CONFIG);
            defaultKeycodes = read(folder, DEFAULT_KEYCODES);
            keysConfig = config;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot import from " + folder, e);
        }
    }

    @Override
    public synchronized void resetSettings() {
        keysConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + KeymappingCtrl.KEY_PROGRAMMABLE_KEYS_SET + ">\n"
                + "<" + KeymappingCtrl.TAG_ENABLED + ">false</" + KeymappingCtrl.TAG_ENABLED + ">\n"
                + "</" + KeymappingCtrl.KEY_PROGRAMMABLE_KEYS_SET + ">\n";
        defaultKeycodes = keycodesText(defaultKeys());
    }

    /** The settings app's side: does what the request's extras ask and puts the outcome in the broadcast's result. */
    private void answer(BroadcastReceiver receiver, Intent request) {
        Bundle result = new Bundle();
        try {
            if (request.getBooleanExtra(KeymappingCtrl.KEY_EXPORT_PROGRAMMABLE_KEYS, false)) {
                exportSettings(folder(request.getStringExtra(KeymappingCtrl.KEY_EXPORT_PROGRAMMABLE_KEYS_FILE_PATH)));
            } else if (request.getBooleanExtra(KeymappingCtrl.KEY_IMPORT_PROGRAMMABLE_KEYS, false)) {
                importSettings(folder(request.getStringExtra(KeymappingCtrl.KEY_IMPORT_PROGRAMMABLE_KEYS_FILE_PATH)));
            } else if (request.getBooleanExtra(KeymappingCtrl.KEY_RESET_PROGRAMMABLE_KEYS, false)) {
                resetSettings();
            } else {
                throw new IllegalArgumentException("No programmable keys request");
            }
            receiver.setResultCode(KeymappingCtrl.RESULT_CODE_SUCCESS);
            result.putString(KeymappingCtrl.INTENT_RESULT_MESSAGE, "Success");
        } catch (RuntimeException e) {
            receiver.setResultCode(KeymappingCtrl.RESULT_CODE_ERROR);
            result.putString(KeymappingCtrl.INTENT_RESULT_MESSAGE, e.getMessage());
        }
        receiver.setResultExtras(result);
    }

    /** Without a folder the settings app uses its own. */
    private String folder(String path) {
        return path != null ? path : settingsFolder;
    }
}
