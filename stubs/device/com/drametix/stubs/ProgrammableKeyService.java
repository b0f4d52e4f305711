/*
 * Stand-in for the device's programmable-key service: com.drametix.api.IProgrammableKeyAidl at
 * com.drametix.programmablekey/.ProgrammableKeyService (action com.drametix.programmablekey.action.bind),
 * and the settings app's copies of it on HT730 (com.android.settings.IProgrammableKeyAidl, bound by
 * package and action) and WD200 (com.android.settings.hijack.IProgrammableKeyAidl, bound by component).
 * It keeps each key's mapping, the device's default key codes and the remapping flag, and exports
 * them to keys_config.txt and default_keycodes.txt in the folder given and imports them back.
 * Not installed by StubDevice: a test installs it when it wants this path.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.drametix.api.keymap.KeymappingCtrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ProgrammableKeyService {
    public static final String PKG = "com.drametix.programmablekey";
    public static final String ACTION = "com.drametix.programmablekey.action.bind";
    public static final String PKG_SETTINGS = "com.android.settings";
    public static final String CLS_WD200 = "com.android.settings.hijack.service.IProgrammableKeyService";

    private final Map<String, Bundle> mappings = new LinkedHashMap<>();
    private Map<String, String> defaults;
    private boolean enabled;

    public ProgrammableKeyService() {
        resetSettings();
    }

    /** Installs the com.drametix.programmablekey package and its service. */
    public static ProgrammableKeyService install(Application app) {
        ProgrammableKeyService service = new ProgrammableKeyService();
        StubDevice.addPackage(app, PKG, 1);
        ComponentName component = new ComponentName(PKG, PKG + ".ProgrammableKeyService");
        StubDevice.bind(app, new Intent(ACTION).setComponent(component), component, service.binder());
        return service;
    }

    /** Installs the settings app's service as HT730 and WD200 have it. */
    public static ProgrammableKeyService installSettings(Application app) {
        ProgrammableKeyService service = new ProgrammableKeyService();
        ComponentName component = new ComponentName(PKG_SETTINGS, CLS_WD200);
        StubDevice.bind(app, PKG_SETTINGS, ACTION, component, service.settingsBinder());
        StubDevice.bind(app, new Intent().setComponent(component), component, service.wd200Binder());
        return service;
    }

    private static Bundle result(int code, String msg) {
        Bundle b = new Bundle();
        b.putInt(KeymappingCtrl.BUNDLE_ERROR_CODE, code);
        b.putString(KeymappingCtrl.BUNDLE_ERROR_MSG, msg);
        return b;
    }

    public synchronized Bundle setKeymapping(String keyName, String keyCode, boolean wakeup, String downAction,
            Bundle downParams, String upAction, Bundle upParams, Bundle startActivityParams) {
        if (TextUtils.isEmpty(keyName) || TextUtils.isEmpty(keyCode)) {
            return result(KeymappingCtrl.RESULT_CODE_ERROR, "Key name and key code are required");
        }
        // Only stores the mapping and gives it back from getKeymapping and exportSettings; no key
        // press changes here, whereas on the device a mapping changes what the key does.
        mappings.put(keyName, mapping(keyName, keyCode, wakeup, downAction, downParams, upAction, upParams, startActivityParams));
        return result(KeymappingCtrl.RESULT_CODE_SUCCESS, String.format("%s mapped to %s", keyName, keyCode));
    }

    private static Bundle mapping(String keyName, String keyCode, boolean wakeup, String downAction,
            Bundle downParams, String upAction, Bundle upParams, Bundle startActivityParams) {
        Bundle m = new Bundle();
        m.putString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_NAME, keyName);
        m.putString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE, keyCode);
        m.putBoolean(KeymappingCtrl.KEY_PROGRAMMABLE_WAKEUP, wakeup);
        m.putString(KeymappingCtrl.KEY_PROGRAMMABLE_BROADCAST_DOWN, downAction);
        m.putBundle(KeymappingCtrl.KEY_PROGRAMMABLE_DOWN_PARAMS, downParams);
        m.putString(KeymappingCtrl.KEY_PROGRAMMABLE_BROADCAST_UP, upAction);
        m.putBundle(KeymappingCtrl.KEY_PROGRAMMABLE_UP_PARAMS, upParams);
        m.putBundle(KeymappingCtrl.KEY_PROGRAMMABLE_START_ACTIVITY_PARAMS, startActivityParams);
        return m;
    }

    /** The key's mapping, or its default key code when it has none. */
    public synchronized Bundle getKeymapping(String keyName) {
        Bundle b = result(KeymappingCtrl.RESULT_CODE_SUCCESS, keyName);
        if (mappings.containsKey(keyName)) {
            b.putAll(mappings.get(keyName));
        } else if (defaults.containsKey(keyName)) {
            b.putString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_NAME, keyName);
            b.putString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE, defaults.get(keyName));
        } else {
            return result(KeymappingCtrl.RESULT_CODE_ERROR, "Unknown key: " + keyName);
        }
        return b;
    }

    /** Drops the key's mapping and answers what the key does now. */
    public synchronized Bundle resetKeymapping(String keyName) {
        if (mappings.remove(keyName) == null && !defaults.containsKey(keyName)) {
            return result(KeymappingCtrl.RESULT_CODE_ERROR, "Unknown key: " + keyName);
        }
        return getKeymapping(keyName);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized Bundle enableKeymapping(boolean enable) {
        // Only records the flag; nothing here turns remapping on or off for real key presses.
        enabled = enable;
        return result(KeymappingCtrl.RESULT_CODE_SUCCESS, "Key remapping " + (enable ? "enabled" : "disabled"));
    }

    public synchronized Bundle resetSettings() {
        mappings.clear();
        defaults = KeyremapService.defaultKeys();
        enabled = false;
        return result(KeymappingCtrl.RESULT_CODE_SUCCESS, "Key settings reset");
    }

    public synchronized Bundle exportSettings(String folder) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = add(doc, KeymappingCtrl.KEY_PROGRAMMABLE_KEYS_SET, null);
            add(root, KeymappingCtrl.TAG_ENABLED, String.valueOf(enabled));
            for (Bundle m : mappings.values()) {
                Element key = add(root, KeymappingCtrl.TAG_KEY, null);
                add(key, KeymappingCtrl.TAG_KEY_NAME, m.getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_NAME));
                add(key, KeymappingCtrl.TAG_KEY_CODE, m.getString(KeymappingCtrl.KEY_PROGRAMMABLE_KEY_CODE));
                add(key, KeymappingCtrl.TAG_WAKEUP, m.getBoolean(KeymappingCtrl.KEY_PROGRAMMABLE_WAKEUP) ? "1" : "0");
                addBroadcast(key, KeymappingCtrl.TAG_BROADCAST_KEY_DOWN, m.getString(KeymappingCtrl.KEY_PROGRAMMABLE_BROADCAST_DOWN),
                        m.getBundle(KeymappingCtrl.KEY_PROGRAMMABLE_DOWN_PARAMS));
                addBroadcast(key, KeymappingCtrl.TAG_BROADCAST_KEY_UP, m.getString(KeymappingCtrl.KEY_PROGRAMMABLE_BROADCAST_UP),
                        m.getBundle(KeymappingCtrl.KEY_PROGRAMMABLE_UP_PARAMS));
                addParams(key, KeymappingCtrl.TAG_START_ACTIVITY_PARAMS, m.getBundle(KeymappingCtrl.KEY_PROGRAMMABLE_START_ACTIVITY_PARAMS));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter xml = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(xml));
            KeyremapService.write(folder, KeyremapService.KEYS_CONFIG, xml.toString());
            KeyremapService.write(folder, KeyremapService.DEFAULT_KEYCODES, KeyremapService.keycodesText(defaults));
        } catch (Exception e) {
            return result(KeymappingCtrl.RESULT_CODE_ERROR, "Export failed: " + e.getMessage());
        }
        return result(KeymappingCtrl.RESULT_CODE_SUCCESS, "Exported to " + folder);
    }

    /** Replaces every mapping, the flag and the defaults with the folder's, or changes nothing. */
    public synchronized Bundle importSettings(String folder) {
        Map<String, Bundle> read = new LinkedHashMap<>();
        Map<String, String> readDefaults;
        boolean readEnabled = false;
        try {
            readDefaults = KeyremapService.parseKeycodes(KeyremapService.read(folder, KeyremapService.DEFAULT_KEYCODES));
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(folder, KeyremapService.KEYS_CONFIG)).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (KeymappingCtrl.TAG_ENABLED.equals(n.getNodeName())) {
                    readEnabled = Boolean.parseBoolean(n.getTextContent().trim());
                } else if (KeymappingCtrl.TAG_KEY.equals(n.getNodeName())) {
                    Element key = (Element) n;
                    Element down = child(key, KeymappingCtrl.TAG_BROADCAST_KEY_DOWN);
                    Element up = child(key, KeymappingCtrl.TAG_BROADCAST_KEY_UP);
                    String name = text(key, KeymappingCtrl.TAG_KEY_NAME);
                    read.put(name, mapping(name, text(key, KeymappingCtrl.TAG_KEY_CODE),
                            "1".equals(text(key, KeymappingCtrl.TAG_WAKEUP)),
                            text(down, KeymappingCtrl.TAG_ACTION), params(child(down, KeymappingCtrl.TAG_ACTION_PARAMS)),
                            text(up, KeymappingCtrl.TAG_ACTION), params(child(up, KeymappingCtrl.TAG_ACTION_PARAMS)),
                            params(child(key, KeymappingCtrl.TAG_START_ACTIVITY_PARAMS))));
                }
            }
        } catch (Exception e) {
            return result(KeymappingCtrl.RESULT_CODE_ERROR, "Import failed: " + e.getMessage());
        }
        mappings.clear();
        mappings.putAll(read);
        defaults = readDefaults;
        enabled = readEnabled;
        return result(KeymappingCtrl.RESULT_CODE_SUCCESS, "Imported from " + folder);
    }

    private static Element add(Node parent, String tag, String text) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElement(tag);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static void addBroadcast(Element key, String tag, String action, Bundle params) {
        if (action != null) {
            Element e = add(key, tag, null);
            add(e, KeymappingCtrl.TAG_ACTION, action);
            addParams(e, KeymappingCtrl.TAG_ACTION_PARAMS, params);
        }
    }

    private static void addParams(Element parent, String tag, Bundle params) {
        if (params != null && !params.isEmpty()) {
            Element e = add(parent, tag, null);
            for (String k : params.keySet()) {
                Element param = add(e, KeymappingCtrl.TAG_PARAM, null);
                param.setAttribute(KeymappingCtrl.KEY_PROGRAMMABLE_PARAMS_KEY, k);
                param.setAttribute(KeymappingCtrl.TAG_VALUE, params.getString(k));
            }
        }
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Bundle params(Element parent) {
        if (parent == null) {
            return null;
        }
        Bundle b = new Bundle();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (KeymappingCtrl.TAG_PARAM.equals(n.getNodeName())) {
                Element param = (Element) n;
                b.putString(param.getAttribute(KeymappingCtrl.KEY_PROGRAMMABLE_PARAMS_KEY), param.getAttribute(KeymappingCtrl.TAG_VALUE));
            }
        }
        return b;
    }

    private com.drametix.api.IProgrammableKeyAidl.Stub binder() {
        return new com.drametix.api.IProgrammableKeyAidl.Stub() {
            @Override public Bundle importSettings(String folder) { return ProgrammableKeyService.this.importSettings(folder); }
            @Override public Bundle exportSettings(String folder) { return ProgrammableKeyService.this.exportSettings(folder); }
            @Override public Bundle resetSettings() { return ProgrammableKeyService.this.resetSettings(); }
            @Override public Bundle setKeymapping(String n, String c, boolean w, String da, Bundle dp, String ua, Bundle up, Bundle sp) {
                return ProgrammableKeyService.this.setKeymapping(n, c, w, da, dp, ua, up, sp);
            }
            @Override public Bundle getKeymapping(String n) { return ProgrammableKeyService.this.getKeymapping(n); }
            @Override public Bundle resetKeymapping(String n) { return ProgrammableKeyService.this.resetKeymapping(n); }
            @Override public Bundle enableKeymapping(boolean e) { return ProgrammableKeyService.this.enableKeymapping(e); }
        };
    }

    private com.android.settings.IProgrammableKeyAidl.Stub settingsBinder() {
        return new com.android.settings.IProgrammableKeyAidl.Stub() {
            @Override public Bundle importSettings(String folder) { return ProgrammableKeyService.this.importSettings(folder); }
            @Override public Bundle exportSettings(String folder) { return ProgrammableKeyService.this.exportSettings(folder); }
            @Override public Bundle resetSettings() { return ProgrammableKeyService.this.resetSettings(); }
            @Override public Bundle setKeymapping(String n, String c, boolean w, String da, Bundle dp, String ua, Bundle up, Bundle sp) {
                return ProgrammableKeyService.this.setKeymapping(n, c, w, da, dp, ua, up, sp);
            }
            @Override public Bundle getKeymapping(String n) { return ProgrammableKeyService.this.getKeymapping(n); }
            @Override public Bundle resetKeymapping(String n) { return ProgrammableKeyService.this.resetKeymapping(n); }
            @Override public Bundle enableKeymapping(boolean e) { return ProgrammableKeyService.this.enableKeymapping(e); }
        };
    }

    private com.android.settings.hijack.IProgrammableKeyAidl.Stub wd200Binder() {
        return new com.android.settings.hijack.IProgrammableKeyAidl.Stub() {
            @Override public Bundle importSettings(String folder) { return ProgrammableKeyService.this.importSettings(folder); }
            @Override public Bundle exportSettings(String folder) { return ProgrammableKeyService.this.exportSettings(folder); }
            @Override public Bundle resetSettings() { return ProgrammableKeyService.this.resetSettings(); }
            @Override public Bundle setKeymapping(String n, String c, boolean w, String da, Bundle dp, String ua, Bundle up, Bundle sp) {
                return ProgrammableKeyService.this.setKeymapping(n, c, w, da, dp, ua, up, sp);
            }
            @Override public Bundle getKeymapping(String n) { return ProgrammableKeyService.this.getKeymapping(n); }
            @Override public Bundle resetKeymapping(String n) { return ProgrammableKeyService.this.resetKeymapping(n); }
            @Override public Bundle enableKeymapping(boolean e) { return ProgrammableKeyService.this.enableKeymapping(e); }
        };
    }
}
