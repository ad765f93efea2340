/*
 * Stand-in for Google Maps' PolylineOptions (play-services-maps; see LatLng for why the maps client
 * is replaced): holds what a Polyline is drawn with. Defaults as documented for the real one:
 * black, 10 px wide, visible, not geodesic, not clickable.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;
    float mWidth = 10f;
    boolean mVisible = true;
    boolean mGeodesic;
    boolean mClickable;
    Cap mStartCap;
    Cap mEndCap;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public PolylineOptions startCap(Cap cap) {
        mStartCap = cap;
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        mEndCap = cap;
        return this;
    }
}
