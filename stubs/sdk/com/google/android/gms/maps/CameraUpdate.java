/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps; see OnMapReadyCallback for why the
 * maps client is replaced): one camera change, applied by the stand-in GoogleMap. Fitting bounds
 * uses Web Mercator with the map's size in dp (256 dp wide world at zoom 0), so the result depends
 * on the map view's laid-out size, or on the size given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final Float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /**
     * The camera after this update, from the current one on a map of the given size in pixels.
     */
    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (mBounds == null) {
            LatLng target = mTarget != null ? mTarget : current.target;
            float zoom = mZoom != null ? clampZoom(mZoom) : current.zoom;
            return new CameraPosition(target, zoom);
        }
        int width = mWidth;
        int height = mHeight;
        if (width < 0) {
            if (mapWidth <= 0 || mapHeight <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view. Either wait until layout has occurred "
                        + "or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify the map's dimensions.");
            }
            width = mapWidth;
            height = mapHeight;
        }
        double usableWidth = (width - 2.0 * mPadding) / density;
        double usableHeight = (height - 2.0 * mPadding) / density;
        if (usableWidth <= 0 || usableHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = mBounds.southwest.longitude;
        double lngSpan = ((mBounds.northeast.longitude - west) % 360.0 + 360.0) % 360.0;
        double ySouth = mercatorY(mBounds.southwest.latitude);
        double yNorth = mercatorY(mBounds.northeast.latitude);
        double xFraction = lngSpan / 360.0;
        double yFraction = ySouth - yNorth;
        double zoom = MAX_ZOOM;
        if (xFraction > 0) {
            zoom = Math.min(zoom, log2(usableWidth / (256.0 * xFraction)));
        }
        if (yFraction > 0) {
            zoom = Math.min(zoom, log2(usableHeight / (256.0 * yFraction)));
        }
        LatLng center = new LatLng(inverseMercatorY((ySouth + yNorth) / 2.0), west + lngSpan / 2.0);
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    /**
     * Web Mercator y as a fraction of the world's height, 0 at the top.
     */
    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double inverseMercatorY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
