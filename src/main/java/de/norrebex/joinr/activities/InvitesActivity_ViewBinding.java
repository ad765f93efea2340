/*
 * Binds InvitesActivity's toolbar, invite list, empty-list placeholder text and swipe-refresh
 * layout by id, checking each against its expected view type. unbind nulls the same four fields
 * and may be called only once.
 */
package de.norrebex.joinr.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class InvitesActivity_ViewBinding implements Unbinder {
  private InvitesActivity target;

  @UiThread
  public InvitesActivity_ViewBinding(InvitesActivity target) {
    // The decor view root makes the whole activity layout searchable for these ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InvitesActivity_ViewBinding(InvitesActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or is not of the given class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.invites_list_view, "field 'recyclerView'", RecyclerView.class);
    target.placeholderNoInvites = Utils.findRequiredViewAsType(source, R.id.invites_text_default, "field 'placeholderNoInvites'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.invites_refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InvitesActivity target = this.target;
    // target is cleared on the first call, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
    target.placeholderNoInvites = null;
    target.refreshLayout = null;
  }
}
