/*
 * Keeps a process-wide set of SimpleBTAdvertiserCallback listeners and fans each advertiser or
 * scan event out to all of them. Each on* method wraps its event in a Hook and passes it to
 * broadcastBTAdvertiserAction. That method hands a Runnable to AsyncTaskManager's runOnUiThread,
 * and the Runnable applies the Hook to every registered callback. Most event methods are
 * package-private and are called by SimpleBTAdvertiser, while registration and
 * onAdvertiseTimeEvent are public.
 */
package de.norrebex.joinr.bluetooth;

import android.support.annotation.NonNull;

import de.norrebex.joinr.application.AsyncTaskManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SimpleBTAdvertiserCallbackManager {

    /**
     * A HashSet, so registering the same callback twice keeps one entry and each event reaches it
     * once; delivery order is unspecified, and entries stay referenced until unregistered.
     */
    private static Set<SimpleBTAdvertiserCallback> sBTAdvertiserCallbacks = new HashSet<>();

    interface Hook {
        void onAction(@NonNull SimpleBTAdvertiserCallback cb);
    }

    static void onAdvertiseStart() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onBroadcastingStarted();
            }
        });
    }

    static void onAdvertiseStop() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onBroadcastingStopped();
            }
        });
    }

    /**
     * Public, unlike the other event methods, so code outside this package can report a time event
     * with the id string to all listeners.
     */
    public static void onAdvertiseTimeEvent(@NonNull final String idString) {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onBroadcastingTimeEvent(idString);
            }
        });
    }

    static void onScanStart() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onScanStarted();
            }
        });
    }

    static void onScanStop() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onScanStopped();
            }
        });
    }

    static void onScanResult(@NonNull final String id) {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onScanResult(id);
            }
        });
    }

    static void onScanResultLost(@NonNull final String id) {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onScanResultLost(id);
            }
        });
    }

    static void onErrorOther() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onError(SimpleBTAdvertiserCallback.ErrorType.OTHER);
            }
        });
    }

    static void onErrorHardware() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onError(SimpleBTAdvertiserCallback.ErrorType.HARDWARE);
            }
        });
    }

    static void onErrorSecurity() {
        broadcastBTAdvertiserAction(new Hook() {
            @Override
            public void onAction(@NonNull SimpleBTAdvertiserCallback cb) {
                cb.onError(SimpleBTAdvertiserCallback.ErrorType.SECURITY);
            }
        });
    }

    /**
     * Nothing here checks for null despite the annotation; a null entry is skipped at delivery.
     */
    public static void registerBTAdvertiserCallback(@NonNull SimpleBTAdvertiserCallback callback) {
        sBTAdvertiserCallbacks.add(callback);
    }

    public static void unregisterBTAdvertiserCallback(@NonNull SimpleBTAdvertiserCallback callback) {
        sBTAdvertiserCallbacks.remove(callback);
    }

    /**
     * The callback set is read when the Runnable runs, not when it is posted, so a callback
     * registered or removed in between is affected by this event.
     */
    static void broadcastBTAdvertiserAction(@NonNull final Hook action) {
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // iterate over a copy of the callback set to prevent concurrent modification
                // and allow callback manipulation (a.k.a. removing) within the onAction-method.
                for (SimpleBTAdvertiserCallback cb : new ArrayList<>(sBTAdvertiserCallbacks)) {
                    if (cb != null) {
                        // A callback that throws is skipped silently, and the remaining callbacks
                        // still receive the event.
                        try {
                            action.onAction(cb);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }

            }
        });
    }
}
