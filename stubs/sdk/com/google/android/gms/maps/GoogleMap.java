/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps): the only maps build served is the
 * AndroidX one, whose SupportMapFragment is no support-library Fragment, and a real map needs the
 * Play services app, which the hosts this build runs on lack. This map draws nothing; it keeps what
 * the app sets (markers, camera, UI settings, info-window adapter, listeners, the one shown info
 * window); a run reads its markers (getMarkers) and long-presses it (longClickMap). The
 * my-location layer takes its fixes from android.location.LocationManager.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final Marker.Owner mMarkerOwner = new MarkerOwner();
    private View mView;
    private int mNextId;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    private Marker mInfoWindowMarker;

    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private final LocationListener mMyLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context, View view) {
        mContext = context;
        mView = view;
    }

    void setView(View view) {
        mView = view;
    }

    // ---- what the app calls ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (mNextId++), options, mMarkerOwner);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Positions to pixels on the map view, for the camera and view size of this moment.
     */
    public Projection getProjection() {
        return new Projection(mCameraPosition, mView != null ? mView.getWidth() : 0,
                mView != null ? mView.getHeight() : 0, mContext.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The camera is at its goal at once, and the callback hears so.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update);
        if (callback != null) callback.onFinish();
    }

    /**
     * Like the real layer, this needs the fine or coarse location permission; it then follows the
     * GPS and network providers of LocationManager and reports each fix to the
     * OnMyLocationChangeListener, starting with the newest one already known.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        if (!enabled) {
            stopMyLocation();
            return;
        }
        if (mContext.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED
                && mContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = true;
        LocationManager manager = locationManager();
        List<String> providers = manager.getAllProviders();
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, mMyLocationListener, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
        }
        if (newest != null) {
            final Location first = newest;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMyLocation == null) {
                        onMyLocation(first);
                    }
                }
            });
        }
    }

    /**
     * Nothing is fetched or drawn here, so the map has loaded once its view has a size: the
     * callback runs once, at once if the view has been laid out, else after its first layout.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            callback.onMapLoaded();
            return;
        }
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mView.getWidth() > 0 && mView.getHeight() > 0) {
                    mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callback.onMapLoaded();
                }
            }
        });
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    // ---- what a run reads ----

    /**
     * The markers on the map (not removed), in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    // ---- what a run does as the user ----

    public void longClickMap(LatLng point) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(point);
        }
    }

    // ---- inside ----

    private void changeCamera(CameraUpdate update) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int width = mView != null ? mView.getWidth() : 0;
        int height = mView != null ? mView.getHeight() : 0;
        CameraPosition next = update.apply(mCameraPosition, width, height, density);
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        mCameraPosition = next;
    }

    private void onMyLocation(Location location) {
        if (!mMyLocationEnabled) {
            return;
        }
        mMyLocation = location;
        if (mOnMyLocationChangeListener != null) {
            mOnMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    void stopMyLocation() {
        if (mMyLocationEnabled) {
            mMyLocationEnabled = false;
            locationManager().removeUpdates(mMyLocationListener);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private final class MarkerOwner implements Marker.Owner {

        /**
         * Only one info window is shown at a time. The adapter is asked each time, so showing
         * again renders afresh; without an adapter view the default window needs a title.
         */
        @Override
        public void showInfoWindow(Marker marker) {
            View view = null;
            if (mInfoWindowAdapter != null) {
                view = mInfoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = mInfoWindowAdapter.getInfoContents(marker);
                }
            }
            if (view == null && marker.getTitle() == null) {
                return;
            }
            if (view != null) {
                // The real map measures and lays out the adapter's view at its wrapped size to
                // draw it, so its children have their places.
                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(unspecified, unspecified);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            mInfoWindowMarker = marker;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (mInfoWindowMarker == marker) {
                mInfoWindowMarker = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return mInfoWindowMarker == marker;
        }

        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            mMarkers.remove(marker);
        }
    }
}
