/*
 * Binds GetStartedActivity's annotated fields to views in its layout and connects the login and
 * register buttons to their click methods. The constructor looks up every view in source, assigns
 * it to the target, and keeps the two buttons in its own fields so that unbind() can remove their
 * listeners after clearing the target's fields.
 */
package de.norrebex.joinr.activities.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GetStartedActivity_ViewBinding implements Unbinder {
  private GetStartedActivity target;

  private View loginBtnView;
  private View registerBtnView;

  @UiThread
  public GetStartedActivity_ViewBinding(GetStartedActivity target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GetStartedActivity_ViewBinding(final GetStartedActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the text names the field and method in that
    // error.
    view = Utils.findRequiredView(source, R.id.get_started_login, "field 'loginBtn' and method 'onLoginButtonClick'");
    target.loginBtn = view;
    loginBtnView = view;
    // The debouncing listener ignores further clicks that come in quick succession, so a double
    // tap does not start two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.get_started_register, "field 'registerBtn' and method 'onRegisterButtonClick'");
    target.registerBtn = view;
    registerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterButtonClick();
      }
    });
    target.banner = Utils.findRequiredView(source, R.id.login_information_banner, "field 'banner'");
    // The typed lookup also fails if the view is not a TextView.
    target.bannerText = Utils.findRequiredViewAsType(source, R.id.login_information_banner_text, "field 'bannerText'", TextView.class);
    target.environmentSwitch = Utils.findRequiredViewAsType(source, R.id.environment_switch, "field 'environmentSwitch'", Switch.class);
    target.environmentSwitchLayout = Utils.findRequiredView(source, R.id.environment_switch_layout, "field 'environmentSwitchLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    GetStartedActivity target = this.target;
    // A second unbind() throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginBtn = null;
    target.registerBtn = null;
    target.banner = null;
    target.bannerText = null;
    target.environmentSwitch = null;
    target.environmentSwitchLayout = null;

    // Listeners are removed through the saved views because the target's fields were just set to
    // null.
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    registerBtnView.setOnClickListener(null);
    registerBtnView = null;
  }
}
