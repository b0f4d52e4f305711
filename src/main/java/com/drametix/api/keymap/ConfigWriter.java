/*
 * Every call loads the whole of keys_config.txt as a DOM document, changes one part and writes the
 * whole document back. Both writers are synchronized on the instance, so one edit's load and save
 * never interleave with another's. A missing or unparsable file is replaced by a new document that
 * holds only the root element, so an edit always has a document to work on. Save errors are
 * logged, not thrown.
 */
package com.drametix.api.keymap;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Edits keys_config.txt in the folder KeymappingCtrl exports the device's key settings to (the
 * app's external cache folder), between the export and the import. The file is XML in
 * KeymappingCtrl's TAG_* names: under the root, one KeyRemapEnabled element and one Key element
 * per KeyName. Parameters are Param elements with Key and Value attributes.
 */
public class ConfigWriter {
    private static final String TAG = "SDK.ConfigWriter";
    private static final String FILENAME_KEYS_CONFIG = "keys_config.txt";

    /**
     * There is one instance per application context, and getInstance makes a new one when it is
     * called with a different application context.
     */
    private static ConfigWriter instance;
    private final Context context;

    private ConfigWriter(Context context) {
        this.context = context;
    }

    public static synchronized ConfigWriter getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The comparison is by identity with the application context, so all activities of one app
        // share one instance.
        if (instance == null || instance.context != app) {
            instance = new ConfigWriter(app);
        }
        return instance;
    }

    /** Sets the single KeyRemapEnabled element. */
    public synchronized void writeProgramKeyEnabledToXml(boolean enabled) {
        Document doc = load();
        Element root = doc.getDocumentElement();
        Element flag = child(root, KeymappingCtrl.TAG_ENABLED);
        // When the flag is absent, it is put first under the root, before any Key element. When
        // present, its text is replaced in place.
        if (flag == null) {
            flag = doc.createElement(KeymappingCtrl.TAG_ENABLED);
            root.insertBefore(flag, root.getFirstChild());
        }
        // Written as "true" or "false".
        flag.setTextContent(String.valueOf(enabled));
        save(doc);
    }

    /** Writes the entity's Key element, in place of the Key with the same KeyName. */
    public synchronized void writeProgramKeyEntityToXml(ProgramKeyEntity entity) {
        Document doc = load();
        Element root = doc.getDocumentElement();
        // The new Key is built whole with children in this order: KeyName, KeyCode, WakeUp, then
        // the down and up broadcasts and the start-activity parameters. Each of the last three is
        // left out when it is null or empty.
        Element key = doc.createElement(KeymappingCtrl.TAG_KEY);
        text(key, KeymappingCtrl.TAG_KEY_NAME, entity.getKeyName());
        text(key, KeymappingCtrl.TAG_KEY_CODE, entity.getKeyCode());
        text(key, KeymappingCtrl.TAG_WAKEUP, String.valueOf(entity.getWakeUp()));
        BroadcastKeyDownEntity down = entity.getKeyDownEntity();
        if (down != null) {
            broadcast(key, KeymappingCtrl.TAG_BROADCAST_KEY_DOWN, down.getActionName(), down.getDownParams());
        }
        BroadcastKeyUpEntity up = entity.getKeyUpEntity();
        if (up != null) {
            broadcast(key, KeymappingCtrl.TAG_BROADCAST_KEY_UP, up.getActionName(), up.getUpParams());
        }
        if (!entity.getStartActivityParamEntities().isEmpty()) {
            params(key, KeymappingCtrl.TAG_START_ACTIVITY_PARAMS, entity.getStartActivityParamEntities());
        }

        Element old = null;
        // Only Key elements directly under the root are searched, and the loop stops at the first
        // whose trimmed KeyName text equals the entity's name, so later duplicates stay. A null
        // key name never matches, so that entity is always appended.
        for (Node n = root.getFirstChild(); n != null && old == null; n = n.getNextSibling()) {
            if (n instanceof Element && KeymappingCtrl.TAG_KEY.equals(n.getNodeName())) {
                Element name = child((Element) n, KeymappingCtrl.TAG_KEY_NAME);
                if (name != null && name.getTextContent().trim().equals(entity.getKeyName())) {
                    old = (Element) n;
                }
            }
        }
        if (old != null) {
            // Replacing in place keeps the key's position among its siblings, while a new key goes
            // last.
            root.replaceChild(key, old);
        } else {
            root.appendChild(key);
        }
        save(doc);
    }

    private File configFile() {
        return new File(context.getExternalCacheDir(), FILENAME_KEYS_CONFIG);
    }

    /** The exported file, or a new document when there is none or it cannot be read. */
    private Document load() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File file = configFile();
            // An empty file is treated like a missing one and is not parsed.
            if (file.isFile() && file.length() > 0) {
                try {
                    return factory.newDocumentBuilder().parse(file);
                } catch (Exception e) {
                    // Control falls through to a new document, which save then writes over the
                    // unreadable file.
                    Log.w(TAG, String.format("%s is not readable XML, writing a new one", file));
                }
            }
            Document doc = factory.newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(KeymappingCtrl.KEY_PROGRAMMABLE_KEYS_SET));
            return doc;
        } catch (Exception e) {
            // Only a parser or new document that cannot be created ends up here, because parse
            // errors are caught above.
            throw new IllegalStateException(e);
        }
    }

    private void save(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // INDENT adds line breaks and indentation to the file, which is rewritten in full each
            // time.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(configFile()));
        } catch (Exception e) {
            Log.e(TAG, String.format("cannot write %s: %s", configFile(), e));
        }
    }

    /**
     * Looks only at direct children, so a matching element deeper down is not found. Returns null
     * when there is none.
     */
    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * A null value leaves the new element with no text.
     */
    private static void text(Element parent, String tag, String value) {
        Element e = parent.getOwnerDocument().createElement(tag);
        e.setTextContent(value);
        parent.appendChild(e);
    }

    private static void broadcast(Element key, String tag, String action, Map<String, String> params) {
        Element e = key.getOwnerDocument().createElement(tag);
        text(e, KeymappingCtrl.TAG_ACTION, action);
        if (!params.isEmpty()) {
            params(e, KeymappingCtrl.TAG_ACTION_PARAMS, params);
        }
        key.appendChild(e);
    }

    /**
     * Each map entry becomes one TAG_PARAM element, with the entry's key and value in its two
     * attributes, added in the map's order inside a single element named by tag.
     */
    private static void params(Element parent, String tag, Map<String, String> params) {
        Element e = parent.getOwnerDocument().createElement(tag);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Element param = parent.getOwnerDocument().createElement(KeymappingCtrl.TAG_PARAM);
            param.setAttribute(KeymappingCtrl.KEY_PROGRAMMABLE_PARAMS_KEY, entry.getKey());
            param.setAttribute(KeymappingCtrl.TAG_VALUE, entry.getValue());
            e.appendChild(param);
        }
        parent.appendChild(e);
    }
}
