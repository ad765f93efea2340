/*
 * Binds SettingsTab's annotated fields to views found in a source layout, wires their clicks to
 * its handler methods, and lets unbind undo all of it. The constructor looks up each view by ID
 * and casts it to the field's type. For every view with a handler, it also stores the view in a
 * private field and installs a DebouncingOnClickListener that calls the matching method on the
 * fragment. unbind may run once: it clears the fragment's fields, detaches each stored listener
 * and drops the stored views, and a second call throws.
 */
package de.norrebex.joinr.activities.tabs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.SettingsButton;

public class SettingsTab_ViewBinding implements Unbinder {
    /**
     * Non-null while bindings are active. unbind sets it to null and checks it to detect a
     * repeated call.
     */
    private SettingsTab target;

    /**
     * These eleven fields hold the views that received a click listener, one per handler, so that
     * unbind can detach exactly those listeners.
     */
    private View view2131297079;
    private View view2131297070;
    private View view2131297067;
    private View view2131297081;
    private View view2131297073;
    private View view2131297075;
    private View view2131297071;
    private View view2131297077;
    private View view2131297078;
    private View view2131297074;
    private View view2131297076;

    @UiThread
    public SettingsTab_ViewBinding(final SettingsTab target, View source) {
        this.target = target;

        // Reused for every view that needs both a field and a listener.
        View view;
        // The username and profile picture views have no click handler, so they are looked up and
        // cast in one step and not stored here.
        target.username = Utils.findRequiredViewAsType(source, R.id.settings_profile_name, "field 'username'", TextView.class);
        target.profilePicture = Utils.findRequiredViewAsType(source, R.id.settings_image_view, "field 'profilePicture'", ImageView.class);
        // The description string names both the field and the method, and it is used in the
        // exception thrown when the ID is not found in the source layout.
        view = Utils.findRequiredView(source, R.id.settings_picture_layout, "field 'profilePictureLayout' and method 'onProfileClick'");
        // The field is a plain View, so no cast is needed here, unlike the buttons below.
        target.profilePictureLayout = view;
        view2131297079 = view;
        // DebouncingOnClickListener drops a click that arrives while an earlier click is still
        // being debounced, so rapid repeated taps start the profile screen only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // target here is the final constructor parameter, not the field, so this listener
                // keeps calling the fragment until unbind removes the listener.
                target.onProfileClick();
            }
        });
        target.profilePictureLayoutBackground = Utils.findRequiredViewAsType(source, R.id.settings_picture_layout_background, "field 'profilePictureLayoutBackground'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.settings_dashradio_info_btn, "field 'dashradioInfoButton' and method 'onDashradioInfoButtonClick'");
        // The view found above is cast to SettingsButton. A view of another type makes castView
        // throw with this description at bind time, rather than failing later when the field is
        // used.
        target.dashradioInfoButton = Utils.castView(view, R.id.settings_dashradio_info_btn, "field 'dashradioInfoButton'", SettingsButton.class);
        view2131297070 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onDashradioInfoButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_account_btn, "field 'accountBtn' and method 'onAccountButtonClick'");
        target.accountBtn = Utils.castView(view, R.id.settings_account_btn, "field 'accountBtn'", SettingsButton.class);
        view2131297067 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onAccountButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_privacy_policy_btn, "field 'privacyPolicyButton' and method 'onPrivacyPolicyButtonClick'");
        target.privacyPolicyButton = Utils.castView(view, R.id.settings_privacy_policy_btn, "field 'privacyPolicyButton'", SettingsButton.class);
        view2131297081 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onPrivacyPolicyButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_impressum_btn, "field 'impressumButton' and method 'onImpressumButtonClick'");
        target.impressumButton = Utils.castView(view, R.id.settings_impressum_btn, "field 'impressumButton'", SettingsButton.class);
        view2131297073 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onImpressumButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_instagram_btn, "field 'instagramButton' and method 'onInstagramButtonClick'");
        target.instagramButton = Utils.castView(view, R.id.settings_instagram_btn, "field 'instagramButton'", SettingsButton.class);
        view2131297075 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onInstagramButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_facebook_btn, "field 'facebookButton' and method 'onFacebookButtonClick'");
        target.facebookButton = Utils.castView(view, R.id.settings_facebook_btn, "field 'facebookButton'", SettingsButton.class);
        view2131297071 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onFacebookButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_logout_btn, "field 'logoutBtn' and method 'onLogoutClick'");
        target.logoutBtn = Utils.castView(view, R.id.settings_logout_btn, "field 'logoutBtn'", SettingsButton.class);
        view2131297077 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onLogoutClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_messages_btn, "field 'messagesBtn' and method 'onMessagesButtonClick'");
        // The three bottom buttons are bound as plain Button, which matches their field types in
        // SettingsTab.
        target.messagesBtn = Utils.castView(view, R.id.settings_messages_btn, "field 'messagesBtn'", Button.class);
        view2131297078 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override

            public void doClick(View clickedView) {
                target.onMessagesButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_info_btn, "field 'infoBtn' and method 'onInfoButtonClick'");
        target.infoBtn = Utils.castView(view, R.id.settings_info_btn, "field 'infoBtn'", Button.class);
        view2131297074 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onInfoButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_invite_btn, "field 'inviteBtn' and method 'onInviteFriendsButtonClick'");
        target.inviteBtn = Utils.castView(view, R.id.settings_invite_btn, "field 'inviteBtn'", Button.class);
        view2131297076 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onInviteFriendsButtonClick();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        SettingsTab target = this.target;
        // A second call finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the fragment drop its references to the destroyed view
        // hierarchy.
        target.username = null;
        target.profilePicture = null;
        target.profilePictureLayout = null;
        target.profilePictureLayoutBackground = null;
        target.dashradioInfoButton = null;
        target.accountBtn = null;
        target.privacyPolicyButton = null;
        target.impressumButton = null;
        target.instagramButton = null;
        target.facebookButton = null;
        target.logoutBtn = null;
        target.messagesBtn = null;
        target.infoBtn = null;
        target.inviteBtn = null;

        // Each stored view first loses its listener, which holds the fragment, and then the
        // reference to the view itself is dropped.
        view2131297079.setOnClickListener(null);
        view2131297079 = null;
        view2131297070.setOnClickListener(null);
        view2131297070 = null;
        view2131297067.setOnClickListener(null);
        view2131297067 = null;
        view2131297081.setOnClickListener(null);
        view2131297081 = null;
        view2131297073.setOnClickListener(null);
        view2131297073 = null;
        view2131297075.setOnClickListener(null);
        view2131297075 = null;
        view2131297071.setOnClickListener(null);
        view2131297071 = null;
        view2131297077.setOnClickListener(null);
        view2131297077 = null;
        view2131297078.setOnClickListener(null);
        view2131297078 = null;
        view2131297074.setOnClickListener(null);
        view2131297074 = null;
        view2131297076.setOnClickListener(null);
        view2131297076 = null;
    }
}
