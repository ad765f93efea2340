/*
 * Base request naming a resource type and an optional object id; subclasses add a context and a
 * callback, and the queue stores requests under the key built here.
 */
package de.norrebex.joinr.caches.resources;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class ResourceUpdateRequest {


    /**
     * Variables
     */
    private ResourceUpdateType type;
    private String objectId;


    /**
     * Construct
     */
    public ResourceUpdateRequest(ResourceUpdateType type, @Nullable String objectId) {
        this.type = type;
        this.objectId = objectId;
    }


    /**
     * Getter
     */
    public ResourceUpdateType getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * A null or empty id means the request covers every object of the type.
     */
    public boolean isAll() {
        return TextUtils.isEmpty(objectId);
    }

    public String getKey() {
        // The enum's toString prefix is joined with the id, e.g. USER and "7" give "user_7"; a
        // null id is appended as "null".
        return type + getObjectId();
    }
}
