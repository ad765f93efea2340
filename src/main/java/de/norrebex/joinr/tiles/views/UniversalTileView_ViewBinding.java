/*
 * Binds UniversalTileView's background image and both icon images after the superclass binding has
 * assigned the title. Fields are released in reverse order: its own first, then the title through
 * super.unbind. All three ids must exist in the source view, since each lookup goes through
 * findRequiredViewAsType.
 */
package de.norrebex.joinr.tiles.views;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class UniversalTileView_ViewBinding extends SeparatorTileView_ViewBinding {
  private UniversalTileView target;

  @UiThread public UniversalTileView_ViewBinding(UniversalTileView target) {
    this(target, target);
  }

  @UiThread public UniversalTileView_ViewBinding(UniversalTileView target, View source) {
    super(target, source);

    this.target = target;

    target.mBackgroundImage = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'mBackgroundImage'", ImageView.class);
    target.mIcImage = Utils.findRequiredViewAsType(source, R.id.ic_image, "field 'mIcImage'", ImageView.class);
    target.mIcImageRight = Utils.findRequiredViewAsType(source, R.id.ic_image_right, "field 'mIcImageRight'", ImageView.class);
  }

  @Override public void unbind() {
    UniversalTileView target = this.target;
    // A repeated unbind throws here before super is reached, so the title binding is never cleared
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackgroundImage = null;
    target.mIcImage = null;
    target.mIcImageRight = null;

    super.unbind();
  }
}
