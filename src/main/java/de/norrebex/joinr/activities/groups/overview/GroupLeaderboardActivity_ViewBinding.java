/*
 * Connects GroupLeaderboardActivity's view fields to views looked up under a root view and clears
 * them again on unbind. The one-argument constructor uses the activity window's decor view as that
 * root. unbind works once per binding.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GroupLeaderboardActivity_ViewBinding implements Unbinder {
  private GroupLeaderboardActivity target;

  @UiThread
  public GroupLeaderboardActivity_ViewBinding(GroupLeaderboardActivity target) {
    // Uses the whole window's view tree, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupLeaderboardActivity_ViewBinding(GroupLeaderboardActivity target, View source) {
    this.target = target;

    // Each required lookup throws with the quoted field name if the id is absent or the view has
    // the wrong type, so every one of these ids must exist in the layout.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.activity_leaderboard_recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.placeholderView = Utils.findRequiredView(source, R.id.activity_leaderboard_placeholder, "field 'placeholderView'");
    target.buttonView = Utils.findRequiredView(source, R.id.activity_leaderboard_button, "field 'buttonView'");
    target.buttonRankTxt = Utils.findRequiredViewAsType(source, R.id.activity_leaderboard_button_rank, "field 'buttonRankTxt'", TextView.class);
    target.buttonIconImg = Utils.findRequiredViewAsType(source, R.id.activity_leaderboard_button_img, "field 'buttonIconImg'", ImageView.class);
    target.buttonNameTxt = Utils.findRequiredViewAsType(source, R.id.activity_leaderboard_button_name, "field 'buttonNameTxt'", TextView.class);
    target.buttonPointsTxt = Utils.findRequiredViewAsType(source, R.id.activity_leaderboard_button_points, "field 'buttonPointsTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupLeaderboardActivity target = this.target;
    // A second unbind fails here because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releases the activity's references to its views.
    target.toolbar = null;
    target.recyclerView = null;
    target.placeholderView = null;
    target.buttonView = null;
    target.buttonRankTxt = null;
    target.buttonIconImg = null;
    target.buttonNameTxt = null;
    target.buttonPointsTxt = null;
  }
}
