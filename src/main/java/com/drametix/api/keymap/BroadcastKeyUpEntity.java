package com.drametix.api.keymap;

// PLACEHOLDER: to be written
public class BroadcastKeyUpEntity {
    public void setActionName(String actionName) { }
    public void addUpParams(String key, String value) { }
}
