/*
 * Builds and shows the app's dialogs. Each create method constructs a DialogDefault, sets a view
 * type, message and listeners, calls show() and returns the dialog. If any step throws, it returns
 * null, so callers must null-check the result. The show methods are shortcuts that fill in
 * defaults, such as non-cancelable or yes/no buttons, and some of them discard the returned
 * dialog. The loading dialog instead uses the platform ProgressDialog with a custom layout and a
 * tinted spinner.
 */
package de.norrebex.joinr.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.dialogs.DialogDefault;

public class DialogUtils {

    /**
     * The create methods keep each dialog in a local variable and do not store it in this field.
     */
    private static DialogDefault dialog;



    @Nullable
    public static ProgressDialog createLoadingAnimationDialog(Context context) {
        // The colour comes from the theme attribute colorPrimaryAccent, with R.color.red passed as
        // the theme manager's fallback, and is resolved to an ARGB int by ContextCompat.getColor.
        return createLoadingAnimationDialog(
                context, ContextCompat.getColor(context, JoinrThemeManager.getAttrResourceId(context, R.attr.colorPrimaryAccent, R.color.red)));
    }

    @Nullable
    public static ProgressDialog createLoadingAnimationDialog(Context context, int progressColor) {
        try {
            final ProgressDialog dialog = new ProgressDialog(context);
            // show() runs before setContentView. The dialog's own creation happens during show and
            // installs its default content, so setting the layout afterwards replaces it rather
            // than being overwritten.
            dialog.show();
            dialog.setCancelable(false);
            // A transparent window background leaves only the custom layout visible, with no
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog);

            // Tinting has its own try so that a missing progressBar view or a failed tint only
            // leaves the default colour, instead of discarding a dialog that is already shown.
            try {
                final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
            } catch (Exception e) {
                // Do nothing
            }

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Non-cancelable generic error alert; the created dialog is not returned, so the caller cannot
     * dismiss it.
     */
    public static void showDefaultAlertDialog(Context mContext) {
        createDefaultAlertDialog(mContext, false);
    }

    public static DialogDefault createDefaultAlertDialog(Context mContext, boolean isCancelable) {
        try {
            DialogDefault dialog = new DialogDefault(mContext, isCancelable);
            dialog.setViewType(3);
            dialog.setMessage(mContext.getString(R.string.alert_message_default_error));
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static DialogDefault showNoConnectionAlertDialog(Context mContext) {
        return showAlertDialog(mContext, R.string.toast_not_connected_to_the_internet);
    }

    public static DialogDefault showTimeoutAlertDialog(Context mContext) {
        return showAlertDialog(mContext, R.string.toast_default_timeout);
    }

    public static DialogDefault showAlertDialog(Context mContext, int messageID) {
        try {
            // String resolution sits inside the try, so an unknown resource id returns null rather
            // than throwing.
            return showAlertDialog(mContext, mContext.getResources().getString(messageID));
        } catch (Exception e) {
            return null;
        }
    }

    public static DialogDefault showAlertDialog(Context mContext, String message) {
        return createAlertDialog(mContext, message, false);
    }

    public static DialogDefault createAlertDialog(Context mContext, String message, boolean isCancelable) {
        return createAlertDialog(mContext, message, isCancelable, null);
    }

    /**
     * The dismiss listener may be null; the shorter overloads pass null.
     */
    public static DialogDefault createAlertDialog(Context mContext, String message, boolean isCancelable, @Nullable DialogInterface.OnDismissListener onDismissListener) {
        try {
            DialogDefault dialog = new DialogDefault(mContext, isCancelable);
            dialog.setViewType(3);
            dialog.setMessage(message);
            dialog.setOnDismissListener(onDismissListener);
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showAlertDialog(Context mContext, String title, String message) {
        createAlertDialog(mContext, title, message, false);
    }

    /**
     * The only alert variant that sets a title; it uses a different view type from the
     * message-only alerts.
     */
    public static DialogDefault createAlertDialog(Context mContext, String title, String message, boolean isCancelable) {
        try {
            DialogDefault dialog = new DialogDefault(mContext, isCancelable);
            dialog.setViewType(1);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static DialogDefault showConfirmationDialog(Context mContext, int messageID, @Nullable View.OnClickListener onDoneButtonClicked) {
        return createConfirmationDialog(mContext, messageID, R.string.dialog_yes, R.string.dialog_no, onDoneButtonClicked, null, null);
    }

    public static DialogDefault createConfirmationDialog(Context mContext, int messageID, int positiveButtonText, @Nullable View.OnClickListener onDoneButtonClicked) {
        return createConfirmationDialog(mContext, messageID, positiveButtonText, R.string.dialog_no, onDoneButtonClicked, null, null);
    }

    /**
     * Uses the constructor without a cancelable flag, and passes the message as a resource id
     * rather than a resolved string. Either click listener may be null.
     */
    public static DialogDefault createConfirmationDialog(Context mContext, int messageID, int positiveButtonText, int negativeButtonText, @Nullable View.OnClickListener onDoneButtonClicked, @Nullable View.OnClickListener onNegativeButtonClicked, @Nullable DialogInterface.OnDismissListener onDismissListener) {
        try {
            DialogDefault dialog = new DialogDefault(mContext);
            dialog.setViewType(3);
            dialog.setMessage(messageID);
            dialog.setOnDismissListener(onDismissListener);
            dialog.addButton(positiveButtonText, onDoneButtonClicked);
            dialog.addNegativeButton(negativeButtonText, onNegativeButtonClicked);
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showSuccessDialog(Context mContext, String message) {
        createSuccessDialog(mContext, message, false);
    }

    public static DialogDefault createSuccessDialog(Context mContext, String message, boolean isCancelable) {
        try {
            DialogDefault dialog = new DialogDefault(mContext, isCancelable);
            dialog.setViewType(2);
            dialog.setMessage(message);
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showProgressDialog(Context mContext, String message) {
        createProgressDialog(mContext, message, false);
    }

    public static DialogDefault createProgressDialog(Context mContext, String message, boolean isCancelable) {
        try {
            DialogDefault dialog = new DialogDefault(mContext, isCancelable);
            dialog.setViewType(5);
            dialog.setMessage(message);
            dialog.setCancelable(true);
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static DialogDefault showSimpleDialog(Context mContext, int messageID) {
        // Unlike showAlertDialog(Context, int), the string lookup happens outside
        // createSimpleDialog's try, so a bad resource id throws to the caller instead of returning
        // null.
        return createSimpleDialog(mContext, null, mContext.getResources().getString(messageID), false, null);
    }

    public static DialogDefault showSimpleDialog(Context mContext, int titleID, int messageID) {
        return createSimpleDialog(mContext, mContext.getResources().getString(titleID), mContext.getResources().getString(messageID), false, null);
    }

    /**
     * A null title is allowed here; the single-id showSimpleDialog passes one.
     */
    public static DialogDefault createSimpleDialog(Context mContext, @Nullable String title, String message, boolean isCancelable, @Nullable DialogInterface.OnDismissListener onDismissListener) {
        try {
            DialogDefault dialog = new DialogDefault(mContext, isCancelable);
            dialog.setViewType(6);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setOnDismissListener(onDismissListener);
            dialog.show();

            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

}
