/*
 * Connects a DialogBase to its layout. It looks up each view by id in a source view, stores it in
 * the dialog's fields, and routes clicks on the two buttons to the dialog's tap handlers. unbind
 * reverses this exactly once, clearing the fields and click listeners and releasing the dialog.
 * The two button views are kept in their own fields because unbind still needs them after the
 * dialog's fields are cleared.
 */
package de.norrebex.joinr.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class DialogBase_ViewBinding implements Unbinder {
  private DialogBase target;

  private View viewSource;

  private View viewSource1;

  @UiThread
  public DialogBase_ViewBinding(DialogBase target) {
    // Without an explicit source, the window's whole decor view is searched; it holds the content
    // set by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogBase_ViewBinding(final DialogBase target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, and the quoted text
    // names the field in that error.
    target.head_background = Utils.findRequiredViewAsType(source, R.id.head_background, "field 'head_background'", ImageView.class);
    target.head_icon = Utils.findRequiredViewAsType(source, R.id.head_icon, "field 'head_icon'", ImageView.class);
    target.head_icon_big = Utils.findRequiredViewAsType(source, R.id.head_icon_big, "field 'head_icon_big'", ImageView.class);
    target.head_title = Utils.findRequiredViewAsType(source, R.id.head_title, "field 'head_title'", TextView.class);
    target.head_subtitle = Utils.findRequiredViewAsType(source, R.id.head_subtitle, "field 'head_subtitle'", TextView.class);
    target.head_custom = Utils.findRequiredViewAsType(source, R.id.head_custom, "field 'head_custom'", FrameLayout.class);
    target.head_subtitle_fixed_height_scrollview = Utils.findRequiredViewAsType(source, R.id.head_subtitle_fixed_height_scrollview, "field 'head_subtitle_fixed_height_scrollview'", ScrollView.class);
    target.head_subtitle_fixed_height = Utils.findRequiredViewAsType(source, R.id.head_subtitle_fixed_height, "field 'head_subtitle_fixed_height'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_yes, "field 'button_yes' and method 'onButtonYesClick'");
    target.button_yes = Utils.castView(view, R.id.button_yes, "field 'button_yes'", TextView.class);
    viewSource = view;
    // Calls the handler through the target, so a subclass override such as ChangePasswordDialog's
    // runs instead of the base handler. The debouncing listener drops rapid repeated taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonYesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_no, "field 'button_no' and method 'onButtonNoClick'");
    target.button_no = Utils.castView(view, R.id.button_no, "field 'button_no'", TextView.class);
    viewSource1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonNoClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogBase target = this.target;
    // A second unbind finds target null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.head_background = null;
    target.head_icon = null;
    target.head_icon_big = null;
    target.head_title = null;
    target.head_subtitle = null;
    target.head_custom = null;
    target.head_subtitle_fixed_height_scrollview = null;
    target.head_subtitle_fixed_height = null;
    target.button_yes = null;
    target.button_no = null;

    viewSource.setOnClickListener(null);
    viewSource = null;
    viewSource1.setOnClickListener(null);
    viewSource1 = null;
  }
}
