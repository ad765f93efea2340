package de.norrebex.joinr.callbacks;

import android.location.Location;

import de.norrebex.joinr.application.AsyncTaskManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the callback for the current position which describes if the location can be estimated
 * or if the GPS-Signal times out.
 */
public class CurrentPositionCallback {


    /**
     * The instance of the {@link CurrentPositionCallback} class
     */
    private static CurrentPositionCallback msInstance;


    /**
     * Variables
     */
    private boolean mGPSCurrentlyTimedOut = false;
    /**
     * An ArrayList, so a listener registered twice is notified twice and unregisterCallback
     * removes only one entry.
     */
    private List<CurrentPositionListener> mListeners = new ArrayList<>();


    /**
     * Construct
     */
    private CurrentPositionCallback() {
    }


    /**
     * Method which returns the {@link CurrentPositionCallback} instance, creating it if needed.
     */
    public static CurrentPositionCallback getInstance() {
        if (msInstance == null) {
            msInstance = new CurrentPositionCallback();
        }
        return msInstance;
    }


    /**
     * Registers a listener for getting position updates.
     * @param callback the listener for the position changed event.
     */
    public void registerCallback(CurrentPositionListener callback) {
        mListeners.add(callback);
    }


    /**
     * Unregisters a listener, so no new callbacks will be fired.
     * @param callback the listed which should be removed from the callbacks
     */
    public void unregisterCallback(CurrentPositionListener callback) {
        mListeners.remove(callback);
    }


    /**
     * This method returns if the GPS signal is lost.
     * @return true if the gps signal reached a timeout, false otherwise
     */
    public boolean isGPSCurrentlyTimedOut() {
        // Set synchronously by the call methods, so this reflects the latest call even before
        // listeners have been notified.
        return mGPSCurrentlyTimedOut;
    }


    /**
     * Method which notifies all listeners that the location can be estimated.
     */
    public void callOnGetLocation(final Location location) {
        // Cleared before posting, so isGPSCurrentlyTimedOut() is already false right after this
        // call and when listeners run.
        mGPSCurrentlyTimedOut = false;
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Works on a copy so listeners may unregister themselves during the callback
                // without a ConcurrentModificationException.
                List<CurrentPositionListener> copy = new ArrayList<>(mListeners);
                for (CurrentPositionListener callback : copy) {
                    try {
                        // A failing listener is ignored so that the remaining listeners are still
                        // notified.
                        callback.onGetCurrentLocation(location);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Method which notifies all listeners that the location not be estimated (timeout).
     */
    public void callOnLocationTimeout() {
        // Set before posting, so callers see the timeout state immediately, even before listeners
        // run.
        mGPSCurrentlyTimedOut = true;
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<CurrentPositionListener> copy = new ArrayList<>(mListeners);
                for (CurrentPositionListener callback : copy) {
                    try {
                        callback.onLocationTimeout();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * This is the listener class for the position update callback. Whenever something changes with
     * the GPS module, the listeners here will be notified.
     */
    public interface CurrentPositionListener {


        /**
         * Method which notifies the listener that the location changed.
         * @param location the current location
         */
        void onGetCurrentLocation(Location location);


        /**
         * Method which notifies the listener if the location can no be determined anymore.
         */
        void onLocationTimeout();
    }
}
