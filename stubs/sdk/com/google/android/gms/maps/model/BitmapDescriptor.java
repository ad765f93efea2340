/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps; see LatLng for why the maps
 * client is replaced): holds the bitmap or drawable resource id a marker icon was made from, so a
 * run can read a marker's icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /**
     * The bitmap given to BitmapDescriptorFactory.fromBitmap, or null.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The id given to BitmapDescriptorFactory.fromResource, or 0.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
