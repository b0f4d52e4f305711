/*
 * Every request goes through request, which fills the Intent, clears the shared result fields,
 * sends the ordered broadcast with RESULT_CODE_ERROR as its initial code, and waits on the static
 * lock. Holding the lock for the whole request serializes requests from all threads, so one answer
 * cannot overwrite another's. The receiver takes the same lock, so it can store its answer only
 * once the sender is waiting. The outcome is only logged, and callers get no return value.
 */
package com.drametix.api.keymap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the device's settings app to export, import or reset the programmable keys, for when the
 * dmservice keymap service is not connected. The request is an ordered broadcast to the settings
 * app with the KeymappingCtrl.KEY_*_PROGRAMMABLE_KEYS extras; the settings app answers in the
 * broadcast's result code and extras, which land in KeymappingCtrl.tmpResultCode and tmpIntent.
 * Off the main thread each call waits for that answer; on the main thread it cannot, since the
 * answer is delivered there.
 */
public class KeyAPI {
    private static final String TAG = "SDK.KeyAPI";
    public static final String PKG_SETTINGS = "com.android.settings";
    public static final String ACTION_PROGRAMMABLE_KEYS = "com.android.settings.action.PROGRAMMABLE_KEYS";
    /**
     * The upper bound of the wait in milliseconds. The loop recomputes the time left after each
     * wakeup.
     */
    private static final long RESULT_TIMEOUT_MS = 5000;
    /**
     * Guards the shared fields in KeymappingCtrl and is the monitor that the receiver notifies.
     */
    private static final Object lock = new Object();

    /** Exports to the settings app's own folder. */
    public static void exportSettings(Context context) {
        request(context, KeymappingCtrl.KEY_EXPORT_PROGRAMMABLE_KEYS, null, null);
    }

    public static void exportSettings(Context context, String folder) {
        // The folder goes into the matching FILE_PATH extra next to the export flag, and is put
        // even when it is null.
        request(context, KeymappingCtrl.KEY_EXPORT_PROGRAMMABLE_KEYS,
                KeymappingCtrl.KEY_EXPORT_PROGRAMMABLE_KEYS_FILE_PATH, folder);
    }

    /** Imports from the settings app's own folder. */
    public static void importSettings(Context context) {
        request(context, KeymappingCtrl.KEY_IMPORT_PROGRAMMABLE_KEYS, null, null);
    }

    public static void importSettings(Context context, String folder) {
        request(context, KeymappingCtrl.KEY_IMPORT_PROGRAMMABLE_KEYS,
                KeymappingCtrl.KEY_IMPORT_PROGRAMMABLE_KEYS_FILE_PATH, folder);
    }

    public static void resetSettings(Context context) {
        request(context, KeymappingCtrl.KEY_RESET_PROGRAMMABLE_KEYS, null, null);
    }

    /** Sends one request and, off the main thread, waits for the settings app's answer. */
    private static void request(Context context, String what, String pathKey, String folder) {
        synchronized (lock) {
            // setPackage limits delivery to the settings app.
            Intent intent = new Intent(ACTION_PROGRAMMABLE_KEYS).setPackage(PKG_SETTINGS);
            intent.putExtra(what, true);
            if (pathKey != null) {
                intent.putExtra(pathKey, folder);
            }
            // Cleared before sending, so a stale answer from an earlier request is not read as
            // this one's.
            KeymappingCtrl.tmpIntent = null;
            KeymappingCtrl.tmpResultCode = null;
            BroadcastReceiver answer = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    synchronized (lock) {
                        // getResultExtras(true) gives an empty Bundle rather than null when no
                        // extras were set, so tmpIntent is never null after an answer.
                        KeymappingCtrl.tmpIntent = new Intent().putExtras(getResultExtras(true));
                        KeymappingCtrl.tmpResultCode = getResultCode();
                        lock.notifyAll();
                    }
                }
            };
            // The answer receiver runs last in the ordered broadcast. If no receiver changes the
            // code, it sees the initial RESULT_CODE_ERROR.
            context.sendOrderedBroadcast(intent, null, answer, null,
                    KeymappingCtrl.RESULT_CODE_ERROR, null, null);
            // On the main thread the answer can arrive only after this method returns, so it
            // returns at once and the answer is stored later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return;
            }
            long deadline = System.currentTimeMillis() + RESULT_TIMEOUT_MS;
            long left;
            // Looping guards against spurious wakeups, and the receiver ends the loop by setting
            // tmpResultCode.
            while (KeymappingCtrl.tmpResultCode == null && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, and the log then shows
                    // whatever answer exists.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // After a timeout the log reads like "<what>: null no answer".
            Bundle extras = KeymappingCtrl.tmpIntent == null ? null : KeymappingCtrl.tmpIntent.getExtras();
            Log.i(TAG, String.format("%s: %s %s", what, KeymappingCtrl.tmpResultCode,
                    extras == null ? "no answer" : extras.getString(KeymappingCtrl.INTENT_RESULT_MESSAGE)));
        }
    }
}
