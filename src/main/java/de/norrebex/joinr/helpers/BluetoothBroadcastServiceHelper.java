/*
 * Starts, refreshes and stops a bound broadcast service through one shared connection held by a
 * static instance, so every caller sees the same bound state. The first start binds with the start
 * intent, which carries the data as an extra. Later starts and resets hand their intent straight
 * to the service that is already bound.
 */
package de.norrebex.joinr.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import de.norrebex.joinr.services.BluetoothBroadcastService;
import de.norrebex.joinr.services.parents.BoundService;

public class BluetoothBroadcastServiceHelper {
    // singleton pattern
    private static BluetoothBroadcastServiceHelper msInstance = new BluetoothBroadcastServiceHelper();

    private BoundService.ServiceConnection<BluetoothBroadcastService>
            mServiceConnection = new BoundService.ServiceConnection<>();

    public static void startBluetoothBroadcast(Context context, @NonNull String data) {
        try {
            // Binding and unbinding both go through the application context, so the binding is not
            // tied to a calling screen and stop unbinds from the same context that start used.
            context = context.getApplicationContext();
            final Intent intent = new Intent(context, BluetoothBroadcastService.class)
                    .setAction("services.BluetoothBroadcastService.ACTION_START_SHARING")
                    .putExtra("data", data);
            if (!msInstance.mServiceConnection.isBound())
                context.bindService(intent, msInstance.mServiceConnection, Context.BIND_AUTO_CREATE);
            else {
                msInstance.mServiceConnection.getService().handleIntent(intent);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void resetBluetoothBroadcastTime(Context context) {
        try {
            context = context.getApplicationContext();
            // Reset sends the start action with no data extra, and only when the service is both
            // bound and running; otherwise it does nothing.
            if (msInstance.mServiceConnection.isBound() && BluetoothBroadcastService.isRunning()) {
                msInstance.mServiceConnection.getService().handleIntent(
                        new Intent("services.BluetoothBroadcastService.ACTION_START_SHARING")
                );
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void stopBluetoothBroadcast(Context context) {
        try {
            context = context.getApplicationContext();
            // Any exception, such as the one unbindService throws for a connection that is not
            // bound, is swallowed.
            context.unbindService(msInstance.mServiceConnection);
        } catch (Exception e) {
            // do nothing
        }
    }
}
