/*
 * Settings screen, marked deprecated, that shows the current user's name, a circular profile
 * picture and a blurred copy of that picture as the header background. Below the header are
 * buttons that open the profile, account, info and legal screens, external pages and the logout
 * dialog. onCreateView binds the annotated view fields through ButterKnife, registers with
 * CurrentUserChangedCallback and fills the header at once, and onDestroyView unregisters. onChange
 * draws the header for a valid user. For a missing or invalid user it fetches the user by session
 * ID, stores it in SessionCompat and fires a change, which calls onChange again with the loaded
 * user.
 */
package de.norrebex.joinr.activities.tabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.activities.settings.DashradioAdvertiseActivity;
import de.norrebex.joinr.activities.settings.ImpressumActivity;
import de.norrebex.joinr.activities.settings.SettingsAccountActivity;
import de.norrebex.joinr.activities.settings.helpers.JoinrAccountManager;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.ProfileCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.CurrentUserChangedCallback;
import de.norrebex.joinr.fragments.ForegroundFragment;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.SettingsButton;

@Deprecated
public class SettingsTab extends ForegroundFragment implements CurrentUserChangedCallback.CurrentUserChangedListener {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Captured in onCreateView and used for image loading and for intents, so it is null until the
     * view has been created.
     */
    private Context mContext;

    @BindView(R.id.settings_profile_name)
    TextView username;

    @BindView(R.id.settings_image_view)
    ImageView profilePicture;

    @BindView(R.id.settings_picture_layout)
    View profilePictureLayout;

    @BindView(R.id.settings_picture_layout_background)
    ImageView profilePictureLayoutBackground;

    @BindView(R.id.settings_dashradio_info_btn)
    SettingsButton dashradioInfoButton;

    @BindView(R.id.settings_account_btn)
    SettingsButton accountBtn;

    @BindView(R.id.settings_privacy_policy_btn)
    SettingsButton privacyPolicyButton;

    @BindView(R.id.settings_impressum_btn)
    SettingsButton impressumButton;

    @BindView(R.id.settings_instagram_btn)
    SettingsButton instagramButton;

    @BindView(R.id.settings_facebook_btn)
    SettingsButton facebookButton;

    @BindView(R.id.settings_logout_btn)
    SettingsButton logoutBtn;

    @BindView(R.id.settings_messages_btn)
    Button messagesBtn;

    @BindView(R.id.settings_info_btn)
    Button infoBtn;

    @BindView(R.id.settings_invite_btn)
    Button inviteBtn;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SettingsTab newInstance(int sectionNumber) {
        SettingsTab fragment = new SettingsTab();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOfflineState(boolean offline) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Binding must come before any use of the annotated fields, because onChange below writes
        // to username and to the image views.
        ButterKnife.bind(this, rootView);

        mContext = getContext();

        // Every view that has a click handler below is listed here, so each one gets the same
        // background animation when pressed.
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{
            profilePictureLayout,
            dashradioInfoButton,
            accountBtn,
            privacyPolicyButton,
            impressumButton,
            instagramButton,
            facebookButton,
            logoutBtn,
            messagesBtn,
            infoBtn,
            inviteBtn,
        });

        // Registering before the first onChange call means that a user loaded by its fallback
        // branch comes back to this fragment through fireOnChange.
        CurrentUserChangedCallback.getInstance().register(this);

        // Fills the header from the session user right away instead of waiting for the next change
        // event.
        onChange(SessionCompat.getCurrentUser());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops change events from reaching a fragment whose views are being
        // torn down.
        CurrentUserChangedCallback.getInstance().unregisterCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onChange(User currentUser) {
        // A null user and an invalid user both take the fetch branch below.
        if(currentUser != null && currentUser.isValid()) {
            Logr.e("SETTINGS", "CURRENT USER ID " + currentUser.getId());
            username.setText(currentUser.getDisplayname());
            Uri profilePictureUri = ProfileCache.getInstance().getProfilePicture();
            String profileImageUrl = API.getProfileImageUrlx256(currentUser);
            // A cached profile picture overrides the URL from API.getProfileImageUrlx256. With a
            // cached URI, its string is loaded; without one, the URL built from the user is kept.
            // The same choice feeds both the circle image and the blurred background.
            if(profilePictureUri != null) { profileImageUrl = profilePictureUri.toString(); }
            PicassoImageLoader.getInstance(mContext)
                    .loadImageCircle(profileImageUrl, profilePicture , new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            try {
                                // After a failed load the placeholder drawable is shown instead,
                                // and any exception from this fallback is swallowed.
                                PicassoImageLoader.getInstance(mContext).loadImageCircle(R.drawable.ic_blank_picture, profilePicture, null);
                            } catch (Exception e) {

                            }
                        }
                    });

            // The same URL is loaded a second time as a blurred bitmap. Success sets it as the
            // header background, failure clears the background to transparent, and exceptions in
            // either case are ignored.
            PicassoImageLoader.getInstance(mContext)
                    .loadBitmapBlurry(profileImageUrl, new PicassoImageLoader.OnBitmapListener() {
                        @Override
                        public void onBitmap(@NonNull Bitmap bitmap) {
                            try {
                                profilePictureLayoutBackground.setImageBitmap(bitmap);
                            } catch (Exception e) {	}
                        }

                        @Override
                        public void onError() {
                            try {
                                profilePictureLayoutBackground.setImageResource(android.R.color.transparent);
                            } catch (Exception e) {	}
                        }
                    });

        } else {
            // Loads the user by the stored session ID. On success it becomes the session user, and
            // the change event redraws this header through onChange. On failure the header is left
            // as it is.
            ResourceHandler.getInstance().getUser(mContext, SessionCompat.getCurrentUserID(),
                    new API.UserCallback() {
                        @Override
                        public void onSuccess(User loadedUser) {
                            SessionCompat.setCurrentUser(loadedUser);
                            CurrentUserChangedCallback.getInstance().fireOnChange(loadedUser);
                        }

                        @Override
                        public void onFailure(ApiErrorType errorType) {
                        }
                    });
        }
    }

    @OnClick(R.id.settings_picture_layout)
    protected void onProfileClick() {
        startActivity(new Intent(mContext, ProfileActivity.class));
    }

    @OnClick(R.id.settings_account_btn)
    protected void onAccountButtonClick() {
        startActivity(new Intent(mContext, SettingsAccountActivity.class));
    }

    @OnClick(R.id.settings_dashradio_info_btn)
    protected void onDashradioInfoButtonClick() {
        startActivity(new Intent(mContext, DashradioAdvertiseActivity.class));
        // The slide transition applies to the activity just started, so it has to follow the
        // startActivity call.
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
    }

    @OnClick(R.id.settings_privacy_policy_btn)
    protected void onPrivacyPolicyButtonClick() {
        // ACTION_VIEW hands the page to whichever installed app handles web links, rather than to
        // a screen of this app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/0000000")));
    }

    @OnClick(R.id.settings_impressum_btn)
    protected void onImpressumButtonClick() {
        startActivity(new Intent(mContext, ImpressumActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
    }

    @OnClick(R.id.settings_instagram_btn)
    protected void onInstagramButtonClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.app")));
    }

    @OnClick(R.id.settings_facebook_btn)
    protected void onFacebookButtonClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.app")));
    }

    @OnClick(R.id.settings_logout_btn)
    protected void onLogoutClick() {
        try {
            // Any exception while showing the logout dialog is swallowed, so a failure leaves the
            // screen unchanged.
            JoinrAccountManager.showLogoutDialog(getActivity());
        } catch (Exception e) { }
    }

    @OnClick(R.id.settings_messages_btn)
    protected void onMessagesButtonClick() {
    }

    @OnClick(R.id.settings_info_btn)
    protected void onInfoButtonClick() {
    }

    @OnClick(R.id.settings_invite_btn)
    protected void onInviteFriendsButtonClick() {
    }

}
