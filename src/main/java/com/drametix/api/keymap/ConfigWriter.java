package com.drametix.api.keymap;

import android.content.Context;

// PLACEHOLDER: to be written
public class ConfigWriter {
    public static ConfigWriter getInstance(Context context) { return new ConfigWriter(); }
    public void writeProgramKeyEnabledToXml(boolean enabled) { }
    public void writeProgramKeyEntityToXml(ProgramKeyEntity entity) { }
}
