/*
 * Shows a route waypoint in a map bottom sheet: title, location name, description, an image, and a
 * marker icon with dashed connector lines above and below. applyWayPoint stores the waypoint and
 * fills the views only while the view is attached to a window; getWayPoint returns whatever was
 * last stored. The views come from a layout inflated in init and are bound in onFinishInflate.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

public class MapWayPointBottomSheet extends ConstraintLayout {


    @BindView(R.id.waypoint_title)
    TextView titleText;
    @BindView(R.id.waypoint_location)
    TextView locationText;
    @BindView(R.id.waypoint_description)
    TextView descriptionText;
    @BindView(R.id.waypoint_image)
    ImageView placeImage;
    @BindView(R.id.marker_icon)
    ImageView markerImage;
    @BindView(R.id.ic_dash_line_top)
    View icDashLineTop;
    @BindView(R.id.ic_dash_line_bottom)
    View icDashLineBottom;

    private Unbinder mUnbinder;
    /**
     * Kept even when applyWayPoint is called while detached, but nothing in this class re-applies
     * it on attach; the caller has to call applyWayPoint again.
     */
    private Waypoint mWayPoint;


    public MapWayPointBottomSheet(Context context) {
        super(context);
        init();
    }

    public MapWayPointBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapWayPointBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mUnbinder = ButterKnife.bind(this);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mUnbinder != null) {
                mUnbinder.unbind();
            }
        } catch (Exception ex) {}

        super.finalize();
    }



    public void applyWayPoint(Waypoint wayPoint) {
        mWayPoint = wayPoint;

        // While detached, the waypoint is only stored and no view is touched.
        if (isAttachedToWindow()) {
            if (mWayPoint != null) {
                titleText.setText(wayPoint.getTitle());
                locationText.setText(wayPoint.getFormattedLocationName());
                descriptionText.setText(wayPoint.getDescriptionText());

                // Cleared first so the previous waypoint's image does not remain when the new one
                // has no image or is still loading.
                placeImage.setImageBitmap(null);
                // A local image path takes precedence over the server thumbnail; with neither, or
                // with an empty thumbnail url, the image stays blank.
                if (wayPoint.getLocalImagePath() != null) {
                    PicassoImageLoader.getInstance(getContext()).loadImage(wayPoint.getLocalImagePath(), placeImage, null);
                } else {
                    if (wayPoint.getImage() != null) {
                        String resourceThumbnailUrl = wayPoint.getImage().getResourceThumbnailUrl();
                        if (!TextUtils.isEmpty(resourceThumbnailUrl)) {
                            PicassoImageLoader.getInstance(getContext()).loadImage(resourceThumbnailUrl, placeImage, null);
                        }
                    }
                }

                // start hides the upper line, end hides the lower line, and marker shows both, so
                // consecutive sheets form one connected chain. Any other type string leaves the
                // marker and lines as the previous waypoint set them.
                switch (wayPoint.getType()) {
                    case "start": {
                        markerImage.setImageResource(R.drawable.ic_map_start);

                        icDashLineTop.setVisibility(View.GONE);
                        icDashLineBottom.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "end": {
                        icDashLineTop.setVisibility(View.VISIBLE);
                        icDashLineBottom.setVisibility(View.GONE);
                        markerImage.setImageResource(R.drawable.ic_waypoint_end);
                        break;
                    }
                    case "marker": {
                        markerImage.setImageResource(R.drawable.ic_waypoint);

                        icDashLineTop.setVisibility(View.VISIBLE);
                        icDashLineBottom.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                // A null waypoint resets to the middle-marker look with both lines visible and all
                // text and the image cleared.
                markerImage.setImageResource(R.drawable.ic_waypoint);

                icDashLineTop.setVisibility(View.VISIBLE);
                icDashLineBottom.setVisibility(View.VISIBLE);

                titleText.setText(null);
                locationText.setText(null);
                descriptionText.setText(null);
                placeImage.setImageBitmap(null);
            }
        }
    }

    public Waypoint getWayPoint() {
        return mWayPoint;
    }



    private void init() {
        // Converts 8dp to pixels for the current density, for example 16px at density 2.0, and
        // inflates the waypoint layout into this view.
        int defaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
        setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        inflate(getContext(), R.layout.view_map_bottom_sheet_waypoint, this);
    }
}
