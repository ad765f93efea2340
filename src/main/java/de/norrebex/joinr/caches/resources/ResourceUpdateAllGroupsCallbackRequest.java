/*
 * Carries a request to refresh every group, together with the context and group callback it hands
 * back through its getters.
 */
package de.norrebex.joinr.caches.resources;

import android.content.Context;

import de.norrebex.joinr.api.API;

public class ResourceUpdateAllGroupsCallbackRequest extends ResourceUpdateRequest {


    /**
     * Variables
     */
    private Context context;
    private API.GroupCallback callback;


    /**
     * Construct
     */
    public ResourceUpdateAllGroupsCallbackRequest(Context context, API.GroupCallback callback) {
        // A null id makes isAll() true and the key "group_null", so enqueuing a second such
        // request replaces the first.
        super(ResourceUpdateType.GROUP, null);
        this.context = context;
        this.callback = callback;
    }


    /**
     * Getter
     */
    public Context getContext() {
        return context;
    }

    public API.GroupCallback getCallback() {
        return callback;
    }
}
