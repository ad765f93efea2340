/*
 * Keeps a process-wide static set of focus-control listeners and broadcasts six input events to
 * them. Each public call method wraps one listener method in a Hook and hands it to callListeners,
 * which runs it for every registered listener in turn.
 */
package de.norrebex.joinr.myspin.callbacks.focus_control;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SimpleFocusControlCallback {

    /**
     * Because this is a set, adding the same listener twice registers it once, and iteration order
     * is not defined.
     */
    private static Set<SimpleFocusControlListener> sListeners = new HashSet<>();

    public static void addListener(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
        sListeners.add(simpleFocusControlListener);
    }

    public static void removeListener(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
        sListeners.remove(simpleFocusControlListener);
    }

    public static void callActionOk() {
        callListeners(new Hook() {
            @Override
            public void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
                simpleFocusControlListener.onActionOkClick();
            }
        });
    }

    public static void callActionBack() {
        callListeners(new Hook() {
            @Override
            public void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
                simpleFocusControlListener.onActionBackClick();
            }
        });
    }

    public static void callNextClick() {
        callListeners(new Hook() {
            @Override
            public void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
                simpleFocusControlListener.onNextClick();
            }
        });
    }

    public static void callPreviousClick() {
        callListeners(new Hook() {
            @Override
            public void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
                simpleFocusControlListener.onPreviousClick();
            }
        });
    }

    public static void callUpClick() {
        callListeners(new Hook() {
            @Override
            public void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
                simpleFocusControlListener.onUpClick();
            }
        });
    }

    public static void callDownClick() {
        callListeners(new Hook() {
            @Override
            public void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener) {
                simpleFocusControlListener.onDownClick();
            }
        });
    }

    private static void callListeners(@NonNull Hook hook) {
        // The try spans the whole loop, so an exception from one listener is swallowed and also
        // skips every listener after it in that dispatch.
        try {
            // Iterates a copy so that a listener may add or remove listeners, itself included,
            // during dispatch without breaking the loop.
            for (SimpleFocusControlListener listener : new ArrayList<>(sListeners)) {
                hook.onListenerAction(listener);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Lets each call method pass the single listener method it triggers, so iteration and error
     * handling live only in callListeners.
     */
    private interface Hook {
        void onListenerAction(@NonNull SimpleFocusControlListener simpleFocusControlListener);
    }

}
