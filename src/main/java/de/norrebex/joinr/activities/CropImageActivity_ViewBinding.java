/*
 * Binds the crop screen's save, discard and rotate action views and its crop image view into a
 * CropImageActivity with Butterknife, and routes each action view's clicks to the matching handler
 * on the activity. The constructor finds each view by id under the source view and stores it on
 * the activity. It also keeps its own references to the three clickable views so that unbind can
 * detach their listeners. unbind clears everything and may run only once per binding.
 */
package de.norrebex.joinr.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.isseiaoki.simplecropview.CropImageView;

import de.norrebex.joinr.R;

public class CropImageActivity_ViewBinding implements Unbinder {
  private CropImageActivity target;

  /**
   * Held apart from the activity fields because unbind nulls those fields before it removes the
   * listeners.
   */
  private View savebutton, discardbutton, rotatebutton;

  @UiThread
  public CropImageActivity_ViewBinding(CropImageActivity target) {
    // Using the window's decor view as the root lets every id be found anywhere in the activity's
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CropImageActivity_ViewBinding(final CropImageActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.activity_crop_image_action_save, "field 'actionSave' and method 'onSaveClick'");
    target.actionSave = view;
    savebutton = view;
    // Butterknife's debouncing listener ignores a click that arrives while an earlier one is still
    // being handled, so a fast double tap calls onSaveClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onSaveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_crop_image_action_discard, "field 'actionDiscard' and method 'onDiscardClick'");
    target.actionDiscard = view;
    discardbutton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onDiscardClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_crop_image_action_rotate, "field 'actionRotate' and method 'onRotateClick'");
    target.actionRotate = view;
    rotatebutton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onRotateClick();
      }
    });
    target.cropImageView = Utils.findRequiredViewAsType(source, R.id.activity_crop_image_image_view, "field 'cropImageView'", CropImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CropImageActivity target = this.target;
    // Because target is cleared on the first call, a second unbind throws instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionSave = null;
    target.actionDiscard = null;
    target.actionRotate = null;
    target.cropImageView = null;

    // The stored references are used here because the activity fields above are already null.
    savebutton.setOnClickListener(null);
    savebutton = null;
    discardbutton.setOnClickListener(null);
    discardbutton = null;
    rotatebutton.setOnClickListener(null);
    rotatebutton = null;
  }
}
