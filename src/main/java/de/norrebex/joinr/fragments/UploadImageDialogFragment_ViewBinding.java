/*
 * Connects UploadImageDialogFragment's three button fields to views in its layout and routes their
 * taps to its handlers, with a separate debouncing listener for each button. The constructor finds
 * each required view, casts it to TextView, stores it on the target and keeps its own reference
 * for later cleanup. unbind first nulls the target's fields, then removes each listener and drops
 * the stored reference. Calling it twice throws IllegalStateException, because target is cleared
 * the first time.
 */
package de.norrebex.joinr.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class UploadImageDialogFragment_ViewBinding implements Unbinder {
  private UploadImageDialogFragment target;

  /**
   * These are kept separately so the listeners can be removed after the target's fields have been
   * nulled.
   */
  private View cancelBtnClickable;
  private View cameraTextClickable;
  private View galleryTextClickable;

  @UiThread
  public UploadImageDialogFragment_ViewBinding(final UploadImageDialogFragment target, View source) {
    this.target = target;

    View view;
    // Throws with the quoted field and method names if cancel_btn is absent from the layout.
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'mCancelBtn' and method 'clickCancelBtn'");
    target.mCancelBtn = Utils.castView(view, R.id.cancel_btn, "field 'mCancelBtn'", TextView.class);
    cancelBtnClickable = view;
    // The debouncing listener drops repeated quick taps, so one burst of taps dismisses the dialog
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancelBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_text, "field 'mCameraText' and method 'cameraTextClicked'");
    target.mCameraText = Utils.castView(view, R.id.camera_text, "field 'mCameraText'", TextView.class);
    cameraTextClickable = view;
    // A camera tap calls cameraTextClicked, which notifies the host and dismisses the dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cameraTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.gallery_text, "field 'mGalleryText' and method 'galleryTextClicked'");
    target.mGalleryText = Utils.castView(view, R.id.gallery_text, "field 'mGalleryText'", TextView.class);
    galleryTextClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.galleryTextClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is read and cleared first, so a repeated call stops at the check below.
    UploadImageDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCancelBtn = null;
    target.mCameraText = null;
    target.mGalleryText = null;

    // Removing the listeners breaks the reference each captured listener holds to the dialog
    // fragment.
    cancelBtnClickable.setOnClickListener(null);
    cancelBtnClickable = null;
    cameraTextClickable.setOnClickListener(null);
    cameraTextClickable = null;
    galleryTextClickable.setOnClickListener(null);
    galleryTextClickable = null;
  }
}
