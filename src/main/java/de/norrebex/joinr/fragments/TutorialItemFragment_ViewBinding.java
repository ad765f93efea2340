/*
 * Assigns the three tutorial views, found by ID in the inflated layout, to TutorialItemFragment's
 * fields and nulls them again on unbind; it sets up no click handlers.
 */
package de.norrebex.joinr.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class TutorialItemFragment_ViewBinding implements Unbinder {
  private TutorialItemFragment target;

  @UiThread
  public TutorialItemFragment_ViewBinding(TutorialItemFragment target, View source) {
    this.target = target;

    // Each lookup throws if the ID is missing or the view has another type.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.fragment_tutorial_image, "field 'imageView'", ImageView.class);
    target.titleTxt = Utils.findRequiredViewAsType(source, R.id.fragment_tutorial_title, "field 'titleTxt'", TextView.class);
    target.descriptionTxt = Utils.findRequiredViewAsType(source, R.id.fragment_tutorial_description, "field 'descriptionTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialItemFragment target = this.target;
    // A second unbind throws here; TutorialItemFragment.onDestroyView catches it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.titleTxt = null;
    target.descriptionTxt = null;
  }
}
