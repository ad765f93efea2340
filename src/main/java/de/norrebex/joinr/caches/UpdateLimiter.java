/*
 * Throttles updates: the listener fires at once on the first request, and later requests within
 * the interval collapse into a single trailing update that fires when the interval ends. The
 * Handler is tied to the thread that builds the limiter.
 */
package de.norrebex.joinr.caches;

import android.os.Handler;

public class UpdateLimiter {
    public interface OnUpdateIntervalListener {
        void onUpdateInterval();
    }

    private boolean mUpdateScheduled;
    private boolean mBlocked;
    private OnUpdateIntervalListener mListener;
    private Handler mHandler;
    private int mUpdateInterval;


    // ----------------------------------------------------------------------------------------------------
    // Package constructor
    // ----------------------------------------------------------------------------------------------------
    UpdateLimiter() {
        // Uses a 5000 ms interval; package-private, so only code in this package can use the
        // default.
        this(5000);
    }


    // ----------------------------------------------------------------------------------------------------
    // Public constructor
    // ----------------------------------------------------------------------------------------------------
    public UpdateLimiter(int updateInterval) {
        mUpdateScheduled = false;
        mBlocked = false;
        // A Handler built with no arguments binds to the Looper of the constructing thread, so the
        // unblock runnable runs on that thread.
        mHandler = new Handler();
        mUpdateInterval = updateInterval;
    }


    // ----------------------------------------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------------------------------------
    public synchronized void scheduleUpdate() {
        // Example with 5000 ms: a call at t=0 fires the listener and blocks until 5000; calls at
        // 1000 and 3000 only set the flag; at 5000 the runnable unblocks and calls scheduleUpdate
        // again, which fires once and blocks until 10000.
        if (!mBlocked) {
            mBlocked = true;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (UpdateLimiter.this) {
                        mBlocked = false;
                        if (mUpdateScheduled) {
                            mUpdateScheduled = false;
                            // Re-entering the method while holding the monitor works because Java
                            // locks are reentrant.
                            scheduleUpdate();
                        }
                    }
                }
            }, mUpdateInterval);

            // The listener runs synchronously on the calling thread while the lock is held.
            onUpdateInterval();
        } else if (!mUpdateScheduled) {
            mUpdateScheduled = true;
        }
    }


    // ----------------------------------------------------------------------------------------------------
    // Getter / Setter
    // ----------------------------------------------------------------------------------------------------
    public void setListener(OnUpdateIntervalListener listener) {
        mListener = listener;
    }

    public void onUpdateInterval() {
        if (mListener != null) mListener.onUpdateInterval();
    }
}
