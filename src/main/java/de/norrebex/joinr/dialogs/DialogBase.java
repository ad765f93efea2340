/*
 * Provides the shared dialog frame: a header with images, title, subtitle and a custom slot, plus
 * yes and no buttons. The constructor sets up the window, loads the layout, binds the views and
 * then calls init, which subclasses override to fill the header after calling super. Button taps
 * arrive through the view binding, dismiss the dialog and then notify the optional button
 * listener. Subclasses may instead override the tap handlers.
 */
package de.norrebex.joinr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.ViewUtils;

public class DialogBase extends Dialog {

    public interface OnDialogBaseButtonClickListener {
        void onButtonYesClick();
        void onButtonNoClick();
    }

    // VIEWS
    @BindView(R.id.head_background) protected ImageView head_background;
    @BindView(R.id.head_icon) protected ImageView head_icon;
    @BindView(R.id.head_icon_big) protected ImageView head_icon_big;
    @BindView(R.id.head_title) protected TextView head_title;
    @BindView(R.id.head_subtitle) protected TextView head_subtitle;
    @BindView(R.id.head_custom) protected FrameLayout head_custom;
    @BindView(R.id.head_subtitle_fixed_height_scrollview) protected ScrollView head_subtitle_fixed_height_scrollview;
    @BindView(R.id.head_subtitle_fixed_height) protected TextView head_subtitle_fixed_height;
    @BindView(R.id.button_yes) protected TextView button_yes;
    @BindView(R.id.button_no) protected TextView button_no;

    // DATA
    private OnDialogBaseButtonClickListener mListener;


    //--- CONSTRUCTOR ---//
    protected DialogBase(Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // init
        setContentView(R.layout.dialog_base);
        // Binding fills the protected view fields, so init and every subclass init can only run
        // after this line.
        ButterKnife.bind(this);
        init();
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns notifications off.
     */
    public void setDialogButtonListener(OnDialogBaseButtonClickListener listener) {
        mListener = listener;
    }

    public static DialogBase showDialog(Context context) {

        // Show dialog
        DialogBase dialog = new DialogBase(context);
        dialog.show();
        return dialog;
    }

    //--- INITIALIZE ---//
    protected void init() {
        // inits
        ViewUtils.prepareViewsForMarquee();

        // animation
        ViewUtils.setOnClickBackgroundColorAnimation(button_yes, button_no);
    }


    //--- ONCLICK ---//
    @OnClick(R.id.button_yes)
    protected void onButtonYesClick() {
        // Dismisses before notifying, so anything the listener opens appears after this dialog has
        // started closing.
        dismiss();

        if (mListener != null) {
            mListener.onButtonYesClick();
        }

    }

    @OnClick(R.id.button_no)
    protected void onButtonNoClick() {
        dismiss();

        if (mListener != null) {
            mListener.onButtonNoClick();
        }
    }


    /**
     * Hides the keyboard on given view.
     *
     * @param view
     *            view for which the keyboard is shown
     */
    protected void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves the keyboard open if the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Sets the keyboard on given view.
     *
     * @param view
     *            view for which the keyboard should be shown
     */
    protected void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not started by the user, matching the implicit-only
        // hide flag used above.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
