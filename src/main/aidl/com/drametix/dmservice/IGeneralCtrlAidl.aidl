package com.drametix.dmservice;

import android.os.Bundle;

interface IGeneralCtrlAidl {
    Bundle setLanguage(String language);
    Bundle setImeCurrentKeyboard(String data);
    Bundle getDeviceSerialNumber();
    Bundle getDeviceBuildNumber();
    String runSysCmd(String cmd);
}
