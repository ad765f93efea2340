/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps; see LatLng for why the maps
 * client is replaced): holds the bitmap or drawable resource id a marker icon was made from.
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
}
