/*
 * Turns the scanner service's reply broadcasts into Observable notifications. The constructor
 * registers one receiver for every reply action, and each delivery passes the Intent to every
 * observer. Nothing here matches a reply to the command that sent it, so observers receive every
 * reply and must pick out their own by action. Each instance holds its own registration, so with
 * two instances each reply reaches the observers of both.
 */
package com.drametix.api.usu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Observable;

/**
 * Listens for the scanner service's reply broadcasts and hands each reply (its action and extras) to the
 * observers (USUCtrl), which ends the wait of the command that asked for it.
 */
public class USUCtrlObervable extends Observable {
    // the *_reply actions that USUCtrl names
    private static final String[] REPLY_ACTIONS = {
            "drametix.scanservice.bluetooth.get_pairing_barcode_reply",
            "drametix.scanservice.bluetooth.get_target_scanner_reply",
            "drametix.scanservice.bluetooth.unpair_reply",
            "drametix.scanservice.bluetooth.get_sn_reply",
            "drametix.scanservice.bluetooth.get_name_reply",
            "drametix.scanservice.bluetooth.get_address_reply",
            "drametix.scanservice.bluetooth.get_fw_reply",
            "drametix.scanservice.bluetooth.get_battery_reply",
            "drametix.scanservice.bluetooth.get_trig_reply",
            "drametix.scanservice.bluetooth.set_trig_reply",
            "drametix.scanservice.bluetooth.start_decode_reply",
            "drametix.scanservice.bluetooth.stop_decode_reply",
            "drametix.scanservice.bluetooth.get_ack_reply",
            "drametix.scanservice.bluetooth.set_ack_reply",
            "drametix.scanservice.bluetooth.get_auto_conn_reply",
            "drametix.scanservice.bluetooth.set_auto_conn_reply",
            "drametix.scanservice.bluetooth.get_config_reply",
            "drametix.scanservice.bluetooth.set_config_reply",
            "drametix.scanservice.bluetooth.get_bt_signal_checking_level_reply",
            "drametix.scanservice.bluetooth.set_bt_signal_checking_level_reply",
            "drametix.scanservice.bluetooth.get_data_terminator_reply",
            "drametix.scanservice.bluetooth.set_data_terminator_reply",
            "com.drametix.bluetooth.changeToSSI_reply",
            "com.drametix.bluetooth.changeToRAW_reply",
            "com.drametix.bluetooth.getFormat_reply",
            "drametix.scanservice.bluetooth.set_indicator_reply",
            "drametix.scanservice.bluetooth.export_settings_reply",
            "drametix.scanservice.bluetooth.import_settings_reply",
            "drametix.scanservice.bluetooth.upload_all_settings_reply"};

    public USUCtrlObervable(Context context) {
        IntentFilter filter = new IntentFilter();
        // An action left out of this list is never delivered, and observers never hear of it.
        for (String action : REPLY_ACTIONS) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // notifyObservers does nothing unless setChanged was called first, so it is set on
                // every reply, even one identical to the last.
                setChanged();
                // Observers run on the thread that delivers the broadcast, which is the main
                // thread for a receiver registered without a Handler.
                notifyObservers(intent);
            }
        };
        // the replies come from the scanner service, another app
        Context appContext = context.getApplicationContext();
        // Android 13 and later require a receiver registered at run time to declare whether it is
        // exported, and it must be exported for another app's replies to arrive. Earlier versions
        // take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }
}
