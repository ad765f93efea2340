/*
 * Shows one user's profile as a dialog-style screen and lets the viewer call that user, edit their
 * own profile or mark the user as a favorite. onCreate binds the views, registers two update
 * listeners and takes the user from UserCache, or from the session if the cache is empty. The
 * first onResume then fills the views through initUser. For another user, initUser asks
 * ContactsAPI for the contact list to learn the favorite state, and a click on the contact button
 * sends an add or remove request whose callback updates the button through setFavoriteButton.
 * Later user and favorite events refresh the screen, and a refresh is deferred to onResume while
 * the screen is hidden.
 */
package de.norrebex.joinr.activities.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.activities.profile.helpers.UserProfileGalleryHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.CustomViewPager;
import de.norrebex.joinr.views.LoadingAnimationButton;

/**
 * Activity, to display a User Profile
 */
public class ProfileActivity extends EasyContextActivity {

    // ButterKnife Binders
    @BindView(R.id.profile_user_image)
    public ImageView userImage;

    @BindView(R.id.profile_username)
    TextView username;

    @BindView(R.id.profile_location)
    TextView userLocation;

    @BindView(R.id.profile_phone)
    TextView userPhone;

    @BindView(R.id.profile_status)
    TextView userStatus;

    @BindView(R.id.profile_user_image_background)
    public ImageView userImageBackground;

    @BindView(R.id.pager)
    public CustomViewPager galleryPager;

    @BindView(R.id.indicator)
    public TabLayout galleryPagerIndicator;

    @BindView(R.id.profile_edit_btn)
    View editButton;

    @BindView(R.id.profile_contact_btn)
    View contactButton;

    @BindView(R.id.profile_contact_btn_title)
    TextView contactButtonTitle;

    @BindView(R.id.profile_contact_btn_img)
    ImageView contactButtonImg;

    @BindView(R.id.option_buttons_layout)
    View optionButtonsLayout;
    @BindView(R.id.option_button_call)
    LoadingAnimationButton optionButtonsCall;
    @BindView(R.id.option_button_close)
    LoadingAnimationButton optionButtonsClose;

    /**
     * The user being shown, read by the callback classes. If it is null when initUser runs, the
     * screen finishes.
     */
    public User mCurrentUser;
    /**
     * The state last passed to setFavoriteButton. A click uses it to choose between the remove
     * request and the add request.
     */
    private boolean mCurrentUserIsFavorite = false;
    /**
     * When this is true, the next initUser skips rebuilding the gallery once and resets the flag.
     */
    public boolean mShowingFullscreenGallery = false;
    /**
     * Starts as true, so the first onResume calls initUser. It is set to true again when a user
     * update arrives while the screen is hidden.
     */
    private boolean mNeedInit = true;
    /**
     * Set when a user update arrives and reset to false by initUser.
     */
    private boolean mContentRefreshed = false;

    /**
     * When the displayed user changes, loads the fresh user again through ResourceHandler and
     * shows it. Events for other IDs, or a user without an ID, are ignored.
     */
    private final ResourceHandler.ResourcesUpdatedListenerClass RESOURCE_HANDLER_CALLBACK = new ResourceHandler.ResourcesUpdatedListenerClass() {
        @Override
        public void onUserUpdated(@NonNull String userID) {
            super.onUserUpdated(userID);
            if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getId()) && mCurrentUser.getId().equals(userID)) {
                mContentRefreshed = isActivityVisible();
                ResourceHandler.getInstance().getUser(mContext, userID, new API.UserCallback() {
                    @Override
                    public void onSuccess(@NonNull User user) {
                        UserCache.getInstance().setUser(user); // update the user in the UserCache
                        mCurrentUser = user;
                        // When the screen is visible the views are redrawn at once. Otherwise
                        // mNeedInit moves the redraw to the next onResume.
                        if (isActivityVisible()) {
                            initUser();
                        } else {
                            mNeedInit = true;
                        }
                    }

                    @Override
                    public void onFailure(ApiErrorType apiErrorType) {
                        // nothing to do
                    }
                });
            }
        }
    };
    private ResourceUpdateCallback.ResourceUpdateListenerClass RESOURCE_UPDATE_LISTENER = new FavoriteUpdateListener(this);

    /**
     * Created for each favorite click. The add and remove callbacks dismiss it after null-checking
     * it.
     */
    ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_dialog);
        // Binding must happen before init and before any listener event, because both use the
        // bound views.
        ButterKnife.bind(this);
        // Registered here and unregistered in onDestroy, so events stop reaching this activity
        // once it is destroyed.
        ResourceHandler.getInstance().registerCallback(RESOURCE_HANDLER_CALLBACK);
        ResourceUpdateCallback.getInstance().registerCallback(RESOURCE_UPDATE_LISTENER);
        init();
        // This runs in onCreate so that mCurrentUser is set before onResume calls initUser.
        fetchCurrentUser();
        initDebug();
    }

    @Override
    protected void onDestroy() {
        ResourceHandler.getInstance().unregisterCallback(RESOURCE_HANDLER_CALLBACK);
        ResourceUpdateCallback.getInstance().unregisterCallback(RESOURCE_UPDATE_LISTENER);
        super.onDestroy();
    }

    private void fetchCurrentUser() {
        User user = UserCache.getInstance().getUser();
        // The cached user wins. If the cache is empty, the session user is shown, and isUserMe is
        // then true for that session user.
        mCurrentUser = user != null ? user : SessionCompat.getCurrentUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNeedInit) {
            // The flag is cleared before initUser, so later resumes do not redraw unless an update
            // sets it again.
            mNeedInit = false;
            initUser();
        }

        // With no user, initUser has already queued finish(), so no tutorial is triggered.
        if (mCurrentUser == null) {
            return;
        }
        if (isUserMe()) {
            TutorialTrigger.handleTrigger(mContext, "profile_edit");
        } else {
            TutorialTrigger.handleTrigger(mContext, "contacts_favorites");
        }
    }

    private void init() {
        // The edit and contact buttons get a click background animation, and the four text views
        // are prepared for marquee scrolling.
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{editButton, contactButton});
        ViewUtils.prepareViewsForMarquee(new View[]{username, userLocation, userPhone, userStatus});
        UserProfileGalleryHelper.with(this).initGalleryViews();
    }

    private boolean isUserMe() {
        // Requires mCurrentUser to be non-null. A user with a null ID never counts as the
        // signed-in user.
        return mCurrentUser.getId() != null && mCurrentUser.getId().equals(SessionCompat.getCurrentUserID());
    }

    private boolean hasUserPhoneNumber() {
        return mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getPhoneNumber());
    }

    /**
     * Sets UI views with user data and adds on click listeners to the gallery views
     */
    public void initUser() {
        // The view work is sent to the UI thread because initUser is also reached from the
        // resource update callback.
        runOnUiThread(() -> {
            if (mCurrentUser != null) {
                boolean isUserMe = isUserMe();
                boolean hasPhoneNumber = hasUserPhoneNumber();
                // The call button is hidden on the user's own profile or when there is no phone
                // number. The close button then gets the secondary background. For example,
                // another user with an empty number gets no call button.
                if (isUserMe || !hasPhoneNumber) {
                    optionButtonsCall.setVisibility(View.GONE);
                    optionButtonsClose.setBackgroundResource(R.drawable.button_secondary);
                } else {
                    optionButtonsCall.setVisibility(View.VISIBLE);
                }
                // On the user's own profile, the contact button acts as the edit-profile button,
                // and onFavoriteButtonClick sends such clicks to onEditProfileClick.
                if (isUserMe) {
                    contactButton.setBackgroundResource(R.drawable.profile_dialog_contact_button_background_active);
                    contactButtonImg.setVisibility(View.GONE);
                    contactButtonTitle.setText(R.string.profile_string_edit_profile);
                }

                // When the flag is set, the existing gallery is kept once instead of being
                // rebuilt.
                if (mShowingFullscreenGallery) {
                    mShowingFullscreenGallery = false;
                } else {
                    UserProfileGalleryHelper.with(ProfileActivity.this).initGallery();
                }

                username.setText(mCurrentUser.getDisplayname());
                // Each getter is passed a placeholder string from resources to pair with its
                // field.
                userLocation.setText(mCurrentUser.getHomeLocationF(getResources().getString(R.string.profile_placeholder_location)));
                userPhone.setText(mCurrentUser.getPhoneNumberF(getResources().getString(R.string.profile_placeholder_phone)));
                userStatus.setText(mCurrentUser.getStatusF(getResources().getString(R.string.profile_placeholder_status)));
                // disable the favorite button until we're able to fetch the current state
                if (!isUserMe) {
                    setFavoriteButton(false);
                    ViewUtils.setButtonEnabled(contactButton, false, true);
                    // The full contact list is requested, and ContactsCallback looks through it
                    // for this user before it enables the button again.
                    ContactsAPI.requestContactsGetContacts(SessionCompat.getAuthToken(), new ContactsCallback(this));
                }

                if (mContentRefreshed) {
                    mContentRefreshed = false;
                }
            } else {
                finish();
            }
        });
    }

    /**
     * Sets the color, picture and mCurrentUserIsFavorite (internal boolean) of the FavoriteButton (aka ContactsButton)
     *
     * @param isFavorite boolean, if the current user is meant to be displayed as a favorite
     */
    final void setFavoriteButton(boolean isFavorite) {
        // On the user's own profile the button is the edit button, so its look and the favorite
        // flag are left unchanged.
        if (!isUserMe()) {
            mCurrentUserIsFavorite = isFavorite;
            // A favorite gets the active background and a done icon, and any other user gets the
            // plain background and an add icon.
            contactButton.setBackgroundResource(isFavorite ? R.drawable.profile_dialog_contact_button_background_active : R.drawable.profile_dialog_contact_button_background);
            contactButtonImg.setImageResource(isFavorite ? R.drawable.ic_action_action_done : R.drawable.ic_action_content_add);
        }
    }

    protected void onEditProfileClick() {
        // edit my profile -> open edit profile dialog
        Intent i = new Intent(ProfileActivity.this, EditProfileDialogActivity.class);
        startActivity(i);
    }

    @OnClick(R.id.option_button_call)
    protected void onPhoneButtonClick() {
        // Only a user with a non-empty number can be dialed. ACTION_DIAL with a tel: URI opens the
        // dialer prefilled with the number.
        if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getPhoneNumber())) {
            printDebug(getClass().getName(), "phone number: " + mCurrentUser.getPhoneNumber());
            Intent i = new Intent(Intent.ACTION_DIAL);
            Uri uri = Uri.parse("tel:" + mCurrentUser.getPhoneNumber());
            i.setData(uri);
            startActivity(i);
        }
    }

    @OnClick(R.id.profile_contact_btn)
    protected void onFavoriteButtonClick() {
        // add to or remove from favorites
        if (isUserMe()) {
            // edit my profile -> open edit profile dialog
            onEditProfileClick();
        } else if (mCurrentUser != null) {
            // The button is disabled before the request so a repeated tap cannot send a second
            // request. The success and failure callbacks enable it again.
            ViewUtils.setButtonEnabled(contactButton, false);
            mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);
            // The current state chooses the request. For example, when the user is a favorite, a
            // remove request is sent, and its success sets the button to "not favorite".
            if (mCurrentUserIsFavorite) {
                ContactsAPI.requestContactsRemoveFromFavorites(SessionCompat.getAuthToken(), mCurrentUser.getId(), new RemoveFavoriteCallback(this));
            } else {
                ContactsAPI.requestContactsAddToFavorites(SessionCompat.getAuthToken(), mCurrentUser.getId(), new AddFavoriteCallback(this));
            }
        }
    }

    @OnClick(R.id.option_button_close)
    protected void onCloseClick() {
        // close dialog
        onBackPressed();
    }

    @OnClick(R.id.background)
    protected void onBackgroundClick() {
        // close dialog
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The cached user is cleared so the next fetchCurrentUser does not pick up this user
        // again. The close-button and background clicks also end up here.
        UserCache.getInstance().clearUser();
        finish();
    }

    private void initDebug() {
    }
}
