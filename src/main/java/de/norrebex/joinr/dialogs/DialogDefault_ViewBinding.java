/*
 * Fills the six view fields of a DialogDefault by id from a source view, which defaults to the
 * window's decor view, and clears them again on unbind. No click handlers are wired here;
 * DialogDefault attaches button listeners itself in addButton and addNegativeButton.
 */
package de.norrebex.joinr.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class DialogDefault_ViewBinding implements Unbinder {
  private DialogDefault target;

  @UiThread
  public DialogDefault_ViewBinding(DialogDefault target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogDefault_ViewBinding(DialogDefault target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or points to a different view type, and the quoted
    // text names the field in that error.
    target.viewTitle = Utils.findRequiredViewAsType(source, R.id.dialog_default_title, "field 'viewTitle'", TextView.class);
    target.viewMessage = Utils.findRequiredViewAsType(source, R.id.dialog_default_message, "field 'viewMessage'", TextView.class);
    target.viewIcon = Utils.findRequiredViewAsType(source, R.id.dialog_default_icon, "field 'viewIcon'", ImageView.class);
    target.viewProgress = Utils.findRequiredViewAsType(source, R.id.dialog_default_progress, "field 'viewProgress'", ProgressBar.class);
    target.viewButtonAccept = Utils.findRequiredViewAsType(source, R.id.dialog_default_button_accept, "field 'viewButtonAccept'", TextView.class);
    target.viewButtonDecline = Utils.findRequiredViewAsType(source, R.id.dialog_default_button_decline, "field 'viewButtonDecline'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogDefault target = this.target;
    // Only one unbind is allowed; a repeated call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewTitle = null;
    target.viewMessage = null;
    target.viewIcon = null;
    target.viewProgress = null;
    target.viewButtonAccept = null;
    target.viewButtonDecline = null;
  }
}
