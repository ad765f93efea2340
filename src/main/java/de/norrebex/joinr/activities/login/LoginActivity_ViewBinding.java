/*
 * Binds LoginActivity's annotated fields to views in its layout and connects six click methods,
 * then clears all of them in unbind(). Each clickable view is also kept in a field of this class
 * so its listener can be removed later. The magic-link card is bound only as a field, while a
 * separate view with its own id is bound only for its click method.
 */
package de.norrebex.joinr.activities.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View backButtonView;
  private View loginPopupView;
  private View forgotPasswordView;
  private View fbView;
  private View twView;
  private View magicLinkView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the text names the field and method in that
    // error.
    view = Utils.findRequiredView(source, R.id.login_back_button, "field 'backButton' and method 'onBackButtonClick'");
    target.backButton = view;
    backButtonView = view;
    // Debouncing drops clicks that come in quick succession, so one fast double tap does not go
    // back twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    target.emailEt = Utils.findRequiredViewAsType(source, R.id.login_email_et, "field 'emailEt'", EditText.class);
    target.pwEt = Utils.findRequiredViewAsType(source, R.id.login_pw_et, "field 'pwEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.login_popup_btn, "field 'loginButtonPopup' and method 'onLoginPopupClick'");
    // The plain view is kept for the listener, and the field gets the cast type; castView fails if
    // the view is not a LoadingAnimationButton.
    target.loginButtonPopup = Utils.castView(view, R.id.login_popup_btn, "field 'loginButtonPopup'", LoadingAnimationButton.class);
    loginPopupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginPopupClick();
      }
    });
    // The card is only stored in a field; it gets no click listener here.
    target.magicLinkButton = Utils.findRequiredView(source, R.id.login_magic_link_popup_btn_card, "field 'magicLinkButton'");
    view = Utils.findRequiredView(source, R.id.login_forgot_password, "field 'forgotPasswordButton' and method 'onForgotPasswordClick'");
    target.forgotPasswordButton = view;
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_login_fb, "field 'fbButton' and method 'onFacebookLoginClick'");
    target.fbButton = view;
    fbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_login_tw, "field 'twButton' and method 'onTwitterLoginClick'");
    target.twButton = view;
    twView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTwitterLoginClick();
      }
    });
    // Bound for its click method only, so no target field refers to it, just magicLinkView.
    view = Utils.findRequiredView(source, R.id.login_magic_link_popup_btn, "method 'onRequestMagicLinkClick'");
    magicLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRequestMagicLinkClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind() throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Eight fields are cleared, including magicLinkButton, which never had a listener here.
    target.backButton = null;
    target.emailEt = null;
    target.pwEt = null;
    target.loginButtonPopup = null;
    target.magicLinkButton = null;
    target.forgotPasswordButton = null;
    target.fbButton = null;
    target.twButton = null;

    // Listeners are removed through this class's saved views, since the target's fields are now
    // null.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    loginPopupView.setOnClickListener(null);
    loginPopupView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
    fbView.setOnClickListener(null);
    fbView = null;
    twView.setOnClickListener(null);
    twView = null;
    magicLinkView.setOnClickListener(null);
    magicLinkView = null;
  }
}
