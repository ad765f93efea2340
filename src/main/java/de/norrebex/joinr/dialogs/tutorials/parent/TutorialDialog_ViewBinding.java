/*
 * Connects TutorialDialog's view fields to the views in its layout and wires the top and bottom
 * buttons to onButtonTopClick and onButtonBottomClick. The constructor looks up each id in the
 * source view, by default the window's decor view, and assigns the result to the matching field.
 * unbind reverses this by clearing the fields and both click listeners, and a second unbind
 * throws.
 */
package de.norrebex.joinr.dialogs.tutorials.parent;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class TutorialDialog_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind, which uses it to detect bindings that are
   * already cleared.
   */
  private TutorialDialog target;

  /**
   * The clickable views are kept apart from the target's fields so unbind can still remove their
   * listeners after clearing those fields.
   */
  private View buttonTopView;

  private View buttonBottomView;

  @UiThread
  public TutorialDialog_ViewBinding(TutorialDialog target) {
    // The decor view is the root holding the content from setContentView, so binding has to happen
    // after the layout is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TutorialDialog_ViewBinding(final TutorialDialog target, View source) {
    this.target = target;

    View view;
    // The required lookups throw when an id is missing from the layout or its view has another
    // type, and the description string names the field in that error.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_tab_indicator, "field 'tabLayout'", TabLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_progress, "field 'progressBar'", ProgressBar.class);
    target.placeholderView = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_placeholder, "field 'placeholderView'", TextView.class);
    // buttonTop is stored as a plain View. A later setOnClickListener on it, as a subclass does,
    // replaces this listener, and onButtonTopClick is then no longer called.
    view = Utils.findRequiredView(source, R.id.dialog_tutorial_button_top, "field 'buttonTop' and method 'onButtonTopClick'");
    target.buttonTop = view;
    buttonTopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonTopClick();
      }
    });
    target.buttonTopTxt = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_button_top_txt, "field 'buttonTopTxt'", TextView.class);
    target.buttonTopBackground = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_button_top_background, "field 'buttonTopBackground'", ImageView.class);
    target.buttonTopIcon = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_button_top_icon, "field 'buttonTopIcon'", ImageView.class);
    // The bottom button id carries its own click method.
    view = Utils.findRequiredView(source, R.id.dialog_tutorial_button_bottom, "field 'buttonBottom' and method 'onButtonBottomClick'");
    // The view was first fetched untyped so it could get a listener, so its type is checked here
    // before assigning it.
    target.buttonBottom = Utils.castView(view, R.id.dialog_tutorial_button_bottom, "field 'buttonBottom'", CardView.class);
    buttonBottomView = view;
    // The debouncing listener drops rapid repeat taps. onButtonBottomClick finishes the
    // activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonBottomClick();
      }
    });
    target.buttonBottomTxt = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_button_bottom_txt, "field 'buttonBottomTxt'", TextView.class);
    target.extraTextInput = Utils.findRequiredView(source, R.id.dialog_tutorial_extra_text_input, "field 'extraTextInput'");
    target.extraTextInputEdit = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_extra_text_input_edit, "field 'extraTextInputEdit'", EditText.class);
    target.buttonExtra = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_button_extra, "field 'buttonExtra'", CardView.class);
    target.buttonExtraTxt = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_button_extra_txt, "field 'buttonExtraTxt'", TextView.class);
    target.customViewParent = Utils.findRequiredViewAsType(source, R.id.dialog_tutorial_custom, "field 'customViewParent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialDialog target = this.target;
    // A second unbind fails here instead of clearing the fields again; TutorialDialog.onDestroy
    // catches this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.progressBar = null;
    target.placeholderView = null;
    target.buttonTop = null;
    target.buttonTopTxt = null;
    target.buttonTopBackground = null;
    target.buttonTopIcon = null;
    target.buttonBottom = null;
    target.buttonBottomTxt = null;
    target.extraTextInput = null;
    target.extraTextInputEdit = null;
    target.buttonExtra = null;
    target.buttonExtraTxt = null;
    target.customViewParent = null;

    // Removing the listeners lets the views stop referencing the activity through the anonymous
    // classes.
    buttonTopView.setOnClickListener(null);
    buttonTopView = null;
    buttonBottomView.setOnClickListener(null);
    buttonBottomView = null;
  }
}
