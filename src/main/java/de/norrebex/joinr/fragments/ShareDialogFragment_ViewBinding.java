/*
 * Connects the fragment's annotated view fields and click handlers to the views of an inflated
 * layout, and undoes that on unbind. The constructor looks up each required id in source and
 * stores the view on the target. For the five clickable views it also keeps its own reference and
 * sets a DebouncingOnClickListener that calls the matching handler. unbind may run only once: it
 * nulls the target's fields, removes the listeners and drops its references, and a second call
 * throws.
 */
package de.norrebex.joinr.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class ShareDialogFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private ShareDialogFragment target;

  /**
   * Own references to the clickable views, so that unbind can remove their listeners after the
   * target's fields are nulled.
   */
  private View buttonShareView;

  private View buttonTwitterView;

  private View buttonFacebookView;

  private View cancelButtonView;

  private View buttonInfoView;

  @UiThread
  public ShareDialogFragment_ViewBinding(final ShareDialogFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view has the wrong type; the message names the field and,
    // for clickable views, the handler.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.activity_share_code_img, "field 'imageView'", ImageView.class);
    target.imageProgressBar = Utils.findRequiredView(source, R.id.activity_share_code_img_progress, "field 'imageProgressBar'");
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.activity_share_code_title, "field 'textTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.share_layout, "field 'buttonShare' and method 'onShareLinkClickGenericClick'");
    target.buttonShare = view;
    buttonShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareLinkClickGenericClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.twitter_layout, "field 'buttonTwitter' and method 'onShareLinkClickTwitterClick'");
    target.buttonTwitter = view;
    buttonTwitterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareLinkClickTwitterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.facebook_layout, "field 'buttonFacebook' and method 'onShareLinkClickFacebookClick'");
    target.buttonFacebook = view;
    buttonFacebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareLinkClickFacebookClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'cancelButton' and method 'clickCancelBtn'");
    target.cancelButton = view;
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to Button for clickCancelBtn's parameter, so the cancel
        // view must be a Button.
        target.clickCancelBtn(Utils.castParam(p0, "doClick", 0, "clickCancelBtn", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.info_text, "field 'buttonInfo' and method 'onInfoButtonClick'");
    target.buttonInfo = view;
    buttonInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later unbind fails on the check above.
    this.target = null;

    target.imageView = null;
    target.imageProgressBar = null;
    target.textTitle = null;
    target.buttonShare = null;
    target.buttonTwitter = null;
    target.buttonFacebook = null;
    target.cancelButton = null;
    target.buttonInfo = null;

    // Removing the listeners stops the views from calling back into the fragment after unbind.
    buttonShareView.setOnClickListener(null);
    buttonShareView = null;
    buttonTwitterView.setOnClickListener(null);
    buttonTwitterView = null;
    buttonFacebookView.setOnClickListener(null);
    buttonFacebookView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    buttonInfoView.setOnClickListener(null);
    buttonInfoView = null;
  }
}
