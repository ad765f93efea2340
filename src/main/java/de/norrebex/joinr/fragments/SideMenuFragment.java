/*
 * Shows the signed-in user's profile header in a side menu and sends menu taps to other screens,
 * dialogs or web pages. onCreateView binds the views, registers the fragment with
 * CurrentUserChangedCallback, and then calls onChange once with the session's current user.
 * onDestroyView removes the registration. When onChange gets a valid user, it fills the name,
 * location, phone, status, round avatar and background. Otherwise it fetches the user by the
 * session ID, stores it in SessionCompat and fires the change event, which this registered
 * fragment then receives. The click handlers are wired up by the matching
 * SideMenuFragment_ViewBinding class.
 */
package de.norrebex.joinr.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.profile.EditProfileDialogActivity;
import de.norrebex.joinr.activities.settings.DashradioAdvertiseActivity;
import de.norrebex.joinr.activities.settings.ImpressumActivity;
import de.norrebex.joinr.activities.settings.SettingsAccountActivity;
import de.norrebex.joinr.activities.settings.helpers.JoinrAccountManager;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.caches.ProfileCache;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.CurrentUserChangedCallback;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.GradientView;
import de.norrebex.joinr.views.SideMenuItem;

public class SideMenuFragment extends ForegroundFragment implements CurrentUserChangedCallback.CurrentUserChangedListener {

    /**
     * Shows a theme placeholder drawable first; onChange then replaces it with the server
     * background image if one is returned.
     */
    @BindView(R.id.side_menu_background_image) ImageView profileBackgroundImage;
    @BindView(R.id.side_menu_background_gradient) GradientView profileBackgroundGradient;

    /**
     * The avatar is also tappable: onProfileImageClick opens the profile editor.
     */
    @BindView(R.id.side_menu_image) ImageView profileImage;
    @BindView(R.id.side_menu_name) TextView profileName;
    @BindView(R.id.side_menu_area) TextView profileArea;
    @BindView(R.id.side_menu_phone) TextView profilePhone;
    @BindView(R.id.side_menu_status) TextView profileStatus;
    @BindView(R.id.side_menu_info_layout) View profileInfoLayout;

    @BindView(R.id.item_dash) SideMenuItem itemDash;
    @BindView(R.id.item_facebook) SideMenuItem itemFacebook;
    @BindView(R.id.item_twitter) SideMenuItem itemTwitter;

    @BindView(R.id.item_account) SideMenuItem itemAccount;
    @BindView(R.id.item_privacy) SideMenuItem itemPrivacy;
    @BindView(R.id.item_imprint) SideMenuItem itemImprint;
    @BindView(R.id.side_menu_logout) View logoutButton;
    @BindView(R.id.side_menu_bottom_text) TextView bottomText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_side_menu, container, false);
        // Binding has to happen before onChange, because onChange writes straight into the bound
        // fields.
        ButterKnife.bind(this, rootView);

        // subscribe to current user changed callback
        CurrentUserChangedCallback.getInstance().register(this);

        // Fills the header right away; a null or invalid session user starts the fetch branch
        // instead.
        onChange(SessionCompat.getCurrentUser());
        // Adds the pressed-state background animation to every tappable view in the menu, the
        // avatar included.
        ViewUtils.setOnClickBackgroundColorAnimation(
            profileImage,
            itemAccount,
            itemPrivacy,
            itemImprint,
            itemDash,
            itemFacebook,
            itemTwitter,
            logoutButton
        );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // unregister callback
        CurrentUserChangedCallback.getInstance().unregisterCallback(this);
        // Unregisters before the view is torn down, so a later change event is not delivered to
        // this fragment's destroyed views.
        super.onDestroyView();
    }

    @Override
    public void onChange(User user) {
        // A user that is null or fails isValid is never shown; the else branch fetches a fresh one
        // instead.
        if (user != null && user.isValid()) {
            profileName.setText(user.getDisplayname());

            // Each formatted getter receives a placeholder string from the resources, together
            // with the user's field.
            profileArea.setText(user.getHomeLocationF(getResources().getString(R.string.profile_placeholder_location)));
            profilePhone.setText(user.getPhoneNumberF(getResources().getString(R.string.profile_placeholder_phone)));
            profileStatus.setText(user.getStatusF(getResources().getString(R.string.profile_placeholder_status)));

            // The bottom text changes only in debug mode; otherwise the text from the layout
            // stays.
            if (JoinrApp.isDebugMode()) { // DEBUG MODE
                bottomText.setText("Debug Mode");
            }

            // Prefer the profile image from the ProfileCache over the server URL
            Uri profileImageUri = ProfileCache.getInstance().getProfilePicture();

            // Example: if ProfileCache holds a local picture URI, that URI string is loaded; if it
            // holds null, the 256-pixel server URL from API is loaded.
            String profileImageUrl = API.getProfileImageUrlx256(user);
            String profileImageUrlString = (profileImageUri != null) ? profileImageUri.toString() : profileImageUrl;
            // If the chosen image fails to load, onError puts the blank-picture drawable in the
            // circle instead. Exceptions are swallowed because getActivity can return null once
            // the fragment is detached.
            PicassoImageLoader.getInstance(getActivity())
                .loadImageCircle(profileImageUrlString, profileImage, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        try {
                            PicassoImageLoader.getInstance(getActivity())
                                .loadImageCircle(R.drawable.ic_blank_picture, profileImage, null);
                        } catch (Exception ignore) {
                        }
                    }
                });


            // Set background image
            int imageRes = JoinrThemeManager.getAttrResourceId(getActivity(), R.attr.userBackgroundPlaceholder, R.drawable.e426_background_tabbar);
            // The placeholder is set at once so the header is not empty while the background URL
            // request is running. If that request fails, the placeholder stays.
            profileBackgroundImage.setImageResource(imageRes);
            API.getProfileImageBackground(user, new API.OnGetProfileImageBackgroundCallback() {
                @Override
                public void onSuccess(String url) {
                    PicassoImageLoader.getInstance(getActivity()).loadImage(url, profileBackgroundImage);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // load the current user and notify the listeners
            ResourceHandler.getInstance().getUser(
                getActivity(),
                SessionCompat.getCurrentUserID(),
                new API.UserCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // The session is updated before the event fires, so any listener that
                        // reads SessionCompat.getCurrentUser sees the new user.
                        SessionCompat.setCurrentUser(user);
                        CurrentUserChangedCallback.getInstance().fireOnChange(user);
                    }

                    @Override
                    public void onFailure(ApiErrorType error) {
                    }
                }
            );
        }
    }

    @OnClick(R.id.side_menu_image)
    protected void onProfileImageClick() {
        // UserCache is cleared before the editor starts. Any failure, such as a null activity, is
        // logged rather than thrown.
        try {
            // reset UserCache
            UserCache.getInstance().setUser(null);

            getActivity().startActivity(new Intent(getActivity(), EditProfileDialogActivity.class));
        } catch (Exception exception) {
            Logr.e("SideMenu", "couldn't start profile activity/popup: " + exception.getLocalizedMessage());
        }
    }

    @OnClick(R.id.item_dash)
    protected void onItemDashClick() {
        DashradioAdvertiseActivity.DashradioAdvertiseDialog dialog = new DashradioAdvertiseActivity.DashradioAdvertiseDialog(getActivity());
        dialog.show();
    }

    @OnClick(R.id.item_facebook)
    protected void onItemFacebookClick() {
        // ACTION_VIEW with an https URI hands the link to whatever app handles web URLs, usually a
        // browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.app")));
    }

    @OnClick(R.id.item_twitter)
    protected void onItemTwitterClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")));
    }

    @OnClick(R.id.item_account)
    protected void onItemAccountClick() {
        startActivity(new Intent(this.getActivity(), SettingsAccountActivity.class));
    }

    @OnClick(R.id.item_privacy)
    protected void onItemPrivacyClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/00000000")));
    }

    @OnClick(R.id.item_imprint)
    protected void onItemImprintClick() {
        startActivity(new Intent(getActivity(), ImpressumActivity.class));
        // overridePendingTransition must come right after startActivity to replace that launch's
        // default animation with the slide.
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
    }

    @OnClick(R.id.side_menu_logout)
    protected void onLogoutClick() {
        try {
            // Logout is confirmed through a dialog; any exception, such as a detached fragment, is
            // silently ignored.
            JoinrAccountManager.showLogoutDialog(getActivity());
        } catch (Exception ignore) {
        }
    }

}
