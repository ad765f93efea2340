/*
 * Shows an Instagram-themed tutorial for a group and lets the user link an Instagram username.
 * Loading starts with a lookup of the already linked account, which sets the look of the top
 * button. Only after that lookup returns, whether it succeeds or fails, are the tutorial items for
 * mGroupId fetched and passed to setTutorialItems. The top button toggles the username field and
 * save button. Saving posts the username and disables input while it waits; on success it stores
 * the returned account in mAccount, marks the button as linked and hides the field again.
 */
package de.norrebex.joinr.dialogs.tutorials;

import android.app.ProgressDialog;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.TutorialsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.InstagramAccount;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.dialogs.tutorials.parent.GroupTutorialDialog;
import de.norrebex.joinr.utils.DialogUtils;

import java.util.List;

/**
 * Activity which shows {@link TutorialItem} in a swipeable {@link android.support.v4.view.ViewPager}
 */
public class InstagramTutorialDialog extends GroupTutorialDialog {

    // Class / Instance Variables
    // -------------------------------------------------------------------------------

    private InstagramAccount mAccount = null;

    /**
     * Holds the loading dialog made for a pending save; both save callbacks dismiss it and reset
     * it to null.
     */
    private ProgressDialog mProgress = null;

    // Lifecycle Methods
    // -------------------------------------------------------------------------------

	@Override
	protected void init() {
		// The parent's init already calls initTutorial, so the input setup below runs after the
		// account lookup has been started.
		super.init();

        extraTextInputEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        extraTextInputEdit.setHint(R.string.tutorial_instagram_hint_username);

        // setOnClickListener replaces the listener bound to buttonTop in onCreate, so taps no
        // longer reach onButtonTopClick. When an account is linked and the field is showing, a tap
        // hides the field and the save button; in every other case, including when nothing is
        // linked, it shows them.
        buttonTop.setOnClickListener(v -> {
            if (isInstagramLoggedIn() && extraTextInput.getVisibility() == View.VISIBLE) {
                extraTextInput.setVisibility(View.GONE);
                buttonExtra.setVisibility(View.GONE);
            } else {
                prepareInstagramLogin();
            }
        });
        buttonExtraTxt.setText(R.string.tutorial_instagram_button_save);
        buttonExtra.setOnClickListener(v -> doSaveInstagram());
	}

    // Logic Methods
    // -------------------------------------------------------------------------------

    private void initLinkedButton(boolean isLinked) {
        // Returns early once onDestroy has cleared the bound views, since this also runs from
        // network callbacks that may arrive later.
        if (buttonTop == null) return;
        buttonTop.setVisibility(View.VISIBLE);
        // All three parts switch together on isLinked; for example, true gives the linked
        // background, the done icon and the linked text.
        buttonTopBackground.setImageResource(isLinked ? R.drawable.instagram_login_button_backgound_linked : R.drawable.instagram_login_button_backgound_not_linked);
        buttonTopIcon.setImageResource(isLinked ? R.drawable.ic_action_action_done : R.drawable.ic_action_navigation_close);
        buttonTopTxt.setText(isLinked ? R.string.tutorial_instagram_button_account_linked : R.string.tutorial_instagram_button_link_account);
    }

    private void prepareInstagramLogin() {
        extraTextInput.setVisibility(View.VISIBLE);
        buttonExtra.setVisibility(View.VISIBLE);
    }

    private void doInstagramLogout() {
        DialogUtils.showConfirmationDialog(
            mContext,
            R.string.instagram_confirm_unlink_account,
            view -> { }
        );
    }

    private void doSaveInstagram() {
        // Trimming first means input of only spaces counts as empty and shows the input error
        // instead of sending a request.
        String username = extraTextInputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(username)) {
            hideKeyboard();
            saveInstagramUsername(username);
        } else {
            DialogUtils.showAlertDialog(mContext, R.string.tutorial_instagram_error_input);
        }
    }

    private void saveInstagramUsername(String username) {
        // Input stays disabled until either callback re-enables it, so a second save cannot start
        // while one is pending.
        mProgress = DialogUtils.createLoadingAnimationDialog(mContext, getAccentColor());
        enableInput(false);
        LoyalitySystemAPI.postLinkInstagramAccountManual(
            username,
            new API.InstagramAccountListener() {
                @Override
                public void onSuccess(InstagramAccount account) {
                    enableInput(true);
                    try {
                        mProgress.dismiss();
                        mProgress = null;
                    } catch (Exception e) { }
                    // The server's account replaces any earlier one, and the button is marked
                    // linked without checking its Instagram id.
                    mAccount = account;
                    initLinkedButton(true);
                    extraTextInput.setVisibility(View.GONE);
                    buttonExtra.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(ApiErrorType apiErrorType, int statusCode) {
                    enableInput(true);
                    try {
                        mProgress.dismiss();
                        mProgress = null;
                        DialogUtils.showAlertDialog(mContext, R.string.instagram_error_link_account);
                    } catch (Exception e) { }
                }
            }
        );
    }

    private boolean isInstagramLoggedIn() {
        // Linked means an account exists and its Instagram id is non-empty; an account with a null
        // or empty id counts as not linked.
        return (mAccount != null && !TextUtils.isEmpty(mAccount.getInstagramId()));
    }

    @Override
    protected int getAccentColor() {
        return ContextCompat.getColor(mContext, R.color.tutorial_instagram_pink);
    }

    @Override
    protected void initTutorial() {
        // The tutorial fetch is chained after the account lookup, so the parent's progress bar
        // stays up until both requests have returned.
        LoyalitySystemAPI.getLinkedInstagramAccount(
            new API.InstagramAccountListener() {
                @Override
                public void onSuccess(InstagramAccount account) {
                    mAccount = account;
                    // The button state comes from the returned account, so a success without an
                    // Instagram id still shows the not-linked state.
                    initLinkedButton(isInstagramLoggedIn());
                    // This resolves to the anonymous listener's own private initTutorial, not the
                    // outer override, so it fetches tutorial items instead of repeating the
                    // account lookup.
                    initTutorial();
                }

                @Override
                public void onFailure(ApiErrorType apiErrorType, int statusCode) {
                    mAccount = null;
                    initLinkedButton(false);
                    initTutorial();
                }

                private void initTutorial() {
                    TutorialsAPI.getInstagramTutorial(
                            mGroupId,
                            new API.TutorialListener() {
                                @Override
                                public void onSuccess(List<TutorialItem> items) {
                                    setTutorialItems(items, R.string.placeholder_no_data_available);
                                }

                                @Override
                                public void onFailure(ApiErrorType apiErrorType, int statusCode) {
                                    // A null type, or any type other than no-connection and
                                    // timeout, falls through to the no-data placeholder; for
                                    // example, ERROR_TIMEOUT shows the timeout text over an empty
                                    // pager.
                                    if (apiErrorType != null) {
                                        switch (apiErrorType) {
                                            case ERROR_NO_CONNECTION:
                                                setTutorialItems(null, R.string.toast_not_connected_to_the_internet);
                                                return;

                                            case ERROR_TIMEOUT:
                                                setTutorialItems(null, R.string.toast_default_timeout);
                                                return;

                                            default:
                                                break;

                                        }
                                    }
                                    setTutorialItems(null, R.string.placeholder_no_data_available);
                                }
                            }
                    );
                }
            }
        );
    }

}
