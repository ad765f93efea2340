package de.norrebex.joinr.utils.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Root of the map screen. The map draws an info window as a picture, so its buttons never get a
 * touch. While a marker's window is shown, every touch is also handed to the window's view, moved
 * into its coordinates: the window sits centred above the marker, lifted by the bottom offset.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap mMap;
    private int mBottomOffsetPixels;
    private Marker mMarker;
    private View mInfoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param map                the map whose info windows get touches
     * @param bottomOffsetPixels the gap between the marker's position and the window's bottom edge
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.mMap = map;
        this.mBottomOffsetPixels = bottomOffsetPixels;
    }

    /**
     * Called by the info window adapter with the view it hands to the map. The view's tag keeps
     * the marker, so the view's OnInfoWindowElemTouchListeners know which marker was tapped.
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.mMarker = marker;
        this.mInfoWindow = infoWindow;
        infoWindow.setTag(marker);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (mMap != null && mMarker != null && mInfoWindow != null && mMarker.isInfoWindowShown()) {
            Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());

            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(-point.x + (mInfoWindow.getWidth() / 2f),
                    -point.y + mInfoWindow.getHeight() + mBottomOffsetPixels);
            handled = mInfoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // A touch the window does not take goes on to the map, which can close the window or move the camera.
        return handled || super.dispatchTouchEvent(ev);
    }
}
