/*
 * Builds map marker images: each getter picks a drawable and scales it to a fixed dp size
 * converted to pixels, and the descriptor variants wrap the result for the maps library. Waypoint,
 * start and end markers choose between a big and a small size. User markers (me, member, leader)
 * use one size and choose an active or inactive drawable. A separate helper greys out a bitmap for
 * inactive states.
 */
package de.norrebex.joinr.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.ImageUtils;

public class MapMarkersHelper {

    /**
     * Sizes are in dp and go through dpToPx before scaling: user markers are 25, and point markers
     * are 50 when big and 35 when small.
     */
    private static final int USER_SIZE_DEFAULT = 25, WP_SIZE_BIG = 50, WP_SIZE_SMALL = 35;

    public static Bitmap getWaypointBitmap(boolean big) {
        return ImageUtils.getSizedBitmap(
                R.drawable.ic_icon_map_waypoint,
                AndroidUtils.dpToPx(big ? WP_SIZE_BIG : WP_SIZE_SMALL));
    }

    public static BitmapDescriptor getWaypointBitmapDescriptor(boolean big) {
        // Each descriptor call builds a new bitmap; nothing is cached between calls.
        return BitmapDescriptorFactory.fromBitmap(getWaypointBitmap(big));
    }

    public static Bitmap getStartPointBitmap(boolean big) {
        return ImageUtils.getSizedBitmap(
                R.drawable.ic_map_start,
                AndroidUtils.dpToPx(big ? WP_SIZE_BIG : WP_SIZE_SMALL));
    }

    public static BitmapDescriptor getStartPointBitmapDescriptor(boolean big) {
        return BitmapDescriptorFactory.fromBitmap(getStartPointBitmap(big));
    }

    public static Bitmap getEndPointBitmap(boolean big) {
        return ImageUtils.getSizedBitmap(
                R.drawable.ic_icon_map_dest,
                AndroidUtils.dpToPx(big ? WP_SIZE_BIG : WP_SIZE_SMALL));
    }

    public static BitmapDescriptor getEndPointBitmapDescriptor(boolean big) {
        return BitmapDescriptorFactory.fromBitmap(getEndPointBitmap(big));
    }

    /* Me */

    public static Bitmap getMapMarkerMeBitmap(boolean active) {
        // Inactive me markers reuse the inactive member drawable, so the two look the same once
        // inactive.
        return ImageUtils.getSizedBitmap(
                getMapMarkerMeResId(active),
                AndroidUtils.dpToPx(USER_SIZE_DEFAULT));
    }

    public static BitmapDescriptor getMapMarkerMeBitmapDescriptor(boolean active) {
        return BitmapDescriptorFactory.fromBitmap(getMapMarkerMeBitmap(active));
    }

    /* Member */

    public static Bitmap getMapMarkerMemberBitmap(boolean active) {
        return ImageUtils.getSizedBitmap(
                getMapMarkerMemberResId(active),
                AndroidUtils.dpToPx(USER_SIZE_DEFAULT));
    }

    public static BitmapDescriptor getMapMarkerMemberBitmapDescriptor(boolean active) {
        return BitmapDescriptorFactory.fromBitmap(getMapMarkerMemberBitmap(active));
    }

    /* LeadR */

    public static Bitmap getMapMarkerLeadrBitmap(boolean active) {
        return ImageUtils.getSizedBitmap(
                getMapMarkerLeadrResId(active),
                AndroidUtils.dpToPx(USER_SIZE_DEFAULT));
    }

    public static BitmapDescriptor getMapMarkerLeadrBitmapDescriptor(boolean active) {
        return BitmapDescriptorFactory.fromBitmap(getMapMarkerLeadrBitmap(active));
    }

    /* Various */

    public static Bitmap getTintedBitmap(boolean active, Bitmap bitmap) {
        try {
            // Active bitmaps are returned untouched.
            if (!active) {
                Paint paint = new Paint();
                // SRC_IN keeps each pixel's alpha but replaces its colour with dark grey, so the
                // icon's shape stays and only its colour changes.
                paint.setColorFilter(new PorterDuffColorFilter(
                        ContextCompat.getColor(JoinrApp.getContext(), R.color.dark_grey),
                        PorterDuff.Mode.SRC_IN));
                // The bitmap is drawn onto itself, so it is changed in place and must be mutable.
                // A Canvas over an immutable bitmap throws; that exception is caught, and the
                // bitmap then comes back uncoloured.
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
        } catch (Exception e) {
            // do nothing
        }

        return bitmap;
    }

    /**
     * The resource id getters serve callers that need the drawable itself rather than a sized
     * bitmap.
     */
    public static int getMapMarkerLeadrResId(boolean active) {
        return active ? R.drawable.icon_map_leadr : R.drawable.icon_map_leadr_inactive;
    }

    public static int getMapMarkerMeResId(boolean active) {
        return active ? R.drawable.icon_map_me_round : R.drawable.icon_map_member_inactive;
    }

    public static int getMapMarkerMemberResId(boolean active) {
        return active ? R.drawable.icon_map_member : R.drawable.icon_map_member_inactive;
    }

}
