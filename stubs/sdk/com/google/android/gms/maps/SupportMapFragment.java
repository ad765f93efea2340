/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps): the only maps build served is
 * the AndroidX one, whose SupportMapFragment is no android.support.v4.app.Fragment, and a real map
 * needs the Play services app, which the hosts this build runs on lack. Its view is an empty
 * FrameLayout that the stand-in GoogleMap measures camera fits against; getMapAsync hands over the
 * GoogleMap as soon as that view exists (at once if it already does).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext().getApplicationContext(), view);
        } else {
            mMap.setView(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverMap();
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            mMap.stopMyLocation();
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        mPendingCallbacks.add(callback);
        deliverMap();
    }

    private void deliverMap() {
        if (mMap == null || getView() == null) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mMap);
        }
    }
}
