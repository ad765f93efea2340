/*
 * Coalesces session-token refresh requests from many API callers into one refresh call. Each
 * public requestNewSessionToken overload wraps its listener in a queued wrapper and passes it to
 * the private overload. That overload, on a worker thread and under LISTENER_LOCK, starts
 * AuthAPI.requestUserRefreshToken only when the queue is empty, and then adds the wrapper. When
 * the refresh succeeds or fails, doListenerAction drains the whole queue and routes each wrapper
 * through a ListenerActionHook by its concrete type, so every caller queued while the refresh was
 * pending receives the same result.
 */
package de.norrebex.joinr.api.managers;

import android.support.annotation.NonNull;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.AuthAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.listeners.OnStringRequestListener;
import de.norrebex.joinr.api.listeners.OnStringRequestListener2;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RefreshTokenManager {

    /**
     * Guards mQueuedListeners. Both enqueueing and draining hold it, so a wrapper added after a
     * drain finds the set empty and starts a new refresh instead of waiting on one that has
     * already answered.
     */
    private final Object LISTENER_LOCK = new Object();

    /**
     * Wrappers waiting for the current refresh result; an empty set means no refresh is pending.
     * The wrapper classes do not override equals, so the HashSet keeps each wrapper by identity,
     * even two that wrap the same listener.
     */
    private Set<QueuedApiRequestListener> mQueuedListeners =
            new HashSet<>();

    private static RefreshTokenManager msInstance = null;

    private RefreshTokenManager() {

    }

    /**
     * Lazily creates the single instance on the first call and returns that same instance on later
     * calls.
     */
    public static RefreshTokenManager getInstance() {

        if (msInstance == null) {
            msInstance = new RefreshTokenManager();
        }

        return msInstance;
    }

    /**
     * Copies and clears the queue while holding the lock, then calls the hook outside the lock, so
     * a listener callback that queues a new request does not touch the set being iterated. Each
     * wrapper is cast to its concrete type and passed to the matching onAction overload. For
     * example, with one string wrapper and one object wrapper queued, the hook gets one call of
     * each kind and the set is left empty.
     */
    private void doListenerAction(@NonNull final ListenerActionHook actionHook) {

        ArrayList<QueuedApiRequestListener> listeners = new ArrayList<>();

        synchronized (LISTENER_LOCK) {
            listeners.addAll(mQueuedListeners);
            mQueuedListeners.clear();
        }

        // A wrapper that matches none of the three subclasses falls through every branch and is
        // dropped without a call.
        for (final QueuedApiRequestListener listener : listeners) {

            if (listener instanceof QueuedApiObjectRequestListener) {
                final QueuedApiObjectRequestListener queuedObjectRequestListener =
                        (QueuedApiObjectRequestListener) listener;
                actionHook.onAction(queuedObjectRequestListener);
            } else if (listener instanceof QueuedApiArrayRequestListener) {
                final QueuedApiArrayRequestListener queuedArrayRequestListener =
                        (QueuedApiArrayRequestListener) listener;
                actionHook.onAction(queuedArrayRequestListener);
            } else if (listener instanceof QueuedApiStringRequestListener) {
                final QueuedApiStringRequestListener queuedStringRequestListener =
                        (QueuedApiStringRequestListener) listener;
                actionHook.onAction(queuedStringRequestListener);
            }
        }
    }

    private void requestNewSessionToken(final QueuedApiRequestListener queuedListener) {
        // Runs on an AsyncTaskManager worker thread, so the caller neither waits for the lock nor
        // for the refresh call.
        AsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {

                Logr.e("REFRESH_TOKEN_MGR", "call to request new session token - queue size: "
                        + mQueuedListeners.size());

                synchronized (LISTENER_LOCK) {
                    // only the first queued listener triggers a refresh request
                    if (mQueuedListeners.size() == 0) {

                        // Sends the stored refresh token. Whatever string the call yields is
                        // forwarded unchanged to every waiting listener.
                        AuthAPI.requestUserRefreshToken(SessionCompat.getRefreshToken(), new API.ApiStringCallback() {
                            @Override
                            public void onSuccess(final String result) {
                                // On success the queue is drained, and only listeners that also
                                // implement the ...2 interfaces get onRefreshTokenSuccess.
                                // Listeners of the plain interfaces are still removed from the
                                // queue, but without a call.
                                doListenerAction(new ListenerActionHook() {
                                    @Override
                                    public void onAction(QueuedApiObjectRequestListener listener) {
                                        if(listener.objectListener != null &&
                                                listener.objectListener instanceof
                                                        OnJsonObjectRequestListener2) {
                                            ((OnJsonObjectRequestListener2) listener.objectListener)
                                                    .onRefreshTokenSuccess(result);
                                        }
                                    }

                                    @Override
                                    public void onAction(QueuedApiArrayRequestListener listener) {
                                        if(listener.arrayListener != null &&
                                                listener.arrayListener instanceof
                                                        OnJsonArrayRequestListener2) {
                                            ((OnJsonArrayRequestListener2) listener.arrayListener)
                                                    .onRefreshTokenSuccess(result);
                                        }
                                    }

                                    @Override
                                    public void onAction(QueuedApiStringRequestListener listener) {
                                        if(listener.stringRequestListener != null &&
                                                listener.stringRequestListener instanceof
                                                        OnStringRequestListener2) {
                                            ((OnStringRequestListener2) listener.stringRequestListener)
                                                    .onRefreshTokenSuccess(result);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(final ApiErrorType errorType) {
                                // On failure the same drain runs, and the ApiErrorType is
                                // delivered through onRefreshTokenFailure to the ...2 listeners.
                                doListenerAction(new ListenerActionHook() {
                                    @Override
                                    public void onAction(QueuedApiObjectRequestListener listener) {
                                        if(listener.objectListener != null &&
                                                listener.objectListener instanceof
                                                        OnJsonObjectRequestListener2) {
                                            ((OnJsonObjectRequestListener2) listener.objectListener)
                                                    .onRefreshTokenFailure(errorType);
                                        }
                                    }

                                    @Override
                                    public void onAction(QueuedApiArrayRequestListener listener) {
                                        if(listener.arrayListener != null &&
                                                listener.arrayListener instanceof
                                                        OnJsonArrayRequestListener2) {
                                            ((OnJsonArrayRequestListener2) listener.arrayListener)
                                                    .onRefreshTokenFailure(errorType);
                                        }
                                    }

                                    @Override
                                    public void onAction(QueuedApiStringRequestListener listener) {
                                        if(listener.stringRequestListener != null &&
                                                listener.stringRequestListener instanceof
                                                        OnStringRequestListener2) {
                                            ((OnStringRequestListener2) listener.stringRequestListener)
                                                    .onRefreshTokenFailure(errorType);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // Added after the emptiness check, so the first caller sees zero and starts
                    // the refresh, while later callers find the set non-empty and only wait.
                    // Example: three calls before the response give one refresh request and three
                    // callbacks carrying its result.
                    mQueuedListeners.add(queuedListener);
                }
            }
        });
    }

    /**
     * The three public overloads differ only in the wrapper they build. The wrapper records which
     * listener interface the caller used, so the hook can pick the matching callback.
     */
    public void requestNewSessionToken(final OnStringRequestListener listener) {
        requestNewSessionToken(new QueuedApiStringRequestListener(listener));
    }

    public void requestNewSessionToken(final OnJsonObjectRequestListener listener) {
        requestNewSessionToken(new QueuedApiObjectRequestListener(listener));
    }

    public void requestNewSessionToken(final OnJsonArrayRequestListener listener) {
        requestNewSessionToken(new QueuedApiArrayRequestListener(listener));
    }

    /**
     * Marker supertype with no state, which lets one set hold all three wrapper kinds.
     */
    private static class QueuedApiRequestListener {

    }

    private static class QueuedApiStringRequestListener extends QueuedApiRequestListener {

        private OnStringRequestListener stringRequestListener;

        private QueuedApiStringRequestListener(OnStringRequestListener listener) {
            super();

            this.stringRequestListener = listener;
        }
    }

    private static class QueuedApiObjectRequestListener extends QueuedApiRequestListener {

        private OnJsonObjectRequestListener objectListener;

        private QueuedApiObjectRequestListener(OnJsonObjectRequestListener listener) {
            super();

            this.objectListener = listener;
        }
    }

    private static class QueuedApiArrayRequestListener extends QueuedApiRequestListener {

        private OnJsonArrayRequestListener arrayListener;

        private QueuedApiArrayRequestListener(OnJsonArrayRequestListener listener) {
            super();

            this.arrayListener = listener;
        }
    }

    /**
     * One overload per wrapper kind. doListenerAction chooses the overload from the runtime type,
     * so each outcome (success or failure) is written once per listener kind.
     */
    private interface ListenerActionHook {
        void onAction(QueuedApiObjectRequestListener listener);
        void onAction(QueuedApiArrayRequestListener listener);
        void onAction(QueuedApiStringRequestListener listener);
    }
}
