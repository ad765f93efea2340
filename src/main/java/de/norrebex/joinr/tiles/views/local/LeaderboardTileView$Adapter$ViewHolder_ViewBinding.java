/*
 * Binds the number and name text views of one leaderboard row onto a
 * LeaderboardTileView.Adapter.ViewHolder by view id, and nulls them again on unbind.
 */
package de.norrebex.joinr.tiles.views.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class LeaderboardTileView$Adapter$ViewHolder_ViewBinding implements Unbinder {
  private LeaderboardTileView.Adapter.ViewHolder target;

  @UiThread
  public LeaderboardTileView$Adapter$ViewHolder_ViewBinding(LeaderboardTileView.Adapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing from the row layout or the view is not
    // a TextView; the quoted field name goes into that error message.
    target.rowNumber = Utils.findRequiredViewAsType(source, R.id.row_number, "field 'rowNumber'", TextView.class);
    target.rowName = Utils.findRequiredViewAsType(source, R.id.row_name, "field 'rowName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LeaderboardTileView.Adapter.ViewHolder target = this.target;
    // The target is nulled on the first unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rowNumber = null;
    target.rowName = null;
  }
}
