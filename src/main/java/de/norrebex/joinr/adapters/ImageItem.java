package de.norrebex.joinr.adapters;

import android.support.annotation.DrawableRes;

/**
 * One page of the ProfilePictureAdapter: the drawable it shows.
 */
public class ImageItem {

    @DrawableRes
    private final int resourceId;

    public ImageItem(@DrawableRes int resourceId) {
        this.resourceId = resourceId;
    }

    @DrawableRes
    public int getResourceId() {
        return resourceId;
    }
}
