/*
 * Ends the current group session when its broadcast arrives, by marking the session inactive with
 * listeners notified. The intent's action is not checked, so any intent delivered here has this
 * effect.
 */
package de.norrebex.joinr.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.norrebex.joinr.application.AsyncTaskManager;

/**
 * Receiver for handling actions triggered from the background.
 * Currently only stops tracking.
 */
public class GroupSessionStopTrackingReceiver extends BroadcastReceiver {

    public static final String ACTION_STOP_TRACKING = "de.norrebex.joinr.BROADCAST.ACTION.STOP_TRACKING";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // The session change is posted to the UI thread rather than run directly inside the
            // receiver.
            AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // stop location updates
                    GroupSessionHelper.getInstance(context).setActive(false, true);
                }
            });

        } catch (Exception e) {
            // do nothing
        }
    }
}
