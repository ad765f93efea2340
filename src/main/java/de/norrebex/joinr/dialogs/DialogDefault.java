/*
 * Builds a general message dialog with a title, a message, a status icon or progress spinner, and
 * up to two optional buttons. Construction sets up the window, binds the views, hides both buttons
 * and loads the two status drawables. Callers then set text, pick a look with setViewType and add
 * buttons, and the button methods return the dialog for chaining. Button taps and dismissDialog
 * close the dialog either at once or after a delay on the UI thread, depending on the
 * delayedDismiss flag chosen at construction.
 */
package de.norrebex.joinr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.ViewUtils;

public class DialogDefault extends Dialog {

    // VIEWS
    @BindView(R.id.dialog_default_title) TextView viewTitle;
    @BindView(R.id.dialog_default_message) TextView viewMessage;
    @BindView(R.id.dialog_default_icon) ImageView viewIcon;
    @BindView(R.id.dialog_default_progress) ProgressBar viewProgress;
    @BindView(R.id.dialog_default_button_accept) TextView viewButtonAccept;
    @BindView(R.id.dialog_default_button_decline) TextView viewButtonDecline;

    // CONST
    private static final int DIALOG_DISMISS_DELAY = 2000;

    public static final int VIEW_TYPE_SUCCESS = 0;
    public static final int VIEW_TYPE_ALERT = 1;
    public static final int VIEW_TYPE_SUCCESS_SIMPLE = 2;
    public static final int VIEW_TYPE_ALERT_SIMPLE = 3;
    public static final int VIEW_TYPE_PROGRESS = 4;
    public static final int VIEW_TYPE_PROGRESS_SIMPLE = 5;
    public static final int VIEW_TYPE_NO_ICON = 6;


    // DATA
    private boolean delayedDismiss;
    private Context context;
    private Drawable alertIcon;
    private Drawable successIcon;


    //--- Constructor ---//
    public DialogDefault(Context context) {
        this(context, false);
    }

    public DialogDefault(Context context, boolean delayedDismiss) {
        super(context);
        // Assigned before init, because init reads context to load the two drawables.
        this.context = context;
        this.delayedDismiss = delayedDismiss;
        init();
    }


    //--- INITIALIZE ---//
    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // init
        setContentView(R.layout.dialog_default);
        ButterKnife.bind(this);

        // inits
        viewButtonAccept.setVisibility(View.GONE);
        viewButtonDecline.setVisibility(View.GONE);

        // drawables
        alertIcon = ContextCompat.getDrawable(context, R.drawable.joinr_icon_alert_error);
        successIcon = ContextCompat.getDrawable(context, R.drawable.joinr_icon_alert_done);
    }


    /**
     * Dismiss dialog
     */
    @Override
    public void dismiss() {
        // forward to super.dismiss
        super.dismiss();
    }

    public void dismissDialog() {
        // With delayedDismiss true, the dialog stays up for DIALOG_DISMISS_DELAY after the call;
        // otherwise it closes immediately.
        if (delayedDismiss) {
            dismissDialogWithDelay(DIALOG_DISMISS_DELAY);
        } else {
            dismissDialogNow();
        }
    }

    /**
     * Always delays, whatever delayedDismiss says.
     */
    public void dismissDialog(int delay) {
        dismissDialogWithDelay(delay);
    }

    private void dismissDialogWithDelay(int delay) {
        // dismiss on main thread after the delay
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogNow();
            }
        }, delay);
    }

    /**
     * Does nothing when the dialog is no longer showing, for example when a delayed call arrives
     * after the dialog was already closed. Any exception from dismiss is swallowed.
     */
    private void dismissDialogNow() {
        // Safe dismiss dialog call
        try {
            // check if dialog visible
            if (isShowing()) {
                dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title hides the title view instead of clearing its text.
        if (title != null) {
            viewTitle.setText(title);
            viewTitle.setVisibility(View.VISIBLE);
        } else {
            viewTitle.setVisibility(View.GONE);
        }
    }

    public void setMessage(CharSequence message) {
        // A null message leaves the previous text in place.
        if (message != null) {
            viewMessage.setText(message);
        }
    }

    public void setMessage(int messageId) {
        viewMessage.setText(messageId);
    }

    public void setViewType(int viewType) {
        // The SIMPLE variants also hide the title, but a later setTitle with non-null text shows
        // it again, so the order of these two calls matters.
        switch (viewType) {
            case VIEW_TYPE_SUCCESS:
                showIcon(true);
                viewIcon.setImageDrawable(successIcon);
                break;
            case VIEW_TYPE_SUCCESS_SIMPLE:
                showIcon(true);
                viewIcon.setImageDrawable(successIcon);
                viewTitle.setVisibility(View.GONE);
                break;
            case VIEW_TYPE_ALERT:
                showIcon(true);
                viewIcon.setImageDrawable(alertIcon);
                break;
            case VIEW_TYPE_ALERT_SIMPLE:
                showIcon(true);
                viewIcon.setImageDrawable(alertIcon);
                viewTitle.setVisibility(View.GONE);
                break;
            case VIEW_TYPE_PROGRESS:
                // The progress variants swap the icon for the spinner through showIcon(false).
                showIcon(false);
                break;
            case VIEW_TYPE_PROGRESS_SIMPLE:
                showIcon(false);
                viewTitle.setVisibility(View.GONE);
                break;
            case VIEW_TYPE_NO_ICON:
                viewIcon.setVisibility(View.GONE);
                viewProgress.setVisibility(View.GONE);
                break;
            // Unknown values, such as 7, fall back to the alert icon, the same as VIEW_TYPE_ALERT.
            default:
                showIcon(true);
                viewIcon.setImageDrawable(alertIcon);
                break;
        }
    }

    private void showIcon(boolean showIcon) {
        // Keeps the icon and the spinner mutually exclusive: exactly one of them is visible
        // afterwards.
        viewIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        viewProgress.setVisibility(showIcon ? View.GONE : View.VISIBLE);
    }

    public DialogDefault addButton(int txtResid, @Nullable final View.OnClickListener onClickListener) {
        // Each call replaces the earlier text and tap handler, so there is at most one accept
        // button.
        viewButtonAccept.setText(txtResid);
        ViewUtils.setOnClickBackgroundColorAnimation(viewButtonAccept);
        viewButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss dialog
                dismissDialog();

                // The dialog is dismissed, possibly after the delay, before the caller's listener
                // runs; a null listener only closes it.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        viewButtonAccept.setVisibility(View.VISIBLE);

        return this;
    }

    public DialogDefault addNegativeButton(int txtResid, @Nullable final View.OnClickListener onClickListener) {
        viewButtonDecline.setText(txtResid);
        ViewUtils.setOnClickBackgroundColorAnimation(viewButtonDecline);
        viewButtonDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss dialog
                dismissDialog();

                // check if there is a listener and call this
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        // This button stays hidden from init onward until a negative button is added.
        viewButtonDecline.setVisibility(View.VISIBLE);

        return this;
    }
}
