/*
 * A plain holder read by ConfigWriter.writeProgramKeyEntityToXml. The key name selects which Key
 * element is replaced, and the broadcast entities and the parameter map are written only when they
 * are set and non-empty.
 */
package com.drametix.api.keymap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One programmed key as ConfigWriter writes it: the key's name, what it starts or sends (a key code,
 * or "activity package"), whether it wakes the device (1 or 0), the broadcasts on key down and up,
 * and the extras of the activity it starts.
 */
public class ProgramKeyEntity {
    private String keyName;
    private String keyCode;
    /**
     * Written out as its number, and 0 until set.
     */
    private int wakeUp;
    /**
     * Null means no key-down broadcast is written, and the same holds for keyUpEntity.
     */
    private BroadcastKeyDownEntity keyDownEntity;
    private BroadcastKeyUpEntity keyUpEntity;
    /**
     * Insertion-ordered. getStartActivityParamEntities returns this map itself, so changes made
     * through it show up in what ConfigWriter writes.
     */
    private final Map<String, String> startActivityParams = new LinkedHashMap<>();

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public void setWakeUp(int wakeUp) {
        this.wakeUp = wakeUp;
    }

    public int getWakeUp() {
        return wakeUp;
    }

    public void setKeyDownEntity(BroadcastKeyDownEntity entity) {
        keyDownEntity = entity;
    }

    public BroadcastKeyDownEntity getKeyDownEntity() {
        return keyDownEntity;
    }

    public void setKeyUpEntity(BroadcastKeyUpEntity entity) {
        keyUpEntity = entity;
    }

    public BroadcastKeyUpEntity getKeyUpEntity() {
        return keyUpEntity;
    }

    /** A later value for the same key replaces the earlier one. */
    public void addStartActivityParamEntities(String key, String value) {
        startActivityParams.put(key, value);
    }

    public Map<String, String> getStartActivityParamEntities() {
        return startActivityParams;
    }
}
