/*
 * Binds the leaderboard tile's title, list and placeholder views by id on top of the views bound
 * by UniversalTileView_ViewBinding, and nulls them again on unbind.
 */
package de.norrebex.joinr.tiles.views.local;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.views.UniversalTileView_ViewBinding;

public class LeaderboardTileView_ViewBinding extends UniversalTileView_ViewBinding {
  private LeaderboardTileView target;

  @UiThread
  public LeaderboardTileView_ViewBinding(LeaderboardTileView target) {
    // With the tile itself as the source, the ids are looked up in the tile's own view hierarchy.
    this(target, target);
  }

  @UiThread
  public LeaderboardTileView_ViewBinding(LeaderboardTileView target, View source) {
    // The base class binds its views first, so the inherited fields are set before these three.
    super(target, source);

    this.target = target;

    target.leaderboardTitle = Utils.findRequiredViewAsType(source, R.id.leaderboard_title, "field 'leaderboardTitle'", TextView.class);
    target.leaderboardRecyclerview = Utils.findRequiredViewAsType(source, R.id.leaderboard_recyclerview, "field 'leaderboardRecyclerview'", RecyclerView.class);
    target.leaderboardRecyclerviewPlaceholder = Utils.findRequiredViewAsType(source, R.id.leaderboard_recyclerview_placeholder, "field 'leaderboardRecyclerviewPlaceholder'", TextView.class);
  }

  @Override
  public void unbind() {
    LeaderboardTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.leaderboardTitle = null;
    target.leaderboardRecyclerview = null;
    target.leaderboardRecyclerviewPlaceholder = null;

    // This class's fields are cleared before the base class clears its own. A repeated unbind
    // throws at the null check above.
    super.unbind();
  }
}
