/*
 * Binds the start-tracking activity's views into its fields and sends clicks on the track, leave
 * and activate buttons to onTrackClick, onLeaveClick and onActivateClick. It builds on
 * TilesActivity_ViewBinding, whose constructor runs first and whose unbind runs last. unbind
 * clears this class's fields and click listeners and throws if the bindings were already cleared.
 */
package de.norrebex.joinr.activities.groups.overview.parents;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.tile_implementation.base.TilesActivity_ViewBinding;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class GroupOverviewStartTrackingActivity_ViewBinding extends TilesActivity_ViewBinding {
  private GroupOverviewStartTrackingActivity target;

  private View view7f0901cc;

  private View view7f0901ca;

  private View view7f0901c7;

  @UiThread
  public GroupOverviewStartTrackingActivity_ViewBinding(GroupOverviewStartTrackingActivity target) {
    // This form binds against the window's decor view, so the activity's content view must already
    // be set when it is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupOverviewStartTrackingActivity_ViewBinding(final GroupOverviewStartTrackingActivity target, View source) {
    // The parent binding runs first, so inherited views are bound before this class adds its own.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.group_ov_track, "field 'trackBtn' and method 'onTrackClick'");
    target.trackBtn = Utils.castView(view, R.id.group_ov_track, "field 'trackBtn'", LoadingAnimationButton.class);
    // The view is kept in a field so unbind can detach its click listener after trackBtn on the
    // target is nulled.
    view7f0901cc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTrackClick();
      }
    });
    // trackBtnAlert is bound as a plain View with no listener, so unbind only nulls it.
    target.trackBtnAlert = Utils.findRequiredView(source, R.id.group_ov_track_alert, "field 'trackBtnAlert'");
    view = Utils.findRequiredView(source, R.id.group_ov_leave, "field 'leaveBtn' and method 'onLeaveClick'");
    target.leaveBtn = Utils.castView(view, R.id.group_ov_leave, "field 'leaveBtn'", LoadingAnimationButton.class);
    view7f0901ca = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeaveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_ov_activate, "field 'activateBtn' and method 'onActivateClick'");
    target.activateBtn = Utils.castView(view, R.id.group_ov_activate, "field 'activateBtn'", LoadingAnimationButton.class);
    view7f0901c7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActivateClick();
      }
    });
    target.topBanner = Utils.findRequiredViewAsType(source, R.id.group_top_banner, "field 'topBanner'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupOverviewStartTrackingActivity target = this.target;
    // A null target means unbind already ran, so a second call fails here before touching released
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trackBtn = null;
    target.trackBtnAlert = null;
    target.leaveBtn = null;
    target.activateBtn = null;
    target.topBanner = null;

    // Each listener is detached from its stored view so the view no longer holds a listener that
    // refers back to the activity.
    view7f0901cc.setOnClickListener(null);
    view7f0901cc = null;
    view7f0901ca.setOnClickListener(null);
    view7f0901ca = null;
    view7f0901c7.setOnClickListener(null);
    view7f0901c7 = null;

    super.unbind();
  }
}
