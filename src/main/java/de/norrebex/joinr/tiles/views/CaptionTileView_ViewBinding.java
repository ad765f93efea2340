/*
 * Extends the universal tile binding by also assigning the caption TextView. The superclass
 * constructor runs first and binds the inherited fields. unbind clears the caption and its own
 * target before delegating, so each level releases only its own fields.
 */
package de.norrebex.joinr.tiles.views;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import de.norrebex.joinr.R;

/**
 * Each subclass clears its own fields in unbind and then calls super.unbind, so the double-unbind
 * check fires at this level first.
 */
public class CaptionTileView_ViewBinding extends UniversalTileView_ViewBinding {
  private CaptionTileView target;

  @UiThread public CaptionTileView_ViewBinding(CaptionTileView target) {
    this(target, target);
  }

  @UiThread public CaptionTileView_ViewBinding(CaptionTileView target, View source) {
    super(target, source);

    this.target = target;

    target.mCaption = Utils.findRequiredViewAsType(source, R.id.caption_text, "field 'mCaption'", TextView.class);
  }

  @Override public void unbind() {
    CaptionTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaption = null;

    super.unbind();
  }
}
