package de.norrebex.joinr.activities.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.activities.settings.helpers.JoinrAccountManager;
import de.norrebex.joinr.activities.settings.helpers.NotificationSettingsManager;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.DeviceNotificationSettings;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.debug.DebugRawTrackingDataCallback;
import de.norrebex.joinr.tutorials.Tutorials;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.CheckableSideMenuItem;

import java.util.List;
import java.util.Locale;

/**
 * Shows the signed-in user's account summary and its settings. It loads the avatar and background,
 * shows the creation date, the account type and the group count, and binds two notification
 * switches to stored settings. The delete, change-password and logout buttons open dialogs.
 * Everything is read once in init from the session user, and the screen closes if that user is
 * missing or invalid.
 */
public class SettingsAccountActivity extends EasyContextActivity {

    /**
     * Taken once from the session in init; the rest of the screen is built from this snapshot.
     */
    private User mCurrentUser;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.account_image_background)
    ImageView accountImageBackground;
    @BindView(R.id.account_image)
    ImageView accountImage;
    @BindView(R.id.account_profile_name)
    TextView accountName;
    @BindView(R.id.account_type)
    TextView accountType;
    @BindView(R.id.account_created)
    TextView accountCreated;
    @BindView(R.id.account_groups)
    TextView accountGroups;
    @BindView(R.id.account_driven)
    TextView accountDriven;

    @BindView(R.id.account_change_password_button)
    View changePasswordButton;
    @BindView(R.id.account_logout_button)
    View logoutButton;
    @BindView(R.id.account_delete_button)
    View deleteButton;

    @BindView(R.id.account_send_speed_switch)
    CheckableSideMenuItem sendSpeedSwitch;
    @BindView(R.id.account_chat_notifications_switch)
    CheckableSideMenuItem chatNotificationsSwitch;

    @BindView(R.id.account_debug_reset_tutorials_switch)
    CheckableSideMenuItem debugResetTutorialsSwitch;
    @BindView(R.id.account_debug_raw_tracking_data_switch)
    CheckableSideMenuItem debugShowRawTrackingDataSwitch;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_account);
        ButterKnife.bind(this);
        setBar(toolbar);

        init();
    }

    private void init() {
        mCurrentUser = SessionCompat.getCurrentUser();

        // The click animations are attached before the validity check, so they are set even when
        // the screen then closes.
        ViewUtils.setOnClickBackgroundColorAnimation(deleteButton, changePasswordButton, logoutButton);
        /**
         * End here if user is invalid
         */
        if (mCurrentUser == null || !mCurrentUser.isValid()) {
            // Returning after finish keeps the code below from dereferencing a null or invalid
            // user.
            finish();
            return;
        }


        PicassoImageLoader.getInstance(mContext).loadImage(API.getProfileImageUrlx128(mCurrentUser), accountImage);

        // The placeholder stays if fetching the background URL fails.
        accountImageBackground.setImageResource(JoinrThemeManager.getAttrResourceId(mContext, R.attr.userBackgroundPlaceholder));
        API.getProfileImageBackground(mCurrentUser, new API.OnGetProfileImageBackgroundCallback() {
            @Override
            public void onSuccess(String url) {
                PicassoImageLoader.getInstance(mContext).loadImage(url, accountImageBackground);
            }

            @Override
            public void onError() {

            }
        });

        accountName.setText(mCurrentUser.getDisplayname());

        try {
            // The creation time is shown relative to now. A missing date or a formatting error
            // hides the row instead of crashing.
            accountCreated.setText(String.format(Locale.getDefault(), getResources().getString(R.string.settings_account_created), DateUtils.getRelativeTimeSpanString(mCurrentUser.getCreatedAtDate().getTime())));
        } catch (Exception e) {
            accountCreated.setVisibility(View.GONE);
        }

        // Checked in order: email, then Facebook, then Twitter, then any other provider. For the
        // last case, provider "google" with email "x@y" gives "google (x@y)"; with no email, only
        // "google" is inserted into the template.
        if (mCurrentUser.isEmailAccount()) {
            accountType.setText(mCurrentUser.getEmail());
        } else if (mCurrentUser.isFacebookAccount()) {
            accountType.setText(R.string.settings_account_type_facebook);
        } else if (mCurrentUser.isTwitterAccount()) {
            accountType.setText(R.string.settings_account_type_twitter);
        } else {
            accountType.setText(String.format(Locale.getDefault(), getResources().getString(R.string.settings_account_type), mCurrentUser.getProvider() + (TextUtils.isEmpty(mCurrentUser.getEmail()) ? "" : " (" + mCurrentUser.getEmail() + ")")));
        }

        // Shows "..." until the group count arrives. Both callbacks end in setText, so a failure
        // shows 0 instead.
        accountGroups.setText("...");
        ResourceHandler.getInstance().getAllGroups(mContext, new API.GroupCallback() {
            @Override
            public void onSuccess(List<Group> groups) {
                setText(groups.size());
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                setText(0);
            }


            private void setText(int count) {
                // The callback is not assumed to run on the UI thread. Errors such as missing
                // resources after the activity has closed are ignored.
                runOnUiThread(() -> {
                    try {
                        accountGroups.setText(String.format(Locale.getDefault(), getResources().getString(R.string.settings_account_groups), count));
                    } catch (Exception e) {

                    }
                });
            }
        });

        accountDriven.setText("-");

        sendSpeedSwitch.setBackgroundResources(R.drawable.account_settings_share_speed_checked, R.drawable.account_settings_share_speed_unchecked);
        chatNotificationsSwitch.setBackgroundResources(R.drawable.account_settings_chat_notifications_checked, R.drawable.account_settings_chat_notifications_unchecked);

        // The switches are set from stored settings before their listeners are attached, so
        // setting the initial state cannot trigger a save.
        DeviceNotificationSettings notificationSettings = NotificationSettingsManager.getNotificationSettings();
        sendSpeedSwitch.setCheckedState(notificationSettings.isShareSpeedEnabled());
        chatNotificationsSwitch.setCheckedState(notificationSettings.isChatNotificationsEnabled());

        // Every toggle rebuilds the full settings from both switches rather than changing one
        // value.
        sendSpeedSwitch.setOnCheckedChangeListener((compoundButton, newValue) -> updateNotificationSettings());
        chatNotificationsSwitch.setOnCheckedChangeListener((compoundButton, newValue) -> updateNotificationSettings());

        /**
         * debug
         */
        initDebug();

        // Only email accounts have a password to change, so the button is hidden for all other
        // providers.
        changePasswordButton.setVisibility(mCurrentUser.isEmailAccount() ? View.VISIBLE : View.GONE);
    }

    private void initDebug() {
        // The debug switches stay hidden; their handlers below are not attached in init.
        debugShowRawTrackingDataSwitch.setVisibility(View.GONE);
        debugResetTutorialsSwitch.setVisibility(View.GONE);
    }

    private static void onRawTrackingSwitchChanged(CompoundButton compoundButton, boolean newValue) {
        DebugRawTrackingDataCallback.setEnabled(newValue);
    }

    private void onResetTutorialsSwitchChanged(CompoundButton compoundButton, boolean newValue) {
        // Reset happens only when the switch is turned on. It is then set back off, so the switch
        // behaves like a one-shot button.
        if (newValue) {
            Tutorials.resetAll(mContext);
            AndroidUtils.showShortToast(mContext, "Tutorial data has been reset");
            debugResetTutorialsSwitch.setCheckedState(false);
        }
    }


    private void updateNotificationSettings() {
        boolean share_speed = sendSpeedSwitch.isChecked();
        boolean chat_notifications = chatNotificationsSwitch.isChecked();

        // The constructor order is chat notifications, a constant true, then share speed. Swapping
        // the two variables would store each switch under the other setting.
        NotificationSettingsManager.setNotificationSettings(mContext,
                new DeviceNotificationSettings(chat_notifications, true, share_speed));

    }

    @OnClick(R.id.account_delete_button)
    protected void onDeleteButtonClick() {
        // Any exception from opening the dialog is ignored, so a failed dialog leaves the screen
        // unchanged.
        try {
            JoinrAccountManager.showDeleteAccountDialog(SettingsAccountActivity.this);
        } catch (Exception e) {

        }
    }

    @OnClick(R.id.account_change_password_button)
    protected void onChangePasswordButtonClick() {
        try {
            JoinrAccountManager.showChangePasswordDialog(SettingsAccountActivity.this);
        } catch (Exception e) {

        }
    }

    @OnClick(R.id.account_logout_button)
    protected void onLogoutButtonClick() {
        try {
            JoinrAccountManager.showLogoutDialog(SettingsAccountActivity.this);
        } catch (Exception e) {

        }
    }
}
