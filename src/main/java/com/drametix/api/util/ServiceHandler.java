/*
 * Shares one binding state among callers under mLocker. mConnection is set while a bind is
 * requested or held, mConnected once a binder has been delivered, and mTickets holds the callers
 * still using the binding. Only the release of the last ticket schedules the unbind, so a binding
 * made without any ticket stays until a ticket is taken and released. Unbinding, ticket timeouts
 * and the connection callbacks all run on the main looper. Every state change is followed by
 * notifyAll, so waiting binders wake and recheck.
 */
package com.drametix.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one binding to a device service for a controller. bindService binds on demand and, off the
 * main thread, waits for the connection. Tickets keep the binding alive while calls use it: once the
 * last ticket is released the service is unbound a moment later on the main looper, and the
 * controller's callback is told so that it drops its binder.
 */
public class ServiceHandler {
    private static final String TAG = "DrametixSDK";
    private static final long BIND_TIMEOUT_MS = 3000;
    /**
     * A grace period after the last release, so a quick next call reuses the binding instead of
     * binding again.
     */
    private static final long UNBIND_DELAY_MS = 1000;
    /**
     * A getTicket ticket lapses after 30 s even if it is never released, while getImmortalTicket
     * has no such limit.
     */
    private static final long TICKET_TIMEOUT_MS = 30000;

    public interface ServiceConnectionCallback {
        void onServiceConnected(ComponentName name, IBinder service);

        void onServiceDisconnected(ComponentName name);

        void onBindingDied(ComponentName name);
    }

    private final Context mContext;
    private final Intent mIntent;
    private final ServiceConnectionCallback mCallback;
    private final Handler mHandler;
    private final Object mLocker = new Object();
    /**
     * Held ticket ids. The binding may be dropped only while this set is empty.
     */
    private final Set<Long> mTickets = new HashSet<>();
    /**
     * Ids start at 1 and only grow, so a released id is never handed out again, and a late timeout
     * release of it returns false.
     */
    private long mNextTicket = 1;
    private ServiceConnection mConnection;
    private ComponentName mComponentName;
    private boolean mConnected = false;

    public ServiceHandler(Context context, String pkg, String action, ServiceConnectionCallback callback) {
        this(context, new Intent(action).setPackage(pkg), callback);
    }

    public ServiceHandler(Context context, ComponentName componentName, String action, ServiceConnectionCallback callback) {
        this(context, new Intent(action).setComponent(componentName), callback);
    }

    public ServiceHandler(Context context, ComponentName componentName, ServiceConnectionCallback callback) {
        this(context, new Intent().setComponent(componentName), callback);
    }

    private ServiceHandler(Context context, Intent intent, ServiceConnectionCallback callback) {
        mContext = context;
        mIntent = intent;
        mCallback = callback;
        // Ticket timeouts and the delayed unbind are posted here, so they run on the same thread
        // as the connection callbacks.
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Binds when not yet connected. Off the main thread it waits up to 3 s for the connection; on
     * the main thread it returns at once, since the connection is delivered there.
     *
     * @return true when the service is connected
     */
    public boolean bindService() {
        synchronized (mLocker) {
            if (mConnected) {
                return true;
            }
            // While a bind is already in progress (mConnection set, not yet connected), it is not
            // repeated, and this call only waits for it.
            if (mConnection == null) {
                ServiceConnection connection = createConnection();
                boolean bound;
                try {
                    bound = mContext.bindService(mIntent, connection, Context.BIND_AUTO_CREATE);
                } catch (SecurityException e) {
                    Log.e(TAG, "ServiceHandler, bind refused: " + e.getMessage());
                    bound = false;
                }
                if (!bound) {
                    Log.e(TAG, "ServiceHandler, cannot bind " + mIntent);
                    return false;
                }
                // mConnection is stored under mLocker only after a successful bind. Callbacks also
                // take mLocker, so they see it and accept the connection.
                mConnection = connection;
            }
            // Waiting here would block the thread that must deliver onServiceConnected. The main
            // thread therefore gets the current state, which is usually false on a first bind.
            if (Looper.myLooper() == mContext.getMainLooper()) {
                return mConnected;
            }
            long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS;
            long left;
            // When mConnection turns null, from a null binder or a dead binding, the wait ends
            // early with false. Rereading the time after each wakeup keeps the total wait within 3
            // s.
            while (!mConnected && mConnection != null && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    mLocker.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return mConnected;
        }
    }

    /** A ticket that is released on its own after a timeout. */
    public long getTicket() {
        // For example, a ticket taken now is released at 30 s if the caller has not released it.
        // If it was the last ticket, the service is unbound at 31 s.
        final long id = newTicket();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseTicket(id);
            }
        }, TICKET_TIMEOUT_MS);
        return id;
    }

    /** A ticket that is held until it is released. */
    public long getImmortalTicket() {
        return newTicket();
    }

    /**
     * @return false for an id that is not held
     */
    public boolean releaseTicket(long id) {
        synchronized (mLocker) {
            // A second release of the same id, or a timeout release of an id already released,
            // returns false and schedules nothing.
            if (!mTickets.remove(id)) {
                return false;
            }
            if (mTickets.isEmpty()) {
                // Any pending unbind is replaced, so the delay always counts from the latest last
                // release.
                mHandler.removeCallbacks(mUnbind);
                mHandler.postDelayed(mUnbind, UNBIND_DELAY_MS);
            }
            return true;
        }
    }

    private long newTicket() {
        synchronized (mLocker) {
            // A new ticket cancels a pending unbind, so the binding survives a release that is
            // followed at once by another call.
            mHandler.removeCallbacks(mUnbind);
            long id = mNextTicket++;
            mTickets.add(id);
            return id;
        }
    }

    private final Runnable mUnbind = new Runnable() {
        @Override
        public void run() {
            synchronized (mLocker) {
                // A ticket taken after the unbind was posted, or a binding that is already gone,
                // cancels this run.
                if (!mTickets.isEmpty() || mConnection == null) {
                    return;
                }
                try {
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    Log.e(TAG, "ServiceHandler, unbind failed: " + e.getMessage());
                }
                mConnection = null;
                // The controller is told only when a binder had been delivered, so every
                // onServiceDisconnected matches an earlier onServiceConnected.
                if (mConnected) {
                    mConnected = false;
                    mCallback.onServiceDisconnected(mComponentName);
                }
            }
        }
    };

    private ServiceConnection createConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (mLocker) {
                    // A connection that was already unbound, or no service behind the intent.
                    if (mConnection != this || service == null) {
                        // A stale connection leaves mConnection alone. Only the current one is
                        // cleared on a null binder, so the next bindService binds anew.
                        if (mConnection == this) {
                            mConnection = null;
                        }
                        mLocker.notifyAll();
                        return;
                    }
                    mComponentName = name;
                    // The callback gets the binder before mConnected is set, and both happen under
                    // mLocker, so a waiter that wakes finds the controller already holding the
                    // binder.
                    mCallback.onServiceConnected(name, service);
                    mConnected = true;
                    mLocker.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (mLocker) {
                    if (mConnection != this) {
                        return;
                    }
                    // The connection is kept, because Android may reconnect the same
                    // ServiceConnection when the service restarts. That calls onServiceConnected
                    // again with this still as mConnection.
                    mConnected = false;
                    mCallback.onServiceDisconnected(name);
                    mLocker.notifyAll();
                }
            }

            @Override
            public void onBindingDied(ComponentName name) {
                synchronized (mLocker) {
                    if (mConnection != this) {
                        return;
                    }
                    // A dead binding never reconnects, so the connection is dropped here and
                    // unbound just after, outside the lock. The next bindService then binds
                    // afresh.
                    mConnection = null;
                    mConnected = false;
                    mCallback.onBindingDied(name);
                    mLocker.notifyAll();
                }
                try {
                    mContext.unbindService(this);
                } catch (Exception e) {
                    Log.e(TAG, "ServiceHandler, unbind failed: " + e.getMessage());
                }
            }
        };
    }
}
