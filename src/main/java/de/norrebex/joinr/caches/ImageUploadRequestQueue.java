/*
 * Tracks image upload requests that are still running, keyed by their id, and tells static
 * listeners on the UI thread about every change. processRequest is the entry point: a completed
 * request is removed from the list, any other is inserted or replaces the entry with the same id,
 * and then every registered listener gets onRequestCompleted or onRequestUpdated. The listener set
 * is static and shared by all instances. Single-request listeners wrap a caller's listener, pass
 * on only events for one id, and remove themselves after the first completion.
 */
package de.norrebex.joinr.caches;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.application.AsyncTaskManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageUploadRequestQueue {
    public interface RequestCompletedListener {
        void onRequestCompleted(@NonNull ImageUploadRequest request);
        void onRequestUpdated(@NonNull ImageUploadRequest request);
    }

    private static ImageUploadRequestQueue msInstance;
    /**
     * A HashSet, so registering the same listener object twice still gives one notification per
     * event.
     */
    private static Set<RequestCompletedListener> sRequestCompletedListeners = new HashSet<>();

    private List<ImageUploadRequest> mRequests = new ArrayList<>();


    // ----------------------------------------------------------------------------------------------------
    // Listener registration
    // ----------------------------------------------------------------------------------------------------
    public static void registerRequestCompletedListener(@NonNull RequestCompletedListener listener) {
        sRequestCompletedListeners.add(listener);
    }

    public static void unregisterRequestCompletedListener(@NonNull RequestCompletedListener listener) {
        sRequestCompletedListeners.remove(listener);
    }

    /**
     * The wrapper is not returned, so it can only leave the set by seeing a completion with the
     * same id; if the request's id is null it never matches and stays registered. Removing itself
     * during dispatch works because dispatch iterates a copy.
     */
    public static void registerRequestCompletedSingleListener(@NonNull final ImageUploadRequest imageUploadRequest,
                                                              @NonNull final RequestCompletedListener listener) {
        sRequestCompletedListeners.add(new RequestCompletedListener() {
            @Override
            public void onRequestCompleted(@NonNull ImageUploadRequest request) {
                if (imageUploadRequest.getId() != null && imageUploadRequest.getId().equals(request.getId())) {
                    sRequestCompletedListeners.remove(this);
                    listener.onRequestCompleted(request);
                }
            }

            @Override
            public void onRequestUpdated(@NonNull ImageUploadRequest request) {
                if (imageUploadRequest.getId() != null && imageUploadRequest.getId().equals(request.getId())) {
                    listener.onRequestUpdated(request);
                }
            }
        });
    }


    // ----------------------------------------------------------------------------------------------------
    // Private constructor
    // ----------------------------------------------------------------------------------------------------
    private ImageUploadRequestQueue() {
    }


    // ----------------------------------------------------------------------------------------------------
    // Singleton implementation
    // ----------------------------------------------------------------------------------------------------
    public static ImageUploadRequestQueue getInstance() {
        if (msInstance == null) {
            msInstance = new ImageUploadRequestQueue();
        }
        return msInstance;
    }


    // ----------------------------------------------------------------------------------------------------
    // Manage Storing
    // ----------------------------------------------------------------------------------------------------
    private synchronized void storeRequest(@NonNull ImageUploadRequest request) {
        // Scans from the end and replaces the first entry with an equal id, so ids stored through
        // here are unique; a request whose id is null never matches and is always appended.
        for (int i = mRequests.size()-1; i >= 0; i--) {
            ImageUploadRequest r = mRequests.get(i);
            if (r != null && r.getId() != null && r.getId().equals(request.getId())) {
                mRequests.set(i, request);
                return;
            }
        }
        mRequests.add(request);
    }

    /**
     * Removes one entry with an equal id; does nothing if none is stored.
     */
    private synchronized void popRequest(@NonNull ImageUploadRequest request) {
        for (int i = mRequests.size()-1; i >= 0; i--) {
            ImageUploadRequest r = mRequests.get(i);
            if (r != null && r.getId() != null && r.getId().equals(request.getId())) {
                mRequests.remove(i);
                return;
            }
        }
    }

    /**
     * Linear scan under the instance lock, so it cannot observe a half-finished store or pop.
     */
    @Nullable
    public synchronized ImageUploadRequest getRequest(@NonNull String requestId) {
        for (int i = mRequests.size()-1; i >= 0; i--) {
            ImageUploadRequest r = mRequests.get(i);
            if (r != null && r.getId() != null && r.getId().equals(requestId)) {
                return r;
            }
        }
        return null;
    }


    // ----------------------------------------------------------------------------------------------------
    // Manage Requests Processing
    // ----------------------------------------------------------------------------------------------------
    public void processRequest(@NonNull final ImageUploadRequest request) {
        // The list is updated synchronously before the UI-thread notification, so a listener that
        // calls getRequest already sees the new state.
        if (request.isCompleted()) {
            popRequest(request);
        } else {
            storeRequest(request);
        }

        // notify all listeners
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy so listeners, such as single-request wrappers, can unregister
                // during dispatch without a ConcurrentModificationException.
                ArrayList<RequestCompletedListener> listeners = new ArrayList<>(sRequestCompletedListeners);
                for (RequestCompletedListener listener : listeners) {
                    // Each listener's exception is caught, so one failing listener does not stop
                    // the others from being notified.
                    try {
                        if (request.isCompleted()) {
                            listener.onRequestCompleted(request);
                        } else {
                            listener.onRequestUpdated(request);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}
