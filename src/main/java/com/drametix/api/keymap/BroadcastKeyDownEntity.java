/*
 * Holds the key-down broadcast's action and extras, which ConfigWriter writes out as Param
 * elements in the order the keys were first added.
 */
package com.drametix.api.keymap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The broadcast a programmed key sends on key down: its action and its extras, in the order given.
 */
public class BroadcastKeyDownEntity {
    private String actionName;
    /**
     * The LinkedHashMap keeps first-insertion order, and a replaced value keeps its place.
     * getDownParams returns this same map, not a copy.
     */
    private final Map<String, String> downParams = new LinkedHashMap<>();

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /** A later value for the same key replaces the earlier one. */
    public void addDownParams(String key, String value) {
        downParams.put(key, value);
    }

    public Map<String, String> getDownParams() {
        return downParams;
    }
}
