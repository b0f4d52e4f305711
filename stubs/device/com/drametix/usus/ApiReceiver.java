/*
 * Stand-in for the software-update service's broadcast receiver com.drametix.usus.ApiReceiver, which
 * the SDK names in its explicit usus.API broadcasts; it hands each one to SoftwareUpdateService.
 */
package com.drametix.usus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drametix.stubs.SoftwareUpdateService;

public class ApiReceiver extends BroadcastReceiver {
    private final SoftwareUpdateService service;

    public ApiReceiver(SoftwareUpdateService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.onApiCall(intent);
    }
}
