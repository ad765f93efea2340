/*
 * Binds SettingsAccountActivity's account views, buttons and switches to their layout ids and
 * wires three buttons to the activity's click methods. On unbind every bound field of the activity
 * is set to null and the three click listeners are taken off their views, so the views stop
 * holding the activity through them. A binding object serves one unbind; a second call throws.
 */
package de.norrebex.joinr.activities.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.CheckableSideMenuItem;

public class SettingsAccountActivity_ViewBinding implements Unbinder {
  private SettingsAccountActivity target;

  /**
   * Own reference to the change-password button, kept so unbind can still reach the view after the
   * activity's field has been cleared.
   */
  private View changePasswordButtonView;

  private View logoutButtonView;

  private View deleteButtonView;

  @UiThread
  public SettingsAccountActivity_ViewBinding(SettingsAccountActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsAccountActivity_ViewBinding(final SettingsAccountActivity target, View source) {
    this.target = target;

    // Reused for each of the three buttons: looked up once, stored in the activity and in this
    // binding, then given its listener.
    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.accountImageBackground = Utils.findRequiredViewAsType(source, R.id.account_image_background, "field 'accountImageBackground'", ImageView.class);
    target.accountImage = Utils.findRequiredViewAsType(source, R.id.account_image, "field 'accountImage'", ImageView.class);
    target.accountName = Utils.findRequiredViewAsType(source, R.id.account_profile_name, "field 'accountName'", TextView.class);
    target.accountType = Utils.findRequiredViewAsType(source, R.id.account_type, "field 'accountType'", TextView.class);
    target.accountCreated = Utils.findRequiredViewAsType(source, R.id.account_created, "field 'accountCreated'", TextView.class);
    target.accountGroups = Utils.findRequiredViewAsType(source, R.id.account_groups, "field 'accountGroups'", TextView.class);
    target.accountDriven = Utils.findRequiredViewAsType(source, R.id.account_driven, "field 'accountDriven'", TextView.class);
    // Buttons are bound as plain View, so any view type at that id passes; only the id must exist
    // in the layout.
    view = Utils.findRequiredView(source, R.id.account_change_password_button, "field 'changePasswordButton' and method 'onChangePasswordButtonClick'");
    target.changePasswordButton = view;
    changePasswordButtonView = view;
    // ButterKnife's debouncing listener ignores a click that comes while an earlier debounced
    // click is still being handled, so a quick double tap runs the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangePasswordButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.account_logout_button, "field 'logoutButton' and method 'onLogoutButtonClick'");
    target.logoutButton = view;
    logoutButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogoutButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.account_delete_button, "field 'deleteButton' and method 'onDeleteButtonClick'");
    target.deleteButton = view;
    deleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteButtonClick();
      }
    });
    // All four switches must be CheckableSideMenuItem views, and the two debug switches are
    // required like the others, so the layout must contain them as well.
    target.sendSpeedSwitch = Utils.findRequiredViewAsType(source, R.id.account_send_speed_switch, "field 'sendSpeedSwitch'", CheckableSideMenuItem.class);
    target.chatNotificationsSwitch = Utils.findRequiredViewAsType(source, R.id.account_chat_notifications_switch, "field 'chatNotificationsSwitch'", CheckableSideMenuItem.class);
    target.debugResetTutorialsSwitch = Utils.findRequiredViewAsType(source, R.id.account_debug_reset_tutorials_switch, "field 'debugResetTutorialsSwitch'", CheckableSideMenuItem.class);
    target.debugShowRawTrackingDataSwitch = Utils.findRequiredViewAsType(source, R.id.account_debug_raw_tracking_data_switch, "field 'debugShowRawTrackingDataSwitch'", CheckableSideMenuItem.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsAccountActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first means a repeated unbind throws above instead of clearing fields again.
    this.target = null;

    target.toolbar = null;
    target.accountImageBackground = null;
    target.accountImage = null;
    target.accountName = null;
    target.accountType = null;
    target.accountCreated = null;
    target.accountGroups = null;
    target.accountDriven = null;
    target.changePasswordButton = null;
    target.logoutButton = null;
    target.deleteButton = null;
    target.sendSpeedSwitch = null;
    target.chatNotificationsSwitch = null;
    target.debugResetTutorialsSwitch = null;
    target.debugShowRawTrackingDataSwitch = null;

    // Each listener holds the activity it calls, so it is removed here; the views were kept in
    // this binding because the activity's own fields are already null at this point.
    changePasswordButtonView.setOnClickListener(null);
    changePasswordButtonView = null;
    logoutButtonView.setOnClickListener(null);
    logoutButtonView = null;
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
  }
}
