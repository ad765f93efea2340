/*
 * Stand-in for Google Maps' Projection (play-services-maps; see GoogleMap for why the maps client is
 * replaced): turns a position into pixels on the map view, with Web Mercator at the camera's zoom
 * (a 256 dp wide world at zoom 0, as CameraUpdate fits bounds) around the camera target in the
 * view's centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final float mDensity;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mDensity = density;
    }

    public Point toScreenLocation(LatLng location) {
        double world = 256.0 * mDensity * Math.pow(2.0, mCamera.zoom);
        double dx = (location.longitude - mCamera.target.longitude) / 360.0 * world;
        double dy = (CameraUpdate.mercatorY(location.latitude) - CameraUpdate.mercatorY(mCamera.target.latitude)) * world;
        return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
    }
}
