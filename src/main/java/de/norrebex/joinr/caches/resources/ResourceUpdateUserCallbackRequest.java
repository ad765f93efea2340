/*
 * Carries a request to refresh one user, or all users when the id is null or empty, along with the
 * context and user callback returned by its getters.
 */
package de.norrebex.joinr.caches.resources;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;

public class ResourceUpdateUserCallbackRequest extends ResourceUpdateRequest {


    /**
     * Variables
     */
    private Context context;
    private API.UserCallback callback;


    /**
     * Construct
     */
    public ResourceUpdateUserCallbackRequest(Context context, @Nullable String objectId, API.UserCallback callback) {
        // Keys come out as "user_" plus the id, so a repeated request for the same user replaces
        // the queued one rather than adding another.
        super(ResourceUpdateType.USER, objectId);
        this.context = context;
        this.callback = callback;
    }


    /**
     * Getter
     */
    public Context getContext() {
        return context;
    }

    public API.UserCallback getCallback() {
        return callback;
    }
}
