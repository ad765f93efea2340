/*
 * Points AdsTileView's four annotated fields at the views with matching ids inside a source view,
 * and clears them again in unbind. The one-argument constructor searches the tile view itself.
 * Utils.findRequiredViewAsType looks up and casts each id, and it fails with a message naming the
 * quoted field when the view is absent.
 */
package de.norrebex.joinr.tiles.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class AdsTileView_ViewBinding implements Unbinder {
  private AdsTileView target;

  @UiThread public AdsTileView_ViewBinding(AdsTileView target) {
    this(target, target);
  }

  @UiThread public AdsTileView_ViewBinding(AdsTileView target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitle'", TextView.class);
    target.mNameAdsText = Utils.findRequiredViewAsType(source, R.id.name_ads_text, "field 'mNameAdsText'", TextView.class);
    target.mSubNameAdsText = Utils.findRequiredViewAsType(source, R.id.sub_name_ads_text, "field 'mSubNameAdsText'", TextView.class);
    target.mBackgroundImage = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'mBackgroundImage'", ImageView.class);
  }

  @Override @CallSuper public void unbind() {
    AdsTileView target = this.target;
    // A second unbind finds target already null and throws, so the bindings are released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the tile's references to its child views.
    target.mTitle = null;
    target.mNameAdsText = null;
    target.mSubNameAdsText = null;
    target.mBackgroundImage = null;
  }
}
