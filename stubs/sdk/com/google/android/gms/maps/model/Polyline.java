/*
 * Stand-in for Google Maps' Polyline (play-services-maps; see LatLng for why the maps client is
 * replaced): what the stand-in GoogleMap.addPolyline keeps, so a run can read the line drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;
    private final boolean mVisible;
    private final boolean mGeodesic;
    private final boolean mClickable;
    private final Cap mStartCap;
    private final Cap mEndCap;

    /**
     * Made by the stand-in GoogleMap.addPolyline.
     */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mVisible = options.mVisible;
        mGeodesic = options.mGeodesic;
        mClickable = options.mClickable;
        mStartCap = options.mStartCap;
        mEndCap = options.mEndCap;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public Cap getStartCap() {
        return mStartCap;
    }

    public Cap getEndCap() {
        return mEndCap;
    }
}
