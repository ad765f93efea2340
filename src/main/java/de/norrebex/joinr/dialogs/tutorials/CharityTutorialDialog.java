/*
 * Group tutorial screen for charity donations: it links or unlinks a payment card through Stripe
 * and lets a linked user send a donation amount for the group. init wires the top button to card
 * login or logout, formats the amount field, loads the Stripe key and spent amounts, and sets up
 * the donate button; initTutorial fetches the user's card first and then the tutorial items. The
 * card state lives in mCard and is shown by initLinkedButton, which hides the amount field and
 * donate button while no card is linked. mProgress holds the loading dialog of the running card or
 * donation request, and that request's callbacks dismiss and clear it.
 */
package de.norrebex.joinr.dialogs.tutorials;

import android.app.ProgressDialog;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.CharityAPI;
import de.norrebex.joinr.api.TutorialsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.CharityCreditCard;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.dialogs.EnterStripeDialog;
import de.norrebex.joinr.dialogs.tutorials.parent.GroupTutorialDialog;
import de.norrebex.joinr.utils.DialogUtils;

import java.util.List;

public class CharityTutorialDialog extends GroupTutorialDialog
{
    /**
     * Key delivered by getSpentAmount; stays null if that call fails, and addStripeCard then
     * refuses to link a card.
     */
    private String mStripeKey = null;

    /**
     * The linked card; null or a card without an id counts as not linked in isStripeLoggedIn.
     */
    private CharityCreditCard mCard = null;

    /**
     * Loading dialog of the current request; dismissal is wrapped in try blocks, so a missing
     * dialog is ignored.
     */
    private ProgressDialog mProgress = null;

    @Override
    protected int getAccentColor()
    {
        return ContextCompat.getColor(mContext, R.color.tutorial_charity_blue);
    }

    @Override
    protected void init()
    {
        super.init();
        // The same button toggles by current state: linked users get the logout confirmation,
        // others the card entry dialog.
        buttonTop.setOnClickListener(v ->
        {
            if(isStripeLoggedIn())
                doStripeLogout();
            else
                doStripeLogin();
        });
        extraTextInputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Keeps the text in the form "<whole amount>,00$". Example: "12,00$" with a 5
                // typed before the comma becomes "125,00$", already in form, so only the cursor
                // moves to 3; digits typed after the comma, as in "12,00$3", are dropped, giving
                // "12,00$".
                String input = extraTextInputEdit.getText().toString().trim();
                String numbers = "";
                int lastComma = input.lastIndexOf(',');
                // A leading comma means no digits are left, so ",00$" becomes "0,00$".
                if(lastComma == 0)
                    numbers = numbers+0;
                else if(lastComma > 0) {
                    numbers = numbers + input.substring(0, lastComma);
                    // Strips one leading zero: "05" becomes "5", but "005" only becomes "05".
                    if(numbers.startsWith("0") && numbers.length() > 1)
                        numbers = numbers.substring(1);
                }
                else
                    numbers = numbers+input;
                int cursor = numbers.length();
                numbers = numbers+",00$";
                // Text is set only when it differs; setText runs this watcher again, and the
                // equality check is what ends that recursion.
                if(!input.equals(numbers))
                    extraTextInputEdit.setText(numbers);
                // The cursor is placed before the comma so further typing changes the whole
                // amount.
                extraTextInputEdit.setSelection(cursor);
            }
        });
        // The amount stays locked until getSpentAmount answers; both outcomes unlock it.
        enableInput(false);
        CharityAPI.getSpentAmount(mGroupId, new API.SpentAmountListener()
        {
            @Override
            public void onSuccess(String stripeKey, double spent, double total)
            {
                // The key is stored before the null check, so card linking can still use it if the
                // view is already gone.
                mStripeKey = stripeKey;
                if (extraTextInputEdit == null) return;
                extraTextInputEdit.setHint(getResources().getString(R.string.tutorial_charity_hint_amout_spent,
                        (Double)spent, (Double)total));
                enableInput(true);
            }

            @Override
            public void onFailure(ApiErrorType errorCode, int statusCode)
            {
                if (extraTextInputEdit == null) return;
                // On failure the hint shows zero for both values and mStripeKey stays null.
                extraTextInputEdit.setHint(getResources().getString(R.string.tutorial_charity_hint_amout_spent,
                        (Float)0.00f, (Float)0.00f));
                enableInput(true);
            }
        });
        buttonExtraTxt.setText(R.string.tutorial_charity_button_donate);
        buttonExtra.setOnClickListener(v -> doDonation());
    }

    private void initLinkedButton(boolean isLinked){
        // Card callbacks can arrive after the views are gone; the null check makes this a no-op
        // then.
        if (buttonTop == null) return;
        buttonTop.setVisibility(View.VISIBLE);
        buttonTopBackground.setImageResource(isLinked ?
                R.drawable.charity_creditcard_button_backgound_linked :
                R.drawable.charity_creditcard_button_backgound_not_linked);
        buttonTopIcon.setImageResource(isLinked ?
                R.drawable.ic_action_action_done :
                R.drawable.ic_action_navigation_close);
        buttonTopTxt.setText(isLinked ?
                R.string.tutorial_charity_button_logout :
                R.string.tutorial_charity_button_login_with_stripe);
        // Amount entry and the donate button appear only while a card is linked.
        extraTextInput.setVisibility(isLinked ?
                View.VISIBLE :
                View.GONE);
        buttonExtra.setVisibility(!isLinked ?
                View.GONE :
                View.VISIBLE);
    }

    private void doStripeLogout()
    {
        DialogUtils.showConfirmationDialog(mContext, R.string.stripe_confirm_logout, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                removeStripeCard();
            }
        });
    }

    private void doStripeLogin(){
        EnterStripeDialog.show(mContext).withListener(new EnterStripeDialog.OnEnterCardListener()
        {
            @Override
            public void onCardEntered(Card card)
            {
                addStripeCard(card);
            }

            // Cancelling the card entry leaves the current state unchanged.
            @Override
            public void onCancel()
            {

            }
        });
    }

    private void addStripeCard(Card card)
    {
        // Linking needs both the key from getSpentAmount and an entered card; otherwise only an
        // error alert is shown.
        if(TextUtils.isEmpty(mStripeKey) || card == null){
            DialogUtils.showAlertDialog(mContext, R.string.stripe_error_adding_card);
            return;
        }
        mProgress = DialogUtils.createLoadingAnimationDialog(mContext, getAccentColor());
        // The card is turned into a Stripe token with the server-supplied key; only the token id
        // is sent on to updateMyCreditCard.
        Stripe stripe = new Stripe(mContext, mStripeKey);
        stripe.createToken(card, new TokenCallback()
        {
            @Override
            public void onError(Exception error)
            {
                try {
                    mProgress.dismiss();
                    mProgress = null;
                    DialogUtils.showAlertDialog(mContext, R.string.stripe_error_adding_card);
                }catch (Exception e){}
            }

            @Override
            public void onSuccess(Token token)
            {
                CharityAPI.updateMyCreditCard(token.getId(), new API.CreditCardListener()
                {
                    @Override
                    public void onSuccess(CharityCreditCard card)
                    {
                        try {
                            mProgress.dismiss();
                            mProgress = null;
                        }catch (Exception e){}
                        mCard = card;
                        // The card returned by the server, not the one entered, becomes mCard.
                        initLinkedButton(true);
                    }

                    @Override
                    public void onFailure(ApiErrorType errorCode, int statusCode)
                    {
                        try {
                            mProgress.dismiss();
                            mProgress = null;
                            DialogUtils.showAlertDialog(mContext, R.string.stripe_error_adding_card);
                        }catch (Exception e){}
                    }
                });
            }
        });
    }

    private void removeStripeCard(){
        mProgress = DialogUtils.createLoadingAnimationDialog(mContext, getAccentColor());
        CharityAPI.removeMyCreditCard(new API.ApiCallback2()
        {
            @Override
            public void onSuccess()
            {
                // Success and failure are handled alike, so the screen shows the unlinked state
                // even if the server did not remove the card.
                init();
            }

            @Override
            public void onFailure(ApiErrorType errorCode, int statusCode)
            {
                init();
            }

            // The callback's own helper, not the dialog's init(); it closes the loading dialog and
            // resets the card state.
            private void init(){
                try {
                    mProgress.dismiss();
                    mProgress = null;
                }catch (Exception e){}
                mCard = null;
                initLinkedButton(false);
            }
        });
    }

    private boolean isStripeLoggedIn(){
        return mCard != null && !TextUtils.isEmpty(mCard.getId());
    }

    private void doDonation()
    {
        hideKeyboard();
        String input = extraTextInputEdit.getText().toString().trim();
        double money = 0.0;
        try{
            // The amount is the text before the last comma: "12,00$" gives 12.0. Text without a
            // comma or with non-numeric digits throws, leaving money at 0.
            money = Double.parseDouble(input.substring(0, input.lastIndexOf(',')));
        }catch (Exception e){}
        // Zero or unparseable amounts only show the input error alert; no request is sent.
        if(money > 0){
            enableInput(false);
            mProgress = DialogUtils.createLoadingAnimationDialog(mContext, getAccentColor());
            CharityAPI.postBuyCharityPoints(mGroupId, money, new API.ApiCallback2()
            {
                @Override
                public void onSuccess()
                {
                    try {
                        mProgress.dismiss();
                        mProgress = null;
                    }catch (Exception e){}
                    // Clearing the field runs the watcher, which turns the empty text back into
                    // the ",00$" form.
                    extraTextInputEdit.setText(null);
                    enableInput(true);
                }

                @Override
                public void onFailure(ApiErrorType errorCode, int statusCode)
                {
                    try {
                        mProgress.dismiss();
                        mProgress = null;
                    }catch (Exception e){}
                    enableInput(true);
                    // Connection and timeout errors get their own alerts, a 403 status means the
                    // payment was declined, and everything else, including a null error type,
                    // falls through to the default alert.
                    if(errorCode != null) {
                        switch (errorCode) {
                            case ERROR_NO_CONNECTION:
                                DialogUtils.showNoConnectionAlertDialog(mContext);
                                return;
                            case ERROR_TIMEOUT:
                                DialogUtils.showTimeoutAlertDialog(mContext);
                                return;
                            default:
                                if(statusCode == 403) {
                                    DialogUtils.showAlertDialog(mContext, R.string.tutorial_charity_error_payment_declined);
                                    return;
                                }
                                break;
                        }
                    }
                    DialogUtils.showDefaultAlertDialog(mContext);
                }
            });
        }
        else
            DialogUtils.showAlertDialog(mContext, R.string.tutorial_charity_error_input);
    }

    @Override
    protected void initTutorial()
    {
        // The card is fetched before the tutorial so the button state is set first; either outcome
        // goes on to load the tutorial.
        CharityAPI.getMyCreditCard(new API.CreditCardListener()
        {
            @Override
            public void onSuccess(CharityCreditCard card)
            {
                mCard = card;
                initLinkedButton(true);
                loadTutorial();
            }

            @Override
            public void onFailure(ApiErrorType errorCode, int statusCode)
            {
                mCard = null;
                initLinkedButton(false);
                loadTutorial();
            }

            private void loadTutorial(){
                TutorialsAPI.getCharityTutorial(mGroupId, new API.TutorialListener()
                {
                    @Override
                    public void onSuccess(List<TutorialItem> data)
                    {
                        setTutorialItems(data, R.string.placeholder_no_data_available);
                    }

                    @Override
                    public void onFailure(ApiErrorType errorCode, int statusCode)
                    {
                        // The placeholder text is chosen by error type: connection and timeout get
                        // their own messages, any other or a null error type gets the no-data
                        // text.
                        if(errorCode != null) {
                            switch (errorCode) {
                                case ERROR_NO_CONNECTION:
                                    setTutorialItems(null, R.string.toast_not_connected_to_the_internet);
                                    break;
                                case ERROR_TIMEOUT:
                                    setTutorialItems(null, R.string.toast_default_timeout);
                                    break;
                                default:
                                    setTutorialItems(null, R.string.placeholder_no_data_available);
                            }
                        }
                        else
                            setTutorialItems(null, R.string.placeholder_no_data_available);
                    }
                });
            }
        });
    }
}
