package com.drametix.dmi;

import android.os.Bundle;

interface IDmilAidl {
    Bundle GetModuleStatus(String module);
    Bundle EnableModule(String module);
    Bundle DisableModule(String module);
}
