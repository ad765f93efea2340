/*
 * Binds the background view, the name EditText and the counter TextView of GroupNameTileView by id
 * inside a source view, throwing if any is missing or of the wrong type. unbind clears all three
 * fields and throws if the bindings were already cleared.
 */
package de.norrebex.joinr.tiles.views.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GroupNameTileView_ViewBinding implements Unbinder {
  private GroupNameTileView target;

  @UiThread
  public GroupNameTileView_ViewBinding(GroupNameTileView target) {
    // Uses the tile itself as the root that views are searched in.
    this(target, target);
  }

  @UiThread
  public GroupNameTileView_ViewBinding(GroupNameTileView target, View source) {
    this.target = target;

    // Bound as a plain View, with no type check.
    target.mBgView = Utils.findRequiredView(source, R.id.bg_view, "field 'mBgView'");
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.text_input, "field 'mEdit'", EditText.class);
    target.mCountText = Utils.findRequiredViewAsType(source, R.id.count_text, "field 'mCountText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupNameTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a repeated unbind hits the check above and throws.
    this.target = null;

    target.mBgView = null;
    target.mEdit = null;
    target.mCountText = null;
  }
}
