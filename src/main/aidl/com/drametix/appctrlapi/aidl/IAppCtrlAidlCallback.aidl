package com.drametix.appctrlapi.aidl;

interface IAppCtrlAidlCallback {
    void installAppCallback(String packageName, int result);
}
