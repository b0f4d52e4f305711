package com.drametix.api.keymap;

// PLACEHOLDER: to be written
public class ProgramKeyEntity {
    public void setKeyName(String keyName) { }
    public void setKeyCode(String keyCode) { }
    public void setWakeUp(int wakeUp) { }
    public void setKeyDownEntity(BroadcastKeyDownEntity entity) { }
    public void setKeyUpEntity(BroadcastKeyUpEntity entity) { }
    public void addStartActivityParamEntities(String key, String value) { }
}
