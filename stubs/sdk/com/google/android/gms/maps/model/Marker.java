/*
 * Stand-in for Google Maps' Marker (play-services-maps; see LatLng for why the maps client is
 * replaced). It keeps its state (position, title, snippet, tag, icon, anchor, info-window anchor,
 * z-index, removed); showing, hiding and removing go through the stand-in GoogleMap that made it
 * (its Owner), which keeps the one shown info window.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * The wiring to the stand-in GoogleMap that made this marker (not part of the real API).
     */
    public interface Owner {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void remove(Marker marker);
    }

    private final String mId;
    private final Owner mOwner;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private Object mTag;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private float mInfoWindowAnchorU = 0.5f;
    private float mInfoWindowAnchorV = 0f;
    private float mZIndex;
    private boolean mRemoved;

    /**
     * Made by the stand-in GoogleMap.addMarker.
     */
    public Marker(String id, MarkerOptions options, Owner owner) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position set in MarkerOptions");
        }
        mId = id;
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mZIndex = options.mZIndex;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setInfoWindowAnchor(float u, float v) {
        mInfoWindowAnchorU = u;
        mInfoWindowAnchorV = v;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    /**
     * Nothing in this build turns markers, so this stays 0.
     */
    public float getRotation() {
        return 0f;
    }

    public void showInfoWindow() {
        if (!mRemoved) {
            mOwner.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        mOwner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return !mRemoved && mOwner.isInfoWindowShown(this);
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mOwner.remove(this);
        }
    }

}
