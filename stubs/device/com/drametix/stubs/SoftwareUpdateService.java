/*
 * Stand-in for the device's software-update service (package com.drametix.usus): its config
 * (ServerUrl, OperationMode, AppUpdatesPolicy, SelectedApps, NewAppsPolicy, Passcode) and the
 * functions its ApiReceiver takes by the explicit broadcast usus.API: "export" writes the config,
 * one Key=Value a line, encrypted with the SDK's Encryption, to the "path" extra; "import" decrypts
 * the file at "path" and keeps the values of the keys it knows; "reset" restores the defaults.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.drametix.api.util.Encryption;
import com.drametix.usus.ApiReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoftwareUpdateService {
    public static final String PKG = "com.drametix.usus";
    public static final String ACTION = "usus.API";
    private static final String TAG = "SoftwareUpdateService";
    private static final String[][] DEFAULTS = {
            {"ServerUrl", ""}, {"OperationMode", "0"}, {"AppUpdatesPolicy", "0"},
            {"SelectedApps", ""}, {"NewAppsPolicy", "0"}, {"Passcode", ""}};

    private final Map<String, String> config = new LinkedHashMap<>();

    public SoftwareUpdateService() {
        reset();
    }

    public static void install(Application app) {
        StubDevice.addPackage(app, PKG, 1);
        app.registerReceiver(new ApiReceiver(new SoftwareUpdateService()), new IntentFilter(ACTION),
                Context.RECEIVER_EXPORTED);
    }

    /** Runs the function that the broadcast names. */
    public void onApiCall(Intent intent) {
        String function = intent.getStringExtra("function");
        String path = intent.getStringExtra("path");
        try {
            if ("export".equals(function)) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
                // written aside and moved in, so one polling for the file never reads it half written
                File file = new File(path);
                File part = new File(path + ".part");
                file.getParentFile().mkdirs();
                Files.write(part.toPath(), Encryption.Encrypt(sb.toString().getBytes(StandardCharsets.UTF_8)));
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else if ("import".equals(function)) {
                String plain = new String(Encryption.Decrypt(Files.readAllBytes(new File(path).toPath())),
                        StandardCharsets.UTF_8);
                for (String line : plain.split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && config.containsKey(line.substring(0, eq))) {
                        config.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            } else if ("reset".equals(function)) {
                reset();
            }
        } catch (Exception e) {
            Log.e(TAG, "usus.API " + function + " failed", e);
        }
    }

    private void reset() {
        for (String[] entry : DEFAULTS) {
            config.put(entry[0], entry[1]);
        }
    }
}
