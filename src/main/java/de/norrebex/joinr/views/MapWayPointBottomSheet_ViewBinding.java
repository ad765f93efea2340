/*
 * Assigns MapWayPointBottomSheet's seven view fields from its child views by id and sets them back
 * to null on unbind. The one-argument constructor searches the sheet itself. Three fields are
 * typed as TextView, two as ImageView, and the two dash lines as plain View. A second unbind
 * throws IllegalStateException because target has already been cleared.
 */
package de.norrebex.joinr.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class MapWayPointBottomSheet_ViewBinding implements Unbinder {
    private MapWayPointBottomSheet target;

    @UiThread
    public MapWayPointBottomSheet_ViewBinding(MapWayPointBottomSheet target) {
        this(target, target);
    }

    @UiThread
    public MapWayPointBottomSheet_ViewBinding(MapWayPointBottomSheet target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the found view is not of the
        // requested class.
        target.titleText = Utils.findRequiredViewAsType(source, R.id.waypoint_title, "field 'titleText'", TextView.class);
        target.locationText = Utils.findRequiredViewAsType(source, R.id.waypoint_location, "field 'locationText'", TextView.class);
        target.descriptionText = Utils.findRequiredViewAsType(source, R.id.waypoint_description, "field 'descriptionText'", TextView.class);
        target.placeImage = Utils.findRequiredViewAsType(source, R.id.waypoint_image, "field 'placeImage'", ImageView.class);
        target.markerImage = Utils.findRequiredViewAsType(source, R.id.marker_icon, "field 'markerImage'", ImageView.class);
        // The dash-line fields are declared as plain View, so no type check is needed and
        // findRequiredView is enough.
        target.icDashLineTop = Utils.findRequiredView(source, R.id.ic_dash_line_top, "field 'icDashLineTop'");
        target.icDashLineBottom = Utils.findRequiredView(source, R.id.ic_dash_line_bottom, "field 'icDashLineBottom'");
    }

    @Override
    @CallSuper
    public void unbind() {
        MapWayPointBottomSheet target = this.target;
        // The first unbind sets target to null; that null is what marks the bindings as already
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleText = null;
        target.locationText = null;
        target.descriptionText = null;
        target.placeImage = null;
        target.markerImage = null;
        target.icDashLineTop = null;
        target.icDashLineBottom = null;
    }
}
