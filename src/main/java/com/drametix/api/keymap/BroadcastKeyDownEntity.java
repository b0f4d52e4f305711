package com.drametix.api.keymap;

// PLACEHOLDER: to be written
public class BroadcastKeyDownEntity {
    public void setActionName(String actionName) { }
    public void addDownParams(String key, String value) { }
}
