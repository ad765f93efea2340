/*
 * Wires the picture page's views to its fields from an inflated layout and later releases them.
 * The constructor looks up each view by resource id and assigns it to the matching field of the
 * target fragment. unbind drops every one of those references again and can run only once per
 * binding.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class MultiplePicturesPagerAdapter$PictureFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment whose fields are filled; it is set to null on unbind, which also marks the
   * binding as cleared.
   */
  private MultiplePicturesPagerAdapter.PictureFragment target;

  @UiThread
  public MultiplePicturesPagerAdapter$PictureFragment_ViewBinding(
      MultiplePicturesPagerAdapter.PictureFragment target, View source) {
    this.target = target;

    // Each lookup is required. If the id is absent from the source view, ButterKnife's Utils
    // throws instead of leaving the field null, and the description string names the field in that
    // error. The AsType variants also cast the view to the given class.
    target.picture = Utils.findRequiredViewAsType(source, R.id.picture, "field 'picture'", ImageView.class);
    // Fields declared as plain View are fetched without a cast.
    target.pictureProgress = Utils.findRequiredView(source, R.id.picture_progress, "field 'pictureProgress'");
    target.background = Utils.findRequiredView(source, R.id.background, "field 'background'");
    target.backgroundWhite = Utils.findRequiredView(source, R.id.background_white, "field 'backgroundWhite'");
    target.addImageButton = Utils.findRequiredViewAsType(source, R.id.add_image_img, "field 'addImageButton'", ImageView.class);
    target.pictureOverlay = Utils.findRequiredView(source, R.id.picture_overlay, "field 'pictureOverlay'");
    target.deleteButton = Utils.findRequiredView(source, R.id.delete_button, "field 'deleteButton'");
    target.deleteButtonImg = Utils.findRequiredViewAsType(source, R.id.delete_button_img, "field 'deleteButtonImg'", ImageView.class);
    target.homeButton = Utils.findRequiredView(source, R.id.home_button, "field 'homeButton'");
    target.homeButtonImg = Utils.findRequiredViewAsType(source, R.id.home_button_img, "field 'homeButtonImg'", ImageView.class);
    target.homeButtonProgress = Utils.findRequiredViewAsType(source, R.id.home_button_progress, "field 'homeButtonProgress'", ProgressBar.class);
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hintText'", TextView.class);
    target.uploadingIndicator = Utils.findRequiredView(source, R.id.uploading_indicator, "field 'uploadingIndicator'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MultiplePicturesPagerAdapter.PictureFragment target = this.target;
    // A second unbind call fails here because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the fragment drop its old views; code that reads these fields after
    // unbind sees null.
    target.picture = null;
    target.pictureProgress = null;
    target.background = null;
    target.backgroundWhite = null;
    target.addImageButton = null;
    target.pictureOverlay = null;
    target.deleteButton = null;
    target.deleteButtonImg = null;
    target.homeButton = null;
    target.homeButtonImg = null;
    target.homeButtonProgress = null;
    target.hintText = null;
    target.uploadingIndicator = null;
  }
}
