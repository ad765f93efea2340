/*
 * Fills the seven Zoombar button fields by looking up each id in a source view and checking it
 * against the field's type, and clears them again on unbind. The one-argument constructor uses the
 * Zoombar itself as the source.
 */
package de.norrebex.joinr.activities.map.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class Zoombar_ViewBinding implements Unbinder {
    private Zoombar target;

    @UiThread
    public Zoombar_ViewBinding(Zoombar target) {
        this(target, target);
    }

    @UiThread
    public Zoombar_ViewBinding(Zoombar target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view has another type; the
        // description string names the field in that error.
        target.buttonZoomWaypointStart = Utils.findRequiredViewAsType(source, R.id.button_zoom_waypoint_start, "field 'buttonZoomWaypointStart'", ImageView.class);
        target.buttonZoomMe = Utils.findRequiredViewAsType(source, R.id.button_zoom_me, "field 'buttonZoomMe'", ImageView.class);
        target.buttonZoomAllWaypoints = Utils.findRequiredViewAsType(source, R.id.button_zoom_all_waypoints, "field 'buttonZoomAllWaypoints'", ImageView.class);
        target.buttonZoomAll = Utils.findRequiredViewAsType(source, R.id.button_zoom_all, "field 'buttonZoomAll'", ImageView.class);
        target.buttonZoomLeader = Utils.findRequiredViewAsType(source, R.id.button_zoom_leader, "field 'buttonZoomLeader'", ImageView.class);
        target.buttonZoomMemberBubble = Utils.findRequiredViewAsType(source, R.id.button_zoom_member, "field 'buttonZoomMemberBubble'", UserWaypointBubble.class);
        target.buttonZoomWaypointEnd = Utils.findRequiredViewAsType(source, R.id.button_zoom_waypoint_end, "field 'buttonZoomWaypointEnd'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Zoombar target = this.target;
        // Clearing target first makes a second unbind fail with IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this every bound field is null, so Zoombar code reaching these buttons after
        // unbind would find null.
        target.buttonZoomWaypointStart = null;
        target.buttonZoomMe = null;
        target.buttonZoomAllWaypoints = null;
        target.buttonZoomAll = null;
        target.buttonZoomLeader = null;
        target.buttonZoomMemberBubble = null;
        target.buttonZoomWaypointEnd = null;
    }
}
