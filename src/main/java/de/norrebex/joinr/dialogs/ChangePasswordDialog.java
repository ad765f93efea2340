/*
 * Shows a three-field password change form inside the shared dialog frame and leaves every
 * decision to an OnChangePasswordListener. The base constructor runs init, which fills the header
 * and inflates the form into head_custom; showDialog attaches the listener only after that.
 * Pressing yes runs the checks in a fixed order and reports the first failure through the listener
 * while the dialog stays open. Only when every check passes is the dialog dismissed and the old
 * and new passwords handed on.
 */
package de.norrebex.joinr.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.norrebex.joinr.R;

public class ChangePasswordDialog extends DialogBase {

    /**
     * The caller decides what counts as a correct old password and a valid new one; the dialog
     * itself only compares the two new entries.
     */
    public interface OnChangePasswordListener {
        boolean checkOldPassword(String input);
        boolean checkNewPassword(String input);

        void onOldPasswordWrong();
        void onNewPasswordCriteriaNoMatch();
        void onRepeatNewPasswordNoMatch();
        void onSetNewPassword(String oldPwd, String newPwd);
    }

    // DATA
    private EditText inputOld;
    private EditText inputNew;
    private EditText inputNewRepeat;
    /**
     * Null when the dialog is shown through the one-argument showDialog. In that case the yes
     * button does nothing, because this class's onButtonYesClick neither checks nor dismisses
     * without a listener.
     */
    private OnChangePasswordListener mChangePasswordListener;


    //--- CONSTRUCTOR ---//
    protected ChangePasswordDialog(Context context) {
        super(context);
    }

    public static ChangePasswordDialog showDialog(Context context) {
        return showDialog(context, null);
    }

    public static ChangePasswordDialog showDialog(Context context, OnChangePasswordListener changePasswordListener) {

        // Show dialog
        ChangePasswordDialog dialog = new ChangePasswordDialog(context);
        dialog.mChangePasswordListener = changePasswordListener;
        dialog.show();
        return dialog;
    }



    //--- INITIALIZE ---//
    @Override
    protected void init() {
        super.init();

        // inits
        head_background.setImageResource(R.drawable.side_menu_imprint);
        head_icon.setImageResource(R.drawable.settings_account);
        head_title.setVisibility(View.GONE);
        head_subtitle.setVisibility(View.GONE);
        button_yes.setText(R.string.dialog_save);
        button_no.setText(R.string.dialog_cancel);
        head_custom.setVisibility(View.VISIBLE);
        generateView();
    }

    /**
     * Generate custom view
     */
    private void generateView() {

        // inflate change password view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing true attaches the inflated form to head_custom, which init made visible just
        // before.
        View appView = inflater.inflate(R.layout.dialog_customview_change_password, head_custom, true);
        inputOld = (EditText) appView.findViewById(R.id.old_password);
        inputNew = (EditText) appView.findViewById(R.id.new_password);
        inputNewRepeat = (EditText) appView.findViewById(R.id.repeat_new_password);

        // Listener: on dismiss dialog remove focus from edittexts
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                inputOld.clearFocus();
                inputNew.clearFocus();
                inputNewRepeat.clearFocus();
                hideKeyboard(inputNewRepeat);
            }
        });

        // Old password default focus
        inputOld.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the view's post queue, so focus is requested after the field is
                // attached to the dialog window.
                inputOld.requestFocus();
                showKeyboard(inputOld);
            }
        });

        // Listener: on enter key press in edit text
        inputOld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // On the keyboard's next action, focus moves from the old field to the new one and
                // returning true consumes the action. Any other action id returns false and gets
                // default handling.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    inputNew.requestFocus();
                    return true;
                }

                return false;
            }
        });
        inputNew.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    inputNewRepeat.requestFocus();
                    return true;
                }

                return false;
            }
        });
        inputNewRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The last field has no field after it, so next ends entry by clearing focus and
                // hiding the keyboard.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    inputNewRepeat.clearFocus();
                    hideKeyboard(inputNewRepeat);
                    return true;
                }

                return false;
            }
        });
    }


    //--- ONCLICK ---//
    @Override
    protected void onButtonYesClick() {
        if (mChangePasswordListener != null) {
            // Values are trimmed, so " secret " and "secret" count as the same input for every
            // check and for onSetNewPassword.
            String currentPwd = inputOld.getText().toString().trim();
            String newPwd = inputNew.getText().toString().trim();
            String newPwdRepeat = inputNewRepeat.getText().toString().trim();

            // Check old pwd
            if (!mChangePasswordListener.checkOldPassword(currentPwd)) {
                mChangePasswordListener.onOldPasswordWrong();
                return;
            }

            // Check new passwords
            if (!newPwd.equals(newPwdRepeat)) {
                mChangePasswordListener.onRepeatNewPasswordNoMatch();
                return;
            }

            // check password criteria
            if (!mChangePasswordListener.checkNewPassword(newPwd)) {
                mChangePasswordListener.onNewPasswordCriteriaNoMatch();
                return;
            }

            // Set new password
            dismiss();
            // The dialog is dismissed before onSetNewPassword runs. This override never calls the
            // base handler, which dismisses on every click, so failed checks keep the form open.
            mChangePasswordListener.onSetNewPassword(currentPwd, newPwd);
        }
    }

}
