package de.norrebex.joinr.caches.resources;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Pending requests keyed by getKey(), so at most one request per type and id is held at a time.
 */
public class ResourceUpdateQueue {


    /**
     * Variables
     */
    private Map<String, ResourceUpdateRequest> mRequests = new HashMap<>();


    /**
     * Methods
     */
    @Nullable
    public ResourceUpdateRequest next() {
        // Returns any pending request in HashMap order, not insertion order, and does not remove
        // it. The caller must call finish() with its key.
        for (ResourceUpdateRequest r : mRequests.values()) {
            return r;
        }
        return null;
    }


    /**
     * Removes a request from the queue.
     * @param key the key of the request, as returned by {@link ResourceUpdateRequest#getKey()}
     */
    public void finish(String key) {
        if (TextUtils.isEmpty(key)) return;
        mRequests.remove(key);
    }


    /**
     * Adds a new request to the queue.
     * @param request the request to add
     */
    public void enqueue(ResourceUpdateRequest request) {
        if (request == null) return;
        // A request with an equal key replaces the earlier one, and the earlier callback is
        // dropped.
        mRequests.put(request.getKey(), request);
    }


    /**
     * Delete all requests.
     */
    public void clear() {
        mRequests.clear();
    }
}
