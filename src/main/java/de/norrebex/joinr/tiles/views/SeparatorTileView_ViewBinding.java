/*
 * Assigns SeparatorTileView's title field from the view with id title_text and nulls it on unbind.
 * UniversalTileView_ViewBinding builds on this class, and CaptionTileView_ViewBinding builds on it
 * in turn. The @CallSuper mark on unbind asks overriders to call it, which both subclasses do
 * after clearing their own fields.
 */
package de.norrebex.joinr.tiles.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class SeparatorTileView_ViewBinding implements Unbinder {
  private SeparatorTileView target;

  @UiThread public SeparatorTileView_ViewBinding(SeparatorTileView target) {
    this(target, target);
  }

  @UiThread public SeparatorTileView_ViewBinding(SeparatorTileView target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitle'", TextView.class);
  }

  @Override @CallSuper public void unbind() {
    SeparatorTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
  }
}
