/*
 * Binds a gallery view holder's image and check overlay fields to views found by id in the source
 * view. Unbinding nulls both fields and drops the target, so a second unbind throws.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.DynamicHeightImageView;

public class AdGalleryTile$GalleryViewHolder_ViewBinding implements Unbinder {
  private AdGalleryTile.GalleryViewHolder target;

  @UiThread
  public AdGalleryTile$GalleryViewHolder_ViewBinding(AdGalleryTile.GalleryViewHolder target,
      View source) {
    this.target = target;

    // Each quoted field name is used in the error raised when the required view is missing or has
    // the wrong type.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", DynamicHeightImageView.class);
    target.checkImage = Utils.findRequiredViewAsType(source, R.id.check_image, "field 'checkImage'", DynamicHeightImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdGalleryTile.GalleryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.checkImage = null;
  }
}
