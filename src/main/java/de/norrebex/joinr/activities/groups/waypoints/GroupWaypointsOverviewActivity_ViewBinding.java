/*
 * Connects the activity's toolbar, list, placeholder and two buttons to views found under a root
 * view, and wires the buttons to onActionbarButtonClick and onSaveClick. The one-argument
 * constructor uses the window's decor view as that root. Its listeners ignore rapid repeated
 * clicks. unbind reverses all of this exactly once.
 */
package de.norrebex.joinr.activities.groups.waypoints;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GroupWaypointsOverviewActivity_ViewBinding implements Unbinder {
  private GroupWaypointsOverviewActivity target;

  /**
   * Kept so unbind can remove the edit button's click listener.
   */
  private View view2131296722;

  /**
   * Kept so unbind can remove the save button's click listener.
   */
  private View view2131296723;

  @UiThread
  public GroupWaypointsOverviewActivity_ViewBinding(GroupWaypointsOverviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupWaypointsOverviewActivity_ViewBinding(final GroupWaypointsOverviewActivity target,
      View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.placeholder = Utils.findRequiredViewAsType(source, R.id.recycler_view_placeholder, "field 'placeholder'", TextView.class);
    // One view serves both as the editBtn field and as the click target for
    // onActionbarButtonClick.
    view = Utils.findRequiredView(source, R.id.group_wps_ov_edit, "field 'editBtn' and method 'onActionbarButtonClick'");
    target.editBtn = Utils.castView(view, R.id.group_wps_ov_edit, "field 'editBtn'", TextView.class);
    view2131296722 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionbarButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_wps_ov_save, "field 'finishBtn' and method 'onSaveClick'");
    target.finishBtn = Utils.castView(view, R.id.group_wps_ov_save, "field 'finishBtn'", Button.class);
    view2131296723 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupWaypointsOverviewActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the activity from holding on to the views after unbinding.
    target.toolbar = null;
    target.mRecyclerView = null;
    target.placeholder = null;
    target.editBtn = null;
    target.finishBtn = null;

    view2131296722.setOnClickListener(null);
    view2131296722 = null;
    view2131296723.setOnClickListener(null);
    view2131296723 = null;
  }
}
