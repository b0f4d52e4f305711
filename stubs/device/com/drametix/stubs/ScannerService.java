/*
 * Stand-in for the device's Bluetooth scanner service and the scanner paired with it. It answers each
 * broadcast that USUCtrl sends with the action's "_reply" broadcast, carrying returnCode (0 or -1) and
 * returnMsg. A request must carry the service's passcode and the name of an installed package. It keeps
 * the paired scanner's identity and settings; export_settings writes the settings to the file it is
 * given, import_settings reads them from one.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ScannerService extends BroadcastReceiver {
    public static final String DEFAULT_PASSCODE = "20240601";
    private static final String BT = "drametix.scanservice.bluetooth.";
    private static final String[] ACTIONS = {BT + "get_pairing_barcode", BT + "get_target_scanner", BT + "unpair",
            BT + "get_sn", BT + "get_name", BT + "get_address", BT + "get_fw", BT + "get_battery", BT + "get_trig",
            BT + "set_trig", BT + "start_decode", BT + "stop_decode", BT + "get_ack", BT + "set_ack",
            BT + "get_auto_conn", BT + "set_auto_conn", BT + "get_config", BT + "set_config",
            BT + "get_bt_signal_checking_level", BT + "set_bt_signal_checking_level", BT + "get_data_terminator",
            BT + "set_data_terminator", "com.drametix.bluetooth.changeToSSI", "com.drametix.bluetooth.changeToRAW",
            "com.drametix.bluetooth.getFormat", BT + "set_indicator", BT + "export_settings",
            BT + "import_settings", BT + "upload_all_settings"};
    private static final String[] TERMINATORS = {"None", "CR", "LF", "CR+LF", "TAB"};
    private static final int MAX_SIGNAL_LEVEL = 3;

    private final Application app;
    private final String passcode = DEFAULT_PASSCODE;
    private final String hostAddress = "22:22:9A:41:0C:7E";
    // the paired scanner: identity
    private boolean paired = true;
    private final String serialNumber = "SB1A2300471";
    private final String address = "00:1B:2C:3D:4E:5F";
    private final String firmware = "BS80-1.0.7";
    /**
     * Fixed value, so get_battery always answers 87%, unlike a real scanner, whose level falls as
     * it is used.
     */
    private final int battery = 87;
    // its settings
    private boolean trig = true, ack = false, autoConn = true, decoding = false;
    private int signalLevel = 1, terminator = 1;
    private String format = "RAW";
    private final Map<String, Integer> symbologies = new TreeMap<>();

    private ScannerService(Application app) {
        this.app = app;
        for (String name : new String[]{"Codabar", "Code128", "Code39", "DataMatrix", "EAN13", "EAN8", "PDF417", "QRCode", "UPCA"}) {
            symbologies.put(name, 1);
        }
    }

    public static void install(Application app) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        app.registerReceiver(new ScannerService(app), filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle reply = new Bundle();
        String msg;
        try {
            msg = handle(intent);
            reply.putInt("returnCode", 0);
        } catch (IllegalArgumentException | IllegalStateException e) {
            msg = e.getMessage();
            reply.putInt("returnCode", -1);
        }
        reply.putString("returnMsg", msg);
        app.sendBroadcast(new Intent(intent.getAction() + "_reply").putExtras(reply));
    }

    /** Carries out one request and returns its returnMsg; throws with the message of a refusal. */
    private String handle(Intent in) {
        String pkg = in.getStringExtra("packageName");
        try {
            app.getPackageManager().getPackageInfo(pkg == null ? "" : pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unknown package: " + pkg);
        }
        if (!passcode.equals(in.getStringExtra("passcode"))) {
            throw new IllegalStateException("Wrong passcode");
        }
        String action = in.getAction();
        String name = action.substring(action.lastIndexOf('.') + 1);
        if (name.equals("get_pairing_barcode")) {
            return "PAIR" + hostAddress.replace(":", "");
        }
        if (name.equals("get_target_scanner")) {
            return paired ? name() + " " + address : "No target scanner";
        }
        if (!paired) {
            throw new IllegalStateException("No scanner connected");
        }
        switch (name) {
            case "unpair":
                paired = false;
                decoding = false;
                return "Unpaired " + name();
            case "get_sn":
                return serialNumber;
            case "get_name":
                return name();
            case "get_address":
                return address;
            case "get_fw":
                return firmware;
            case "get_battery":
                return battery + "%";
            case "get_trig":
                return String.valueOf(trig);
            case "set_trig":
                trig = in.getBooleanExtra("trig", trig);
                return "Trigger key " + (trig ? "enabled" : "disabled");
            case "start_decode":
            case "stop_decode":
                boolean start = name.startsWith("start");
                if (decoding == start) {
                    throw new IllegalStateException(start ? "Already decoding" : "Not decoding");
                }
                decoding = start;
                return start ? "Decoding started" : "Decoding stopped";
            case "get_ack":
                return String.valueOf(ack);
            case "set_ack":
                ack = in.getBooleanExtra("ack", ack);
                return "Data ACK " + (ack ? "enabled" : "disabled");
            case "get_auto_conn":
                return String.valueOf(autoConn);
            case "set_auto_conn":
                autoConn = in.getBooleanExtra("autoConn", autoConn);
                return "Auto connection " + (autoConn ? "enabled" : "disabled");
            case "get_config":
                return symbologies.toString();
            case "set_config":
                return setSymbology(in.getExtras());
            case "get_bt_signal_checking_level":
                return String.valueOf(signalLevel);
            case "set_bt_signal_checking_level":
                signalLevel = checkRange(in.getIntExtra("btSignalCheckingLevel", -1), MAX_SIGNAL_LEVEL, "Bluetooth signal checking level");
                return "Bluetooth signal checking level " + signalLevel;
            case "get_data_terminator":
                return String.valueOf(terminator);
            case "set_data_terminator":
                terminator = checkRange(in.getIntExtra("DataTerminator", -1), TERMINATORS.length - 1, "Data terminator");
                return "Data terminator " + TERMINATORS[terminator];
            case "changeToSSI":
            case "changeToRAW":
                format = name.substring(8);
                return "Data mode " + format;
            case "getFormat":
                return format;
            case "set_indicator":
                return indicate(in);
            case "export_settings":
                return exportSettings(in.getStringExtra("filepath"));
            case "import_settings":
                return importSettings(in.getStringExtra("filepath"));
            default: // upload_all_settings: reads every setting from the scanner
                return settings().toString();
        }
    }

    private String name() {
        return "BS80_" + address.substring(address.length() - 5).replace(":", "");
    }

    private static int checkRange(int value, int max, String what) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(what + " out of range: " + value);
        }
        return value;
    }

    /** The request carries one extra besides passcode and package name: symbology name = 0 (off) or 1 (on). */
    private String setSymbology(Bundle extras) {
        extras.remove("passcode");
        extras.remove("packageName");
        if (extras.size() != 1) {
            throw new IllegalArgumentException("One symbology expected");
        }
        String symbology = extras.keySet().iterator().next();
        if (!symbologies.containsKey(symbology)) {
            throw new IllegalArgumentException("Unknown symbology: " + symbology);
        }
        int value = checkRange(extras.getInt(symbology, -1), 1, symbology);
        symbologies.put(symbology, value);
        return symbology + (value == 1 ? " enabled" : " disabled");
    }

    private String indicate(Intent in) {
        int beep = in.getIntExtra("beepTime", -1);
        String led = in.getStringExtra("ledColor");
        if (beep < 0) {
            throw new IllegalArgumentException("Invalid beep time: " + beep);
        }
        // Only checks the beep time and colour and describes them in returnMsg; nothing beeps,
        // vibrates or lights, unlike a real scanner.
        try {
            Color.parseColor(led);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid LED color: " + led);
        }
        return (in.getBooleanExtra("withACK", true) ? "ACK" : "NACK") + ": beep " + beep + " ms, "
                + (in.getBooleanExtra("vibrate", false) ? "vibrate, " : "") + "LED " + led;
    }

    private Properties settings() {
        Properties p = new Properties();
        p.setProperty("trig", String.valueOf(trig));
        p.setProperty("ack", String.valueOf(ack));
        p.setProperty("autoConn", String.valueOf(autoConn));
        p.setProperty("btSignalCheckingLevel", String.valueOf(signalLevel));
        p.setProperty("DataTerminator", String.valueOf(terminator));
        p.setProperty("format", format);
        for (Map.Entry<String, Integer> e : symbologies.entrySet()) {
            p.setProperty("symbology." + e.getKey(), String.valueOf(e.getValue()));
        }
        return p;
    }

    private String exportSettings(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            settings().store(out, name());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot write " + path);
        }
        return "Settings exported to " + path;
    }

    /** Takes the file's settings only when every one is valid. */
    private String importSettings(String path) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + path);
        }
        String f = p.getProperty("format");
        if (!settings().keySet().equals(p.keySet()) || !"SSI".equals(f) && !"RAW".equals(f)) {
            throw new IllegalArgumentException("Invalid settings file " + path);
        }
        int level, term;
        Map<String, Integer> symbols = new TreeMap<>();
        try {
            level = checkRange(Integer.parseInt(p.getProperty("btSignalCheckingLevel")), MAX_SIGNAL_LEVEL, "Bluetooth signal checking level");
            term = checkRange(Integer.parseInt(p.getProperty("DataTerminator")), TERMINATORS.length - 1, "Data terminator");
            for (String key : symbologies.keySet()) {
                symbols.put(key, checkRange(Integer.parseInt(p.getProperty("symbology." + key)), 1, key));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid settings file " + path);
        }
        trig = Boolean.parseBoolean(p.getProperty("trig"));
        ack = Boolean.parseBoolean(p.getProperty("ack"));
        autoConn = Boolean.parseBoolean(p.getProperty("autoConn"));
        signalLevel = level;
        terminator = term;
        format = f;
        symbologies.putAll(symbols);
        return "Settings imported from " + path;
    }
}
