/*
 * Carries a request to refresh one group, or all groups when the id is null or empty, plus the
 * context and single-group callback to hand back to whoever processes it.
 */
package de.norrebex.joinr.caches.resources;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;

public class ResourceUpdateGroupCallbackRequest extends ResourceUpdateRequest {


    /**
     * Variables
     */
    private Context context;
    private API.GroupSingleCallback callback;


    /**
     * Construct
     */
    public ResourceUpdateGroupCallbackRequest(Context context, @Nullable String id, API.GroupSingleCallback callback) {
        // The key is "group_" plus the id, e.g. "group_42"; a null id gives "group_null", the same
        // key as an all-groups request, so the queue keeps only the later of the two.
        super(ResourceUpdateType.GROUP, id);
        this.context = context;
        this.callback = callback;
    }


    /**
     * Getter
     */
    public Context getContext() {
        return context;
    }

    public API.GroupSingleCallback getCallback() {
        return callback;
    }
}
