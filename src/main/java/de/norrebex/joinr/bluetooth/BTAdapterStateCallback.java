package de.norrebex.joinr.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Static registry that tells its callbacks when the Bluetooth adapter has turned on or off. It is
 * fed by an instance of itself that JoinrApp registers for BluetoothAdapter.ACTION_STATE_CHANGED,
 * so callbacks run on the main thread, where broadcasts are delivered.
 */
public class BTAdapterStateCallback extends BroadcastReceiver {

    public interface BTStateCallback {
        void onBTTurnedOn();

        void onBTTurnedOff();
    }

    /**
     * A set, so a callback registered twice is told once.
     */
    private static final Set<BTStateCallback> sCallbacks = new HashSet<>();

    public static synchronized void registerCallback(BTStateCallback callback) {
        sCallbacks.add(callback);
    }

    public static synchronized void unregisterCallback(BTStateCallback callback) {
        sCallbacks.remove(callback);
    }

    /**
     * Only the final states are passed on; the turning-on and turning-off steps are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // A copy, so callbacks can register or unregister while they are told.
        ArrayList<BTStateCallback> callbacks;
        synchronized (BTAdapterStateCallback.class) {
            callbacks = new ArrayList<>(sCallbacks);
        }
        for (BTStateCallback callback : callbacks) {
            if (state == BluetoothAdapter.STATE_ON) {
                callback.onBTTurnedOn();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                callback.onBTTurnedOff();
            }
        }
    }
}
