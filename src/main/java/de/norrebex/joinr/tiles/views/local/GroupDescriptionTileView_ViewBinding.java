/*
 * Looks up the description EditText by id inside the source view and assigns it to the tile,
 * throwing if the id is absent or not an EditText. unbind clears that field and throws if called a
 * second time.
 */
package de.norrebex.joinr.tiles.views.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GroupDescriptionTileView_ViewBinding implements Unbinder {
  private GroupDescriptionTileView target;

  @UiThread
  public GroupDescriptionTileView_ViewBinding(GroupDescriptionTileView target) {
    // Uses the tile itself as the root that views are searched in.
    this(target, target);
  }

  @UiThread
  public GroupDescriptionTileView_ViewBinding(GroupDescriptionTileView target, View source) {
    this.target = target;

    target.mEdit = Utils.findRequiredViewAsType(source, R.id.tile_group_description_edit, "field 'mEdit'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupDescriptionTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so a second unbind fails the null check.
    this.target = null;

    target.mEdit = null;
  }
}
