/*
 * Connects the four view fields of GroupsTab to views found by ID in the inflated layout, and sets
 * them back to null on unbind.
 */
package de.norrebex.joinr.activities.tabs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GroupsTab_ViewBinding implements Unbinder {
  private GroupsTab target;

  @UiThread
  public GroupsTab_ViewBinding(GroupsTab target, View source) {
    this.target = target;

    // Lookup fails with an exception naming the field if a view is missing or of another type, so
    // the layout must contain all four IDs.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.group_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.group_swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.textViewNoGroups = Utils.findRequiredViewAsType(source, R.id.groups_txt_no_groups, "field 'textViewNoGroups'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupsTab target = this.target;
    // The target is cleared before the fields, so a second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.swipeRefreshLayout = null;
    target.textViewNoGroups = null;
    target.progressBar = null;
  }
}
