/*
 * Connects GroupMembersActivity's view fields to views found under a root view and wires its
 * finish button to onFinishClick. The one-argument constructor uses the window's decor view as
 * root. The button's view is kept in a field so that unbind can remove the click listener as well
 * as clear the fields. unbind may be called only once.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class GroupMembersActivity_ViewBinding implements Unbinder {
  private GroupMembersActivity target;

  private View finishBtnView;

  @UiThread
  public GroupMembersActivity_ViewBinding(GroupMembersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupMembersActivity_ViewBinding(final GroupMembersActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.group_members_lv, "field 'recyclerView'", RecyclerView.class);
    View view;
    // The button is looked up once, cast to LoadingAnimationButton for the field, and kept as a
    // plain View for listener removal.
    view = Utils.findRequiredView(source, R.id.group_members_add_btn, "field 'finishBtn' and method 'onFinishClick'");
    target.finishBtn = Utils.castView(view, R.id.group_members_add_btn, "field 'finishBtn'", LoadingAnimationButton.class);
    finishBtnView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so onFinishClick is not run again
    // by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFinishClick();
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.textViewNoContacts = Utils.findRequiredViewAsType(source, R.id.group_members_txt_no_contacts, "field 'textViewNoContacts'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupMembersActivity target = this.target;
    // Fails on a second unbind, since the first sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.finishBtn = null;
    target.toolbar = null;
    target.textViewNoContacts = null;

    // The listener is removed before the reference is dropped, so the button no longer calls back
    // into the activity.
    finishBtnView.setOnClickListener(null);
    finishBtnView = null;
  }
}
