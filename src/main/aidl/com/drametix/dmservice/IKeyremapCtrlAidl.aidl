package com.drametix.dmservice;

interface IKeyremapCtrlAidl {
    void exportSettings(String folder);
    void importSettings(String folder);
    void resetSettings();
}
