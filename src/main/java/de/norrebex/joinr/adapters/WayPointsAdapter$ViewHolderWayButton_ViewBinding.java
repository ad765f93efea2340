/*
 * Holds the button row's view binding: the constructor finds the TextView with id view_btn in the
 * row layout and stores it in the holder's viewBtn field, and unbind clears that field again.
 */
package de.norrebex.joinr.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class WayPointsAdapter$ViewHolderWayButton_ViewBinding implements Unbinder {
  private WayPointsAdapter.ViewHolderWayButton target;

  @android.support.annotation.UiThread
  public WayPointsAdapter$ViewHolderWayButton_ViewBinding(WayPointsAdapter.ViewHolderWayButton target, View source) {
    this.target = target;

    target.viewBtn = Utils.findRequiredViewAsType(source, R.id.view_btn, "field 'viewBtn'", TextView.class);
  }

  @Override
  @android.support.annotation.CallSuper
  public void unbind() {
    WayPointsAdapter.ViewHolderWayButton target = this.target;
    // The target is nulled on the first unbind, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewBtn = null;
  }
}
