/*
 * Stand-in for Google Maps' CameraPosition (play-services-maps; see LatLng for why the maps client
 * is replaced): where the stand-in GoogleMap's camera looks, so a run can read it through
 * GoogleMap.getCameraPosition().
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
