/*
 * Connects SetLocationDialog's annotated fields and its submit handler to views in a layout. The
 * constructors look up each view by ID, failing if one is missing or has the wrong type, and route
 * the submit button's clicks through a debouncing listener to onSubmitButtonClick. unbind reverses
 * this by clearing the fields and the click listener, and may run only once.
 */
package de.norrebex.joinr.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class SetLocationDialog_ViewBinding implements Unbinder {
  /**
   * Set until unbind; null afterwards, which is how a second unbind is detected.
   */
  private SetLocationDialog target;

  /**
   * The submit button, kept so unbind can remove its click listener.
   */
  private View view2131296600;

  @UiThread
  public SetLocationDialog_ViewBinding(SetLocationDialog target) {
    // Searches from the activity window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetLocationDialog_ViewBinding(final SetLocationDialog target, View source) {
    this.target = target;

    View view;
    target.inputStreet = Utils.findRequiredViewAsType(source, R.id.dialog_set_location_input_street, "field 'inputStreet'", TextInputEditText.class);
    target.inputStreetNo = Utils.findRequiredViewAsType(source, R.id.dialog_set_location_input_street_no, "field 'inputStreetNo'", TextInputEditText.class);
    target.inputZIP = Utils.findRequiredViewAsType(source, R.id.dialog_set_location_input_zip, "field 'inputZIP'", TextInputEditText.class);
    target.inputCity = Utils.findRequiredViewAsType(source, R.id.dialog_set_location_input_city, "field 'inputCity'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.dialog_set_location_submit_button, "field 'buttonSubmit' and method 'onSubmitButtonClick'");
    target.buttonSubmit = Utils.castView(view, R.id.dialog_set_location_submit_button, "field 'buttonSubmit'", LoadingAnimationButton.class);
    view2131296600 = view;
    // The debouncing listener filters rapid repeat clicks, so a double tap does not run both
    // submit stages at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SetLocationDialog target = this.target;
    // A second unbind throws instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputStreet = null;
    target.inputStreetNo = null;
    target.inputZIP = null;
    target.inputCity = null;
    target.buttonSubmit = null;

    view2131296600.setOnClickListener(null);
    view2131296600 = null;
  }
}
