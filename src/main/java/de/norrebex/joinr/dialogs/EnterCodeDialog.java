/*
 * Shows a dialog where the user types a verification code for a phone number, sends it with the
 * session auth token to the users API and reports the outcome through OnEnterCodeListener.
 * withPhoneNumber and withListener are called on the instance that show returns; the number is
 * read only when a verification is started. init sets up the header and buttons, then generateView
 * inflates the input, wires the keyboard handling and lets the keyboard's Next action run the same
 * verify path as the Yes button. A wrong code keeps the dialog open and reselects the input; any
 * other failure shows a generic alert.
 */
package de.norrebex.joinr.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;

public class EnterCodeDialog extends DialogBase {
	
	/**
	 * Set in generateView; the verify, focus and keyboard steps all read it, so it must not be
	 * used before init has run.
	 */
	EditText codeInput;
	
	/**
	 * Sent together with the code; stays null unless withPhoneNumber was called before a
	 * verification starts.
	 */
	private String mPhoneNumber;
	
	/**
	 * Optional; every call to it is guarded by a null check.
	 */
	OnEnterCodeListener mEnterCodeListener;
	
	/**
	 * onCodeEntered fires only after the server accepted the code; onCancel fires on a back or
	 * outside cancel and on the No button.
	 */
	public interface OnEnterCodeListener {
		void onCodeEntered(String code);
		void onCancel();
	}
	
	
	/**********************************************************************************
	 * -------------------------------- LIFECYCLE -------------------------------------
	 * *******************************************************************************
	 */
	
	protected EnterCodeDialog(Context context) {
		super(context);
	}
	
	
	/**********************************************************************************
	 * -------------------------------- BUILDER ---------------------------------------
	 * *******************************************************************************
	 */

	/**
	 * SHOW
	 */
	public static EnterCodeDialog show(Context context) {
		EnterCodeDialog d = new EnterCodeDialog(context);
		d.show();
		return d;
	}

	/**
	 * SET LISTENER
	 */
	public EnterCodeDialog withListener(OnEnterCodeListener enterCodeListener) {
		mEnterCodeListener = enterCodeListener;
		return this;
	}
	
	/**
	 * SET PHONE NUMBER
	 */
	public EnterCodeDialog withPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
		return this;
	}

	/**********************************************************************************
	 * ---------------------------------- GUI -----------------------------------------
	 * *******************************************************************************
	 */
	
	@Override
	protected void init() {
		super.init();
		
		// A cancel by the back key or by touching outside reports onCancel, so callers hear the
		// same thing as for the No button.
		setOnCancelListener(dialogInterface -> callOnCancel());
		
		head_background.setImageResource(R.drawable.side_menu_speed);
		head_icon.setImageResource(R.drawable.icon_phone);
		head_title.setVisibility(View.GONE);
		head_subtitle.setVisibility(View.GONE);
		
		button_yes.setText(R.string.dialog_verify);
		button_no.setText(R.string.dialog_cancel);
		
		head_custom.setVisibility(View.VISIBLE);
		generateView();
	}
	
	/**
	 * GENERATE ENTER CODE VIEW
	 */
	private void generateView() {
		// With attachToRoot true the returned view is head_custom itself, so the lookup below
		// searches the freshly attached layout inside it.
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_customview_enter_code, head_custom, true);
		codeInput = view.findViewById(R.id.enter_code);
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including a successful verify, so the soft keyboard
				// does not stay open after the dialog is gone.
				codeInput.clearFocus();
				hideKeyboard(codeInput);
			}
		});
		
		// focus the input and show the keyboard once the view is laid out
		codeInput.post(new Runnable() {
			@Override
			public void run() {
				codeInput.requestFocus();
				showKeyboard(codeInput);
			}
		});
		
		// keyboard action submits the code
		codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the Next action submits; returning false for any other action leaves it to
				// the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					codeInput.clearFocus();
					hideKeyboard(codeInput);
					onButtonYesClick();
					return true;
				} else {
					return false;
				}
			}
		});
	}
	
	// Click: YES = verify phone number
	@Override
	protected void onButtonYesClick() {
		// Trimmed so stray spaces around a pasted code do not reach the server; an empty input is
		// still sent.
		final String code = codeInput.getText().toString().trim();

		UsersAPI.requestUsersVerifyPhone(SessionCompat.getAuthToken(), mPhoneNumber, code, new API.UserCallback2() {
			@Override
			public void onSuccess(@NonNull User user) {
				// The dialog closes only on success, so a failed attempt leaves the typed text in
				// place for correction.
				dismiss();
				if (mEnterCodeListener != null) {
					mEnterCodeListener.onCodeEntered(code);
				}
			}

			@Override
			public void onFailure(ApiErrorType errorType, int httpResponseCode) {
				if (errorType != null) {
					switch (errorType) {
						// An invalid-params error is taken as a wrong code: an alert appears over
						// this still-open dialog, and when it closes the input regains focus with
						// its text selected so new typing replaces it, while the keyboard is
						// raised on a later frame once focus has settled.
						case ERROR_INVALID_PARAMS:
							// wrong code
							final EnterCodeDialog dialog = EnterCodeDialog.this;
							DialogUtils.showAlertDialog(getContext(), R.string.error_user_verify_phone_wrong_code)
									.setOnDismissListener((dialogInterface) -> {
										dialog.codeInput.requestFocus();
										dialog.codeInput.selectAll();
										dialog.codeInput.post(() -> showKeyboard(dialog.codeInput));
									});
							// Returning skips the generic alert below; every other error type, and
							// a null one, falls through to it.
							return;
					}
				}
				DialogUtils.showDefaultAlertDialog(getContext());
			}
		});
	}
	
	// Click: NO = cancel 
	@Override
	protected void onButtonNoClick() {
		// dismiss does not fire the cancel listener set in init, so onCancel is reported
		// explicitly here.
		dismiss();
		callOnCancel();
	}
	
	private void callOnCancel(){
		if (mEnterCodeListener != null) {
			mEnterCodeListener.onCancel();
		}
	}
	
}
