/*
 * Drives a scanner service through Android broadcasts and makes each request look synchronous to
 * the caller. A single shared instance sends every command as a broadcast whose extras carry the
 * stored passcode and package name. It then blocks on its one-thread executor until update, fed by
 * a USUCtrlObervable, sees the matching reply action or 15000 ms pass. createSendBundle, update
 * and IsReponseTimeOut share awaitedReply and the IsStartCheckTimeout flag: the first arms the
 * wait, the second ends it and the third polls it. The outcome goes to lastResultCode and
 * lastResultMessage, the reply's extras to responseBundle and replyQueue, and settings export and
 * import also stage files under /sdcard/Drametix/USU through FileCtrl.
 */
package com.drametix.api.usu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class USUCtrl implements Observer {
    /**
     * Set once by getInstance. It is volatile so that a thread which sees it non-null outside the
     * lock also sees a fully constructed object.
     */
    private static volatile USUCtrl Instance = null;
    /**
     * Wait limit in milliseconds for a reply, checked by IsReponseTimeOut. The check follows each
     * 100 ms sleep, so a timed-out call can last slightly more than 15000 ms.
     */
    final int TimeOutForReceiveBroadcastAfterSentCommand = 15000;
    /**
     * The context from the first getInstance call. It sends every broadcast and is handed to
     * FileCtrl for the settings file work.
     */
    Context context;
    /**
     * Copied into every request by createSendBundle. The passcode can be replaced through
     * changePasscode; packageName stays as given to the first getInstance call.
     */
    String packageName, passcode;


    /**
     * Has one worker thread, so requests run strictly one after another. A second caller's task
     * starts only after the first task has seen its reply or timed out.
     */
    ExecutorService executor;


    /**
     * Holds at most one bundle, the extras of the latest matching reply, because update clears it
     * before adding. Only update touches it, so after a timeout it may still hold the reply to an
     * earlier request.
     */
    public ConcurrentLinkedQueue<Bundle> replyQueue;

    //target broadcast receiver
    public final String API_GET_PAIRING_BARCODE_REPLY = "drametix.scanservice.bluetooth.get_pairing_barcode_reply";
    /**
     * Callers can use these reply actions to recognise the service's broadcasts themselves; update
     * does not read these fields and matches on awaitedReply instead.
     */
    public final String API_GET_TARGET_SCANNER_STATUS_REPLY = "drametix.scanservice.bluetooth.get_target_scanner_reply";
    public final String API_TARGET_SCANNER = "drametix.scanservice.bluetooth.target_scanner_callback";
    public final String API_UNPAIR_REPLY = "drametix.scanservice.bluetooth.unpair_reply";
    public final String API_GET_SCANNER_SERIAL_NUMBER_REPLY = "drametix.scanservice.bluetooth.get_sn_reply";
    public final String API_GET_SCANNER_BLUETOOTH_NAME_REPLY = "drametix.scanservice.bluetooth.get_name_reply";
    public final String API_GET_SCANNER_BLUETOOTH_MAC_REPLY = "drametix.scanservice.bluetooth.get_address_reply";
    public final String API_GET_SCANNER_FIRMWARE_VERSION_REPLY = "drametix.scanservice.bluetooth.get_fw_reply";
    public final String API_GET_BATTERY_REPLY = "drametix.scanservice.bluetooth.get_battery_reply";
    public final String API_GET_TRIG_REPLY = "drametix.scanservice.bluetooth.get_trig_reply";
    public final String API_SET_TRIG_REPLY = "drametix.scanservice.bluetooth.set_trig_reply";
    public final String API_START_DECODE_REPLY = "drametix.scanservice.bluetooth.start_decode_reply";
    public final String API_STOP_DECODE_REPLY = "drametix.scanservice.bluetooth.stop_decode_reply";
    public final String API_GET_DATA_ACK_REPLY = "drametix.scanservice.bluetooth.get_ack_reply";
    public final String API_SET_DATA_ACK_REPLY = "drametix.scanservice.bluetooth.set_ack_reply";
    public final String API_GET_AUTO_CONNECTION_REPLY = "drametix.scanservice.bluetooth.get_auto_conn_reply";
    public final String API_SET_AUTO_CONNECTION_REPLY = "drametix.scanservice.bluetooth.set_auto_conn_reply";
    public final String API_GET_CONFIG_REPLY = "drametix.scanservice.bluetooth.get_config_reply";
    public final String API_SET_CONFIG_REPLY = "drametix.scanservice.bluetooth.set_config_reply";
    public final String API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL_REPLY = "drametix.scanservice.bluetooth.get_bt_signal_checking_level_reply";
    public final String API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL_REPLY = "drametix.scanservice.bluetooth.set_bt_signal_checking_level_reply";
    public final String API_GET_DATA_TERMINATOR_REPLY = "drametix.scanservice.bluetooth.get_data_terminator_reply";
    public final String API_SET_DATA_TERMINATOR_REPLY = "drametix.scanservice.bluetooth.set_data_terminator_reply";
    public final String API_CHANGE_TO_SSI_FORMAT_REPLY = "com.drametix.bluetooth.changeToSSI_reply";
    public final String API_CHANGE_TO_RAW_FORMAT_REPLY = "com.drametix.bluetooth.changeToRAW_reply";
    public final String API_GET_FORMAT_REPLY = "com.drametix.bluetooth.getFormat_reply";
    public final String API_DATA_CODETYPE = "com.drametix.bluetooth.dataCodeType";
    public final String API_DATA = "drametix.scanservice.data";
    public final String API_DATALENGTH = "drametix.scanservice.datalength";
    public final String API_DATABYTE = "drametix.scanservice.databyte";
    public final String API_DATABYTELENGTH = "drametix.scanservice.databytelength";
    public final String API_DATAALL = "drametix.scanservice.dataall";
    public final String API_SET_INDICATOR_REPLY = "drametix.scanservice.bluetooth.set_indicator_reply";


    /**
     * Replies to the settings-file commands. ExportSettings reads returnCode from the matching
     * export reply before it copies the staged file out.
     */
    public final String API_EXPORT_SETTINGS_REPLY = "drametix.scanservice.bluetooth.export_settings_reply";
    public final String API_IMPORT_SETTINGS_REPLY = "drametix.scanservice.bluetooth.import_settings_reply";
    public final String API_UPLOAD_ALL_SETTINGS_REPLY = "drametix.scanservice.bluetooth.upload_all_settings_reply";

    //target broadcast action
    private final String API_GET_TARGET_SCANNER_STATUS = "drametix.scanservice.bluetooth.get_target_scanner";
    /**
     * Request actions. createSendBundle appends "_reply" to one of these to get the action update
     * waits for, so the value here and its public *_REPLY counterpart must stay in step, or every
     * call of that command runs into the timeout.
     */
    private final String API_GET_PAIRING_BARCODE = "drametix.scanservice.bluetooth.get_pairing_barcode";
    private final String API_GET_CONNECTED_SCANNERS = "drametix.scanservice.bluetooth.get_scanners";
    private final String API_SET_CONNECTED_SCANNER = "drametix.scanservice.bluetooth.set_scanner";
    private final String API_UNPAIR_CURRENT_SCANNER = "drametix.scanservice.bluetooth.unpair";
    private final String API_GET_SCANNER_SERIAL_NUMBER = "drametix.scanservice.bluetooth.get_sn";
    private final String API_GET_SCANNER_BLUETOOTH_NAME = "drametix.scanservice.bluetooth.get_name";
    private final String API_GET_SCANNER_BLUETOOTH_MAC = "drametix.scanservice.bluetooth.get_address";
    private final String API_GET_SCANNER_FIRMWARE_VERSION = "drametix.scanservice.bluetooth.get_fw";
    private final String API_GET_BATTERY = "drametix.scanservice.bluetooth.get_battery";
    private final String API_GET_TRIG = "drametix.scanservice.bluetooth.get_trig";
    private final String API_SET_TRIG = "drametix.scanservice.bluetooth.set_trig";
    private final String API_SCANNER_TRIGGER_START = "drametix.scanservice.bluetooth.start_decode";
    private final String API_SCANNER_TRIGGER_STOP = "drametix.scanservice.bluetooth.stop_decode";
    private final String API_SET_DATA_ACK = "drametix.scanservice.bluetooth.set_ack";
    private final String API_GET_DATA_ACK = "drametix.scanservice.bluetooth.get_ack";
    private final String API_SET_AUTO_CONNECTION = "drametix.scanservice.bluetooth.set_auto_conn";
    private final String API_GET_AUTO_CONNECTION = "drametix.scanservice.bluetooth.get_auto_conn";
    private final String API_GET_CONFIG = "drametix.scanservice.bluetooth.get_config";
    private final String API_SET_CONFIG = "drametix.scanservice.bluetooth.set_config";
    private final String API_SET_INDICATOR = "drametix.scanservice.bluetooth.set_indicator";
    private final String API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL = "drametix.scanservice.bluetooth.get_bt_signal_checking_level";
    private final String API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL = "drametix.scanservice.bluetooth.set_bt_signal_checking_level";
    private final String API_GET_DATA_TERMINATOR = "drametix.scanservice.bluetooth.get_data_terminator";
    private final String API_SET_DATA_TERMINATOR = "drametix.scanservice.bluetooth.set_data_terminator";
    private final String API_CHANGE_TO_SSI_FORMAT = "com.drametix.bluetooth.changeToSSI";
    private final String API_CHANGE_TO_RAW_FORMAT = "com.drametix.bluetooth.changeToRAW";
    private final String API_GET_FORMAT = "com.drametix.bluetooth.getFormat";

    private final String API_EXPORT_SETTINGS = "drametix.scanservice.bluetooth.export_settings";
    private final String API_IMPORT_SETTINGS = "drametix.scanservice.bluetooth.import_settings";
    private final String API_UPLOAD_ALL_SETTINGS = "drametix.scanservice.bluetooth.upload_all_settings";

    /**
     * IsStartCheckTimeout is true while a request waits. createSendBundle sets it, update or the
     * timeout branch clears it, and IsReponseTimeOut polls it on the executor thread; volatile
     * makes a change made on one thread visible to the other.
     */
    private volatile boolean IsStartCheckTimeout, IsWaitingForResponse;
    // the reply action of the request being waited for
    private volatile String awaitedReply;
    /**
    *returnCode value is number
    *- "0" means API request is returned correctly
    *- "-1" means error occurred, users can see the returnMsg to find out the error reason
    */
    private int lastResultCode=-1;

    /**
    *Get the last error code
    *@return Integer lastResultCode
    */
    public int getLastResultCode() {
        // A value of 0 only means that a matching reply arrived in time, as set by
        // IsReponseTimeOut; the service's own returnCode stays in the reply extras. ExportSettings
        // and ImportSettings may overwrite it with -1 for file errors, and it reads -1 before any
        // call.
        return lastResultCode;
    }

    /**
     * Paired with lastResultCode. It holds "Success", "Response timeout error", a file-error text
     * or a stack trace, and is null until the first result is recorded.
     */
    private String lastResultMessage;

    /**
    *Get the last error message
    *@return String lastResultMessage
    */
    public String getLastResultMessage() {
        return lastResultMessage;
    }


    /**
     * Extras of the latest matching reply, or null when that reply carried none. It is not reset
     * per request, which is why ExportSettings first checks that the wait did not time out before
     * reading it.
     */
    private Bundle responseBundle;

    /**
     * Only affects requests whose bundle is built after this call, because createSendBundle reads
     * passcode at that moment.
     */
    public void changePasscode(String newPasscode) {
        this.passcode = newPasscode;
    }

    /**
     * Private, so getInstance is the only way to build one. The instance starts with no request
     * pending, because IsStartCheckTimeout is false.
     */
    private USUCtrl(String packageName, String passcode, Context context) {
        replyQueue = new ConcurrentLinkedQueue();
        this.packageName = packageName;
        this.passcode = passcode;
        this.context = context;
        IsStartCheckTimeout = false;
        IsWaitingForResponse = true;
        executor = Executors.newSingleThreadExecutor();
        // The executor creates its thread on the first submit, so this empty task starts the
        // worker thread at construction instead of on the first command.
        executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    /**
    *USUCtrl Singlleton
     *The model used here is double check singleton
     *@param packageName The name of calling app
     *@param passcode The passcode of the caller
     *@param context context
     *@return Base Singleton USUCtrl class
    */
    public static USUCtrl getInstance(String packageName, String passcode, Context context) {

        // singleton with double-check
        if (Instance == null) {
            synchronized (USUCtrl.class) {
                // The second check inside the lock makes sure that two threads racing past the
                // first check build only one instance.
                if (Instance == null) {
                    // Arguments of later getInstance calls are ignored: the first caller's package
                    // name, passcode and context stay for as long as the instance lives; use
                    // changePasscode for a new passcode.
                    Instance = new USUCtrl(packageName, passcode, context);
                    // The observable is not stored here. Registering the new instance as its
                    // observer is how replies reach update.
                    USUCtrlObervable usuCtrlObervable = new USUCtrlObervable(context);
                    usuCtrlObervable.addObserver(Instance);
                }
            }
        }
        return Instance;
    }

    /**
     * Expects an Intent as the argument, since the cast throws otherwise. A reply counts only when
     * its action equals awaitedReply, and the match is on the action string alone. A matching
     * reply replaces responseBundle, becomes the single entry of replyQueue and clears
     * IsStartCheckTimeout, which lets IsReponseTimeOut record success.
     */
    @Override
    public void update(Observable observable, Object o) {
        Intent reply = (Intent) o;
        // a reply to another request (another app's, or an earlier one's) leaves the wait on
        if (!reply.getAction().equals(awaitedReply)) {
            return;
        }
        IsWaitingForResponse = false;
        // Assigned before the null check, so a reply without extras sets responseBundle to null,
        // which ExportSettings treats as not exported.
        responseBundle = reply.getExtras();
        if (responseBundle != null) {
            try {
                // Clearing before adding keeps the queue at one element. The catch records a
                // failure only in lastResultMessage and leaves lastResultCode unchanged.
                replyQueue.clear();
                replyQueue.add(responseBundle);
            } catch (Exception ex) {
                lastResultMessage = Log.getStackTraceString(ex);
                Log.e("USUCtrl", lastResultMessage);
            }
        }
        // Clearing the flag is what IsReponseTimeOut polls for. It comes after responseBundle is
        // stored, so once the waiting thread sees the flag drop, it also sees the new bundle.
        IsStartCheckTimeout = false;
        IsWaitingForResponse = true;
    }



    /**
    *Get the Pairing barcode of the scanner
    *@see When receiving API_GET_PAIRING_BARCODE_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (return the actual scanner pairing barcode Serial number data)
    */
    public void GetPairingBarcode() {
        // Pattern shared by every command: the task builds the bundle, which arms the wait, then
        // broadcasts and polls for the reply. future.get keeps the caller blocked until the task
        // ends, so the method returns only after the reply or the timeout. If update is delivered
        // on the thread blocked here, it cannot run first, and the call ends only by timeout.
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = createSendBundle(API_GET_PAIRING_BARCODE);
                context.sendBroadcast(new Intent().setAction(API_GET_PAIRING_BARCODE).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            // An ExecutionException carries an exception thrown inside the task. Here it is only
            // printed, so lastResultCode keeps whatever the task last set.
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }




    /**
    *Query about current connected scanner status
    *@see When receiving API_GET_TARGET_SCANNER_STATUS_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning target scanner information)
    */
    public void GetTargetScanner() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Waits for the action held in API_GET_TARGET_SCANNER_STATUS_REPLY. The scanner
                // details arrive only in the reply extras, which can be read from replyQueue after
                // the call returns.
                Bundle bundle = createSendBundle(API_GET_TARGET_SCANNER_STATUS);
                context.sendBroadcast(new Intent().setAction(API_GET_TARGET_SCANNER_STATUS).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Ask Scanner to unpair from the current connection
    *@see When receiving API_UNPAIR_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void AskScannerToUnpair() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The outcome of the unpairing is reported only in the reply's returnCode and
                // returnMsg. lastResultCode just tells whether the unpair reply came within 15000
                // ms.
                Bundle bundle = createSendBundle(API_UNPAIR_CURRENT_SCANNER);
                context.sendBroadcast(new Intent().setAction(API_UNPAIR_CURRENT_SCANNER).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Get the serial numbers from the current connected scanner
    *@see When receiving API_GET_SCANNER_SERIAL_NUMBER_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the serial number from the scanner)
    */
    public void GetScannerSerialNumber() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The serial number comes back in the reply extras, not as a return value. Read
                // replyQueue once the call returns and lastResultCode is 0.
                Bundle bundle = createSendBundle(API_GET_SCANNER_SERIAL_NUMBER);
                context.sendBroadcast(new Intent().setAction(API_GET_SCANNER_SERIAL_NUMBER).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Retrieving Bluetooth Name from the current connected scanner
    *@see When receiving API_GET_SCANNER_BLUETOOTH_NAME_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the Bluetooth Name from the scanner)
    */
    public void GetScannerBluetoothName() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Waits for the get_name reply. A late answer from an earlier request with another
                // action cannot end this wait, because update compares against the awaited action.
                Bundle bundle = createSendBundle(API_GET_SCANNER_BLUETOOTH_NAME);
                context.sendBroadcast(new Intent().setAction(API_GET_SCANNER_BLUETOOTH_NAME).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Retrieving Bluetooth MAC (media access control) address from the current connected scanner
    *@see When receiving API_GET_SCANNER_BLUETOOTH_MAC_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the Bluetooth MAC address from the scanner)
    */
    public void GetScannerBluetoothMacAddress() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The MAC address is taken from the reply extras in replyQueue. With
                // lastResultCode -1, replyQueue may still show an older reply.
                Bundle bundle = createSendBundle(API_GET_SCANNER_BLUETOOTH_MAC);
                context.sendBroadcast(new Intent().setAction(API_GET_SCANNER_BLUETOOTH_MAC).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Retrieving firmware version from the current connected scanner
    *@see When receiving API_GET_SCANNER_FIRMWARE_VERSION_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the firmware version from the scanner)
    */
    public void GetScannerFirmwareVersion() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Waits for the get_fw reply. The firmware version appears only in the reply
                // extras, which stay in replyQueue until the next matching reply replaces them.
                Bundle bundle = createSendBundle(API_GET_SCANNER_FIRMWARE_VERSION);
                context.sendBroadcast(new Intent().setAction(API_GET_SCANNER_FIRMWARE_VERSION).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Retrieving battery level from the current connected scanner
    *@see When receiving API_GET_BATTERY_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the battery level from the scanner)
    */
    public void GetScannerBatteryLevel() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // For example, this request arms the wait for
                // "drametix.scanservice.bluetooth.get_battery_reply", the value of
                // API_GET_BATTERY_REPLY, and the battery level is read from that reply's extras.
                Bundle bundle = createSendBundle(API_GET_BATTERY);
                context.sendBroadcast(new Intent().setAction(API_GET_BATTERY).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Retrieving Trigger-Key status from the current connected scanner
    *@see When receiving API_GET_TRIG_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the trigger-key status from the scanner)
    */
    public void GetScannerTriggerKey() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Only reads the trigger-key state. The matching setter sends the state under the
                // key "trig".
                Bundle bundle = createSendBundle(API_GET_TRIG);
                context.sendBroadcast(new Intent().setAction(API_GET_TRIG).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Set Trigger-Key status of the current connected scanner
    *@param isSet "true" enables the trigger-key of the scanner, "false" disables it
    *@see When receiving API_SET_TRIG_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void SetScannerTriggerKey(final boolean isSet) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The flag travels under the key "trig" next to passcode and packageName. Both
                // true and false use the same request action and await the same reply.
                Bundle bundle = createSendBundle(API_SET_TRIG);
                bundle.putBoolean("trig", isSet);
                context.sendBroadcast(new Intent().setAction(API_SET_TRIG).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Start the scanner on decoding process the current connected scanner
    */
    public void StartDecode() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The wait targets "drametix.scanservice.bluetooth.start_decode_reply", the value
                // of API_START_DECODE_REPLY, so if the service does not answer, this call blocks
                // for the full 15000 ms.
                Bundle bundle = createSendBundle(API_SCANNER_TRIGGER_START);
                context.sendBroadcast(new Intent().setAction(API_SCANNER_TRIGGER_START).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Stop the scanner on decoding process the current connected scanner
    */
    public void StopDecode() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Like StartDecode, this call waits for its own reply, "..._stop_decode_reply".
                // Because requests are serialized, a stop issued while a start still waits is sent
                // only after the start finishes.
                Bundle bundle = createSendBundle(API_SCANNER_TRIGGER_STOP);
                context.sendBroadcast(new Intent().setAction(API_SCANNER_TRIGGER_STOP).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Retrieving status of need data ACK from the current connected scanner
    *@see When receiving API_GET_DATA_ACK_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the status from the need data ACK)
    */
    public void GetDataACK() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The reply extras report whether the scanner expects a data ACK. This method
                // sends nothing beyond passcode and packageName.
                Bundle bundle = createSendBundle(API_GET_DATA_ACK);
                context.sendBroadcast(new Intent().setAction(API_GET_DATA_ACK).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Set Data ACK function for the current connected scanner
    *@param isSet "true" enables the data ACK function, "false" disables it
    *@see When receiving API_SET_DATA_ACK_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void SetDataACK(final boolean isSet) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The choice is sent under the key "ack". lastResultCode 0 confirms only that a
                // reply came, not that the setting was accepted.
                Bundle bundle = createSendBundle(API_SET_DATA_ACK);
                bundle.putBoolean("ack", isSet);
                context.sendBroadcast(new Intent().setAction(API_SET_DATA_ACK).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Retrieving the current connected scanner auto connection
    *@see When receiving API_GET_AUTO_CONNECTION_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly)and returnMsg (returning the scanner auto connection)
    */
    public void GetAutoConnection() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Reads the auto-connection setting, which is reported in the extras of the
                // get_auto_conn reply.
                Bundle bundle = createSendBundle(API_GET_AUTO_CONNECTION);
                context.sendBroadcast(new Intent().setAction(API_GET_AUTO_CONNECTION).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Set auto connection function for the current connected scanner
    *@param autoConn "true" enables the scanner auto connection function, "false" disables it
    *@see When receiving API_SET_AUTO_CONNECTION_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void SetAutoConnection(final boolean autoConn) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The flag travels under the key "autoConn", whose casing must match what the
                // service reads.
                Bundle bundle = createSendBundle(API_SET_AUTO_CONNECTION);
                bundle.putBoolean("autoConn", autoConn);
                context.sendBroadcast(new Intent().setAction(API_SET_AUTO_CONNECTION).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Retrieving the current connected scanner symbology configuration
    *@see When receiving API_GET_CONFIG_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the symbology configuration)
    */
    public void GetScannerSymbologyConfiguration() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The whole symbology configuration comes back in the reply extras. This request
                // carries no parameters of its own.
                Bundle bundle = createSendBundle(API_GET_CONFIG);
                context.sendBroadcast(new Intent().setAction(API_GET_CONFIG).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Set the current connected scanner symbology configuration
    *@param symbologyName The Name of Symbology.
    *@param action The value set for the symbology
    *@see When receiving API_SET_CONFIG_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void SetScannerSymbologyConfiguration(final String symbologyName, final int action) {
        // A null or empty name returns before any request is armed, so lastResultCode and
        // lastResultMessage keep the values from the previous call.
        if (symbologyName == null || symbologyName.isEmpty())
            return;
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = createSendBundle(API_SET_CONFIG);
                // The symbology name itself is the bundle key and action is its int value. For
                // example, name "S" with action 1 adds S=1 next to passcode and packageName.
                bundle.putInt(symbologyName, action);
                context.sendBroadcast(new Intent().setAction(API_SET_CONFIG).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Retrieving the current connected scanner Bluetooth signal checking level
    *@see When receiving API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the Bluetooth signal checking level)
    */
    public void GetScannerBtSignalCheckingLevel() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The level comes back in the reply extras. A timeout leaves replyQueue holding
                // whatever reply came before.
                Bundle bundle = createSendBundle(API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL);
                context.sendBroadcast(new Intent().setAction(API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Set the current connected scanner Bluetooth signal checking level
    *@param btSignalCheckingLevel The checking level
    *@see When receiving API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void SetScannerBtSignalCheckingLevel(final int btSignalCheckingLevel) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = createSendBundle(API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL);
                // Sent under the key "btSignalCheckingLevel". Any int passes unchecked to the
                // service.
                bundle.putInt("btSignalCheckingLevel", btSignalCheckingLevel);
                context.sendBroadcast(new Intent().setAction(API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Get the current connected scanner data terminator
    *@see When receiving API_GET_DATA_TERMINATOR_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the data terminator)
    */
    public void GetScannerDataTerminator() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Reads the data terminator, which is reported in the get_data_terminator reply's
                // extras.
                Bundle bundle = createSendBundle(API_GET_DATA_TERMINATOR);
                context.sendBroadcast(new Intent().setAction(API_GET_DATA_TERMINATOR).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Set the current connected scanner data terminator
    *@param terminator The data terminator
    *@see When receiving API_SET_DATA_TERMINATOR_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the the actions of the scanner)
    */
    public void SetScannerDataTerminator(final int terminator) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = createSendBundle(API_SET_DATA_TERMINATOR);
                // Sent under the key "DataTerminator" with a capital D, unlike the camel-case keys
                // of the other setters. The int is passed unchecked.
                bundle.putInt("DataTerminator", terminator);
                context.sendBroadcast(new Intent().setAction(API_SET_DATA_TERMINATOR).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Let the current connected scanner enter into SSI mode
    *@see When receiving API_CHANGE_TO_SSI_FORMAT_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void EnterIntoSsiMode() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // This action and its reply use the "com.drametix.bluetooth" prefix instead of
                // "drametix.scanservice.bluetooth". The awaited reply is still the request action
                // plus "_reply".
                Bundle bundle = createSendBundle(API_CHANGE_TO_SSI_FORMAT);
                context.sendBroadcast(new Intent().setAction(API_CHANGE_TO_SSI_FORMAT).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Let the current connected scanner enter into RAW mode
    *@see When receiving API_CHANGE_TO_RAW_FORMAT_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void EnterIntoRawMode() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Same scheme as the SSI request, and the reply action is
                // "com.drametix.bluetooth.changeToRAW_reply".
                Bundle bundle = createSendBundle(API_CHANGE_TO_RAW_FORMAT);
                context.sendBroadcast(new Intent().setAction(API_CHANGE_TO_RAW_FORMAT).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Receive the current connected scanner data mode
    *@see When receiving API_GET_FORMAT_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (return the current data mode)
    */
    public void ReceiveCurrentDataMode() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The current mode is reported only in the extras of
                // "com.drametix.bluetooth.getFormat_reply".
                Bundle bundle = createSendBundle(API_GET_FORMAT);
                context.sendBroadcast(new Intent().setAction(API_GET_FORMAT).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Set the current connected scanner ACK indicator
    *@param withACK "true" for an "ACK" indication, "false" for a "NACK" indication
    *@param beepTime The beep time
    *@param vibrate "true" enables the vibrator indication, "false" disables it
    *@param ledColor The color of the ACK indicator
    *@see When receiving API_SET_INDICATOR_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */

    public void SendACKIndicator(final boolean withACK, final int beepTime, final boolean vibrate, final String ledColor) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Four extras go out with the request: withACK and vibrate as booleans, beepTime
                // as an int and ledColor as a string. None of them is range-checked here.
                Bundle bundle = createSendBundle(API_SET_INDICATOR);
                bundle.putBoolean("withACK", withACK);
                bundle.putInt("beepTime", beepTime);
                bundle.putBoolean("vibrate", vibrate);
                bundle.putString("ledColor", ledColor);
                context.sendBroadcast(new Intent().setAction(API_SET_INDICATOR).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The only file the service is asked to write during an export. Every other export target is
     * staged through it, and its folder also holds the previousUSU.conf backup.
     */
    final String DEFAULT_FILE_PATH = "/sdcard/Drametix/USU/USU.conf";

    /**
    *Export all the settings that has been set on the current connected scanner
    *@param filepath Target file of the export. The default file is “/sdcard/Drametix/USU/USU.conf”; any other file is exported there first and then, when the export succeeds, copied to the target.
    *@see When receiving API_EXPORT_SETTINGS_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */

    public void ExportSettings(final String filepath) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Arms the wait first. The file checks below may still return before anything is
                // broadcast.
                Bundle bundle = createSendBundle(API_EXPORT_SETTINGS);
                FileCtrl fileCtrl = FileCtrl.getInstance(context);
                // A null path becomes "" here only so that a File can be built. The validity check
                // below decides whether the export goes on.
                File file = new File(filepath == null ? "" : filepath);
                File tempFile = new File(DEFAULT_FILE_PATH);
                final String PREVIOUS_FILE_NAME="previousUSU.conf";
                // Sits beside the staging file. A USU.conf already present is set aside under this
                // name during a staged export and renamed back afterwards.
                File previousFile = new File(tempFile.getParent(),PREVIOUS_FILE_NAME);
                // Calling equals on the constant makes a null filepath compare as false instead of
                // throwing.
                boolean defaultPath = DEFAULT_FILE_PATH.equals(filepath);
                // On rejection nothing is sent, and the caller sees lastResultCode -1 with
                // "Invalid parameter".
                if (!FileHelper.isValidFilepath(fileCtrl, filepath, true)) {
                    lastResultCode = -1;
                    lastResultMessage = "Invalid parameter";
                    return;
                }
                // For the default path the service writes the caller's file directly, and the
                // staging, copy and restore steps below are skipped.
                if (defaultPath) {
                    bundle.putString("filepath", DEFAULT_FILE_PATH);
                } else {
                    // Any existing staging file is moved aside first because the service will
                    // write into it. If the move fails, the task stops before anything is sent.
                    Bundle result=fileCtrl.exists(tempFile.getPath());
                    if (result.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS ) {
                        result = fileCtrl.renameTo(tempFile.getPath(), previousFile.getName());
                        if (result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                            lastResultCode = -1;
                            lastResultMessage = "Cannot move file to target path.";
                            return;
                        }
                    }
                    // Creates the staging file the service is told to write, so that it exists
                    // before the broadcast goes out.
                    fileCtrl.createFile(tempFile.getPath());
                    bundle.putString("filepath", tempFile.getPath());
                }
                context.sendBroadcast(new Intent().setAction(API_EXPORT_SETTINGS).putExtras(bundle));
                // the temporary file holds the settings only when the service replied that it wrote them
                boolean exported = !IsReponseTimeOut() && responseBundle != null && responseBundle.getInt("returnCode") == 0;
                // After a staged export the steps run in this order: copy out if the export was
                // confirmed, delete the staging file, then restore the set-aside USU.conf.
                if(!defaultPath)
                {
                    // A null result means nothing was copied because the service did not confirm
                    // the export, and that is not treated as a copy error. lastResultCode then
                    // keeps what IsReponseTimeOut set: -1 on timeout, or 0 when a reply with a
                    // nonzero returnCode came.
                    Bundle result = exported ? fileCtrl.copyFile(tempFile.getPath(), file.getPath()) : null;
                    if(result != null && result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS)
                    {
                        lastResultCode = -1;
                        lastResultMessage = "Cannot copy file to target path.";
                        return;
                    }
                    // A failed delete records -1 with its message but does not return, so the
                    // previous file is still restored.
                    result=fileCtrl.deleteFile(tempFile.getPath());
                    if(result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS)
                    {
                        lastResultCode = -1;
                        lastResultMessage = "Cannot delete the template file.";
                    }
                    // Brings the file moved aside at the start back under the staging name, so a
                    // USU.conf that existed before the export is kept.
                    result=fileCtrl.exists(previousFile.getPath());
                    if(result.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS)
                    {
                        result=fileCtrl.renameTo(previousFile.getPath(),tempFile.getName());
                        if(result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS)
                        {
                            lastResultCode = -1;
                            lastResultMessage = "Cannot rename the previous file.";
                            return;
                        }
                    }
                }
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            // Unlike most commands, an exception inside the task is recorded here as -1 together
            // with its stack trace.
            lastResultCode = -1;
            lastResultMessage = Log.getStackTraceString(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
    *Load and import the settings imported on to the current connected scanner
    *@param filepath Source file of the import; must not be empty. The default file is “/sdcard/Drametix/USU/USU.conf”; a file outside “/sdcard/Drametix/USU/” is first copied into it.
    *@see When receiving API_IMPORT_SETTINGS_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly) and returnMsg (returning the actions of the scanner)
    */
    public void ImportSettings(final String filepath) {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = createSendBundle(API_IMPORT_SETTINGS);
                FileCtrl fileCtrl = FileCtrl.getInstance(context);
                File file = new File(filepath == null ? "" : filepath);
                // The staging path keeps the source's file name inside /sdcard/Drametix/USU. For
                // example, "/storage/a/my.conf" stages as "/sdcard/Drametix/USU/my.conf".
                File tempFile = new File("/sdcard/Drametix/USU/" + file.getName());
                final String PREVIOUS_FILE_NAME="previousUSU.conf";
                File previousFile = new File(tempFile.getParent(),PREVIOUS_FILE_NAME);
                // a file already in the service folder (the default one among them) is imported where it lies
                boolean defaultPath = file.getPath().equals(tempFile.getPath());

                // Checked after the File objects are built from "", which only avoids a null. An
                // empty path sends nothing and reports "Invalid parameter".
                if (TextUtils.isEmpty(filepath)) {
                    lastResultCode = -1;
                    lastResultMessage = "Invalid parameter";
                    return;
                } else if (defaultPath) {
                    bundle.putString("filepath", tempFile.getPath());
                    bundle.putString("filepath", tempFile.getPath());
                } else {
                    // A file already holding the staging name is set aside as previousUSU.conf,
                    // because the copy below would otherwise replace it.
                    Bundle result=fileCtrl.exists(tempFile.getPath());
                    if (result.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS ) {
                        result = fileCtrl.renameTo(tempFile.getPath(), previousFile.getName());
                        if (result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                            lastResultCode = -1;
                            lastResultMessage = "Cannot rename the existed file.";
                            return;
                        }
                    }
                    // The service is only ever given the staged copy inside its folder, never the
                    // caller's source path.
                    result = fileCtrl.copyFile(file.getPath(), tempFile.getPath());
                    if (result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                        lastResultCode = -1;
                        lastResultMessage = "Cannot copy file to target path.";
                        return;
                    }
                    bundle.putString("filepath", tempFile.getPath());
                }
                context.sendBroadcast(new Intent().setAction(API_IMPORT_SETTINGS).putExtras(bundle));
                // The result only sets lastResultCode and lastResultMessage. The staged copy is
                // deleted afterwards whatever the reply said.
                IsReponseTimeOut();
                if(!defaultPath)
                {
                    Bundle result=fileCtrl.deleteFile(tempFile.getPath());
                    if(result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS)
                    {
                        lastResultCode = -1;
                        lastResultMessage = "Cannot delete the template file.";
                        return;
                    }
                    // Renames previousUSU.conf back to the staged name, for example back to
                    // my.conf in the example above, restoring the file that sat there before the
                    // import.
                    result=fileCtrl.exists(previousFile.getPath());
                    if(result.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS)
                    {
                        result=fileCtrl.renameTo(previousFile.getPath(),tempFile.getName());
                        if(result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS)
                        {
                            lastResultCode = -1;
                            lastResultMessage = "Cannot rename the previous file.";
                            return;
                        }
                    }
                }
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            // As in ExportSettings, an exception inside the task is stored as -1 with its stack
            // trace instead of being only printed.
            lastResultCode = -1;
            lastResultMessage = Log.getStackTraceString(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
    *Immediate and upload all the settings from the current connected scanner
    *@see When receiving API_UPLOAD_ALL_SETTINGS_REPLY broadcast from scanner service, developer can see the returnCode (returnCode means function result, returnCode "0" meaning API request is returned correctly)and returnMsg (returning the actions of the scanner)
    */
    public void UploadSettings() {
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Carries no parameters and waits for the upload_all_settings reply. The uploaded
                // settings, if any, come in that reply's extras.
                Bundle bundle = createSendBundle(API_UPLOAD_ALL_SETTINGS);
                context.sendBroadcast(new Intent().setAction(API_UPLOAD_ALL_SETTINGS).putExtras(bundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called once per request on the executor thread, before sendBroadcast and
     * IsReponseTimeOut. For example, API_GET_BATTERY gives awaitedReply
     * "drametix.scanservice.bluetooth.get_battery_reply". Extras that the caller adds afterwards
     * sit next to passcode and packageName.
     */
    private Bundle createSendBundle(String action) {
        // every request carries the caller's passcode and package name
        // the wait for the action's reply starts before the request goes out, so that a quick reply is not missed
        awaitedReply = action + "_reply";
        IsStartCheckTimeout = true;
        Bundle bundle = new Bundle();
        bundle.putString("passcode", this.passcode);
        bundle.putString("packageName", this.packageName);
        return bundle;
    }

    /**
     * Polls IsStartCheckTimeout every 100 ms. It returns false with 0 and "Success" once update
     * has cleared the flag, or true with -1 and "Response timeout error" after more than 15000 ms.
     * For example, a reply arriving 2.30 s in is noticed on the next wake, about 2.4 s after the
     * start.
     */
    synchronized boolean IsReponseTimeOut() {

        long start = System.nanoTime();
        // If update cleared the flag before polling begins, the loop is skipped and success is
        // reported at once.
        while (IsStartCheckTimeout) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long elapsedTime = System.nanoTime() - start;
            // nanoTime is monotonic, so wall-clock changes do not affect the limit. Dividing by
            // 1,000,000.0 converts nanoseconds to milliseconds, so 15,000,000,000 ns equals the
            // 15000 ms limit.
            double elapsedTimeInMillisecond = elapsedTime / 1000000.0;
            if (elapsedTimeInMillisecond > TimeOutForReceiveBroadcastAfterSentCommand) {
                // Clearing the flag readies the instance for the next request. awaitedReply stays
                // set until the next createSendBundle, so a late reply for this action still
                // passes update's check and replaces responseBundle and replyQueue.
                IsStartCheckTimeout = false;
                lastResultCode = -1;
                lastResultMessage = "Response timeout error";
                return true;
            }
        }
        lastResultCode = 0;
        lastResultMessage = "Success";
        return false;
    }

}
