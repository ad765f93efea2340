/*
 * Shows a dialog with a Stripe card input widget and hands the entered card, or a cancel, to
 * OnEnterCardListener. The window is widened to full width with a translucent inset background,
 * then the header, buttons and widget are set up. mResultSent limits the listener to one result:
 * the Yes path sets it before dismissing, and every cancel route, the dismiss listener included,
 * goes through callOnCancel, which checks and sets it.
 */
package de.norrebex.joinr.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.AndroidUtils;

public class EnterStripeDialog extends DialogBase {
	
	private CardInputWidget cardInputWidget;
	
	private OnEnterCardListener mEnterCardListener;
	
	/**
	 * Set once any result has been delivered and never reset, so one dialog instance reports a
	 * single outcome.
	 */
	private boolean mResultSent;
	
	public interface OnEnterCardListener {
		void onCardEntered(com.stripe.android.model.Card card);
		void onCancel();
	}
	
	
	/**********************************************************************************
	 * -------------------------------- LIFECYCLE -------------------------------------
	 * *******************************************************************************
	 */
	
	protected EnterStripeDialog(Context context) {
		super(context);
	}
	
	
	/**********************************************************************************
	 * -------------------------------- BUILDER ---------------------------------------
	 * *******************************************************************************
	 */

	/**
	 * SHOW
	 */
	public static EnterStripeDialog show(Context context) {
		EnterStripeDialog d = new EnterStripeDialog(context);
		d.show();
		return d;
	}

	/**
	 * SET LISTENER
	 */
	public EnterStripeDialog withListener(OnEnterCardListener enterCardListener) {
		mEnterCardListener = enterCardListener;
		return this;
	}

	/**********************************************************************************
	 * ---------------------------------- GUI -----------------------------------------
	 * *******************************************************************************
	 */
	
	@Override
	protected void init() {
		super.init();

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 12dp inset keeps the translucent background clear of the screen edges although the
		// window is match-parent wide.
		getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.blue_transparent74)), AndroidUtils.dpToPx(12)));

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
	 * GENERATE ENTER CARD VIEW
	 */
	private void generateView() {
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_customview_enter_stripe, head_custom, true);
		cardInputWidget = view.findViewById(R.id.card_input_widget);
		
		// hide keyboard
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cardInputWidget.clearFocus();
				hideKeyboard(cardInputWidget);
				// Any dismissal counts as a cancel, so closing the dialog by any route reports
				// onCancel unless a card was already delivered.
				callOnCancel();
			}
		});
		
		// focus the input and show the keyboard once the view is laid out
		cardInputWidget.post(new Runnable() {
			@Override
			public void run() {
				cardInputWidget.requestFocus();
				showKeyboard(cardInputWidget);
			}
		});
	}
	
	// Click: YES = pass the entered card on
	@Override
	protected void onButtonYesClick() {
		// Set before dismiss so that the dismiss listener's call to callOnCancel finds a result
		// already sent and stays silent.
		mResultSent = true;
		dismiss();
		// Read after dismiss and passed on exactly as the widget returns it; this method does no
		// checking of its own.
		Card card = cardInputWidget.getCard();

		if (mEnterCardListener != null) {
			mEnterCardListener.onCardEntered(card);
		}
	}

	// Click: NO = cancel
	@Override
	protected void onButtonNoClick() {
		// Both this call and the dismiss listener reach callOnCancel; mResultSent lets only the
		// first one notify the listener.
		dismiss();
		callOnCancel();
	}

	private void callOnCancel(){
		if (mEnterCardListener != null && !mResultSent) {
			mResultSent = true;
			mEnterCardListener.onCancel();
		}
	}

}
