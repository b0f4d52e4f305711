package com.android.settings.hijack;

import android.os.Bundle;

interface IProgrammableKeyAidl {
    Bundle importSettings(String folder);
    Bundle exportSettings(String folder);
    Bundle resetSettings();
    Bundle setKeymapping(String keyName, String keyCode, boolean wakeup, String downAction, in Bundle downParams, String upAction, in Bundle upParams, in Bundle startActivityParams);
    Bundle getKeymapping(String keyName);
    Bundle resetKeymapping(String keyName);
    Bundle enableKeymapping(boolean enable);
}
