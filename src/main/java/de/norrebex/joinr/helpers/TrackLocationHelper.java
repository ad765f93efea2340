/*
 * Starts and stops the location tracking service by binding and unbinding one shared connection.
 * Tracking counts as on exactly while that connection reports that it is bound.
 */
package de.norrebex.joinr.helpers;

import android.content.Context;
import android.content.Intent;

import de.norrebex.joinr.services.TrackLocationService;
import de.norrebex.joinr.services.parents.BoundService;

public class TrackLocationHelper {
    private static TrackLocationHelper msInstance = new TrackLocationHelper();

    private BoundService.ServiceConnection<TrackLocationService>
            mServiceConnection = new BoundService.ServiceConnection<>();

    public static void startTracking(Context context) {
        try {
            // Binding on the application context lets tracking outlive the calling screen and
            // matches the context that stopTracking unbinds from; BIND_AUTO_CREATE creates the
            // service if it is not yet running.
            context.getApplicationContext().bindService(
                    new Intent(context, TrackLocationService.class),
                    msInstance.mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void stopTracking(Context context) {
        try {
            context = context.getApplicationContext();
            context.unbindService(msInstance.mServiceConnection);
        } catch (Exception e) {
            // do nothing
        }
    }

    public static boolean isCurrentlyTracking() {
        return msInstance.mServiceConnection.isBound();
    }
}
