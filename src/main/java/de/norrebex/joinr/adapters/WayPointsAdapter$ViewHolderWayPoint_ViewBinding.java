/*
 * Connects a waypoint row holder to its layout. The constructor fills the holder's seven view
 * fields: five are looked up and cast to TextView or ImageView, and the two dash lines are kept as
 * plain View. unbind drops the target first and then nulls every field, so a binding can be
 * released only once. Every id looked up here must exist in the inflated row layout.
 */
package de.norrebex.joinr.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class WayPointsAdapter$ViewHolderWayPoint_ViewBinding implements Unbinder {
  private WayPointsAdapter.ViewHolderWayPoint target;

  @android.support.annotation.UiThread
  public WayPointsAdapter$ViewHolderWayPoint_ViewBinding(WayPointsAdapter.ViewHolderWayPoint target, View source) {
    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleText'", TextView.class);
    target.locationText = Utils.findRequiredViewAsType(source, R.id.location_text, "field 'locationText'", TextView.class);
    target.descriptionText = Utils.findRequiredViewAsType(source, R.id.description_text, "field 'descriptionText'", TextView.class);
    target.markerImage = Utils.findRequiredViewAsType(source, R.id.marker_icon, "field 'markerImage'", ImageView.class);
    target.placeImage = Utils.findRequiredViewAsType(source, R.id.place_image, "field 'placeImage'", ImageView.class);
    // The dash lines are only shown or hidden, never configured further, so they need no specific
    // view type.
    target.icDashLineTop = Utils.findRequiredView(source, R.id.ic_dash_line_top, "field 'icDashLineTop'");
    target.icDashLineBottom = Utils.findRequiredView(source, R.id.ic_dash_line_bottom, "field 'icDashLineBottom'");
  }

  @Override
  @android.support.annotation.CallSuper
  public void unbind() {
    WayPointsAdapter.ViewHolderWayPoint target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.locationText = null;
    target.descriptionText = null;
    target.markerImage = null;
    target.placeImage = null;
    target.icDashLineTop = null;
    target.icDashLineBottom = null;
  }
}
