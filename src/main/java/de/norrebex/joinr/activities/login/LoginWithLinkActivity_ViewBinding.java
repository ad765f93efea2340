/*
 * Binds LoginWithLinkActivity's annotated fields to views in its layout and wires the back and
 * login buttons to the activity's click methods. The constructor does all lookups and wiring.
 * unbind reverses this once, clearing the activity's fields and the stored button listeners.
 */
package de.norrebex.joinr.activities.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class LoginWithLinkActivity_ViewBinding implements Unbinder {
	private LoginWithLinkActivity target;

	/**
	 * Kept so unbind can remove the back button's listener after the activity's own field has been
	 * cleared.
	 */
	private View view2131296852;

	private View view2131296863;

	@UiThread
	public LoginWithLinkActivity_ViewBinding(LoginWithLinkActivity target) {
		// Uses the window's decor view as the search root, so the layout must already be set with
		// setContentView before binding.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public LoginWithLinkActivity_ViewBinding(final LoginWithLinkActivity target, View source) {
		this.target = target;

		View view;
		// A required lookup fails when the id is absent. The description string names the field
		// and method in that error.
		view = Utils.findRequiredView(source, R.id.login_back_button, "field 'backButton' and method 'onBackButtonClick'");
		target.backButton = view;
		view2131296852 = view;
		// The debouncing listener drops a repeated tap delivered before the first is handled, so
		// one press gives one call.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onBackButtonClick();
			}
		});
		target.emailTxt = Utils.findRequiredViewAsType(source, R.id.login_user_email_txt, "field 'emailTxt'", TextView.class);
		target.pwEt = Utils.findRequiredViewAsType(source, R.id.login_pw_et, "field 'pwEt'", EditText.class);
		target.pwConfirmEt = Utils.findRequiredViewAsType(source, R.id.login_pw_confirm_et, "field 'pwConfirmEt'", EditText.class);
		view = Utils.findRequiredView(source, R.id.login_popup_btn, "field 'loginButtonPopup' and method 'onLoginPopupClick'");
		// castView checks that the found view is a LoadingAnimationButton before it is assigned.
		target.loginButtonPopup = Utils.castView(view, R.id.login_popup_btn, "field 'loginButtonPopup'", LoadingAnimationButton.class);
		view2131296863 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onLoginPopupClick();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		LoginWithLinkActivity target = this.target;
		// Clearing target first makes a second unbind call fail here instead of touching already
		// nulled fields.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.backButton = null;
		target.emailTxt = null;
		target.pwEt = null;
		target.pwConfirmEt = null;
		target.loginButtonPopup = null;

		view2131296852.setOnClickListener(null);
		view2131296852 = null;
		view2131296863.setOnClickListener(null);
		view2131296863 = null;
	}
}
