/*
 * Listener for advertiser and scan events, delivered by SimpleBTAdvertiserCallbackManager; every
 * event method is an empty hook to override, and only onError must be implemented.
 */
package de.norrebex.joinr.bluetooth;

import android.support.annotation.NonNull;

public abstract class SimpleBTAdvertiserCallback {

    public enum ErrorType {
        SECURITY,
        HARDWARE,
        MISSING_PARAMS,
        ADVERTISE_ERROR,
        OTHER,
    }

    public void onBroadcastingStarted() {
    }

    public void onBroadcastingStopped() {
    }

    public void onBroadcastingTimeEvent(@NonNull String idString) {
    }

    public void onScanStarted() {
    }

    public void onScanStopped() {
    }

    public void onScanResult(@NonNull String id) {
    }

    public void onScanResultLost(@NonNull String id) {
    }

    public abstract void onError(@NonNull ErrorType error);
}
