/*
 * Assigns ContactsTab's five bound view fields from the inflated layout and clears them again on
 * unbind. The constructor looks up each view by id and casts it to the field's type; a missing or
 * mistyped view fails there.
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

public class ContactsTab_ViewBinding implements Unbinder {
  private ContactsTab target;

  @UiThread
  public ContactsTab_ViewBinding(ContactsTab target, View source) {
    this.target = target;

    target.textViewResultsCount = Utils.findRequiredViewAsType(source, R.id.contacts_txt_results_count, "field 'textViewResultsCount'", TextView.class);
    target.textViewNoContacts = Utils.findRequiredViewAsType(source, R.id.contacts_txt_no_contacts, "field 'textViewNoContacts'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.contacts_swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactsTab target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textViewResultsCount = null;
    target.textViewNoContacts = null;
    target.recyclerView = null;
    target.swipeRefreshLayout = null;
    target.progressBar = null;
  }
}
