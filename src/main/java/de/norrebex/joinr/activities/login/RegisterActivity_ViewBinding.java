/*
 * Binds RegisterActivity's annotated fields to views in its layout and routes taps on the back,
 * register, Facebook and Twitter buttons to the matching activity methods. The constructor does
 * every lookup and listener setup. unbind undoes them once by nulling the activity's fields and
 * detaching the four stored listeners.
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

public class RegisterActivity_ViewBinding implements Unbinder {
	private RegisterActivity target;

	/**
	 * Each of these four fields holds a clickable button so unbind can detach its listener after
	 * the activity's own field is cleared.
	 */
	private View view2131297013;

	private View view2131297023;

	private View view2131296858;

	private View view2131296859;

	@UiThread
	public RegisterActivity_ViewBinding(RegisterActivity target) {
		// Searches from the window's decor view, so binding only works after setContentView has
		// inflated the layout.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
		this.target = target;

		View view;
		// A required lookup throws when the id is missing. The description string names the field
		// and click method in the error.
		view = Utils.findRequiredView(source, R.id.register_back_button, "field 'backButton' and method 'onBackButtonClick'");
		target.backButton = view;
		view2131297013 = view;
		// Debouncing drops a repeated tap delivered before the first is handled, so one press
		// gives one call.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onBackButtonClick();
			}
		});
		target.nameEt = Utils.findRequiredViewAsType(source, R.id.register_name_et, "field 'nameEt'", EditText.class);
		target.emailEt = Utils.findRequiredViewAsType(source, R.id.register_email_et, "field 'emailEt'", EditText.class);
		target.passwordEt = Utils.findRequiredViewAsType(source, R.id.register_pw_et, "field 'passwordEt'", EditText.class);
		target.passwordEt2 = Utils.findRequiredViewAsType(source, R.id.register_pw_et2, "field 'passwordEt2'", EditText.class);
		view = Utils.findRequiredView(source, R.id.register_popup_btn, "field 'registerButtonPopup' and method 'onRegisterButtonClick'");
		// castView checks that the view is a LoadingAnimationButton, because the activity calls
		// setLoading on it during registration.
		target.registerButtonPopup = Utils.castView(view, R.id.register_popup_btn, "field 'registerButtonPopup'", LoadingAnimationButton.class);
		view2131297023 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onRegisterButtonClick();
			}
		});
		// The Facebook and Twitter buttons are bound as plain Views. The activity uses them only
		// for clicks and the background click animation.
		view = Utils.findRequiredView(source, R.id.login_login_fb, "field 'fbButton' and method 'onFacebookLoginClick'");
		target.fbButton = view;
		view2131296858 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onFacebookLoginClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.login_login_tw, "field 'twButton' and method 'onTwitterLoginClick'");
		target.twButton = view;
		view2131296859 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onTwitterLoginClick();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		RegisterActivity target = this.target;
		// Clearing target before the nulling makes a second unbind fail here with a clear message.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.backButton = null;
		target.nameEt = null;
		target.emailEt = null;
		target.passwordEt = null;
		target.passwordEt2 = null;
		target.registerButtonPopup = null;
		target.fbButton = null;
		target.twButton = null;

		// Removing the listeners means the buttons no longer hold listeners that call back into
		// the activity.
		view2131297013.setOnClickListener(null);
		view2131297013 = null;
		view2131297023.setOnClickListener(null);
		view2131297023 = null;
		view2131296858.setOnClickListener(null);
		view2131296858 = null;
		view2131296859.setOnClickListener(null);
		view2131296859 = null;
	}
}
