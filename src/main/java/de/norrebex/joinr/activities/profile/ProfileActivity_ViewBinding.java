/*
 * Connects ProfileActivity to its layout. It looks up each required view by ID under a root view,
 * checks its type and stores it in the activity's fields. It also attaches click listeners to four
 * views so that their clicks call the activity's handlers. The constructor must run after the
 * layout is set. unbind clears the fields and removes the listeners, and it may run only once.
 */
package de.norrebex.joinr.activities.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.CustomViewPager;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class ProfileActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity. unbind sets it to null, and that null marks the bindings as cleared.
   */
  private ProfileActivity target;

  /**
   * The clicked views are kept here so that unbind can remove their listeners. The background view
   * has no field in the activity, so this is its only reference.
   */
  private View contactButtonView;

  private View callButtonView;

  private View closeButtonView;

  private View backgroundView;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // The window's decor view serves as the lookup root, so views can only be found once the
    // content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    this.target = target;

    View view;
    // If the view is missing or has the wrong type, the lookup throws an exception that names the
    // described field.
    target.userImage = Utils.findRequiredViewAsType(source, R.id.profile_user_image, "field 'userImage'", ImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.profile_username, "field 'username'", TextView.class);
    target.userLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'userLocation'", TextView.class);
    target.userPhone = Utils.findRequiredViewAsType(source, R.id.profile_phone, "field 'userPhone'", TextView.class);
    target.userStatus = Utils.findRequiredViewAsType(source, R.id.profile_status, "field 'userStatus'", TextView.class);
    target.userImageBackground = Utils.findRequiredViewAsType(source, R.id.profile_user_image_background, "field 'userImageBackground'", ImageView.class);
    target.galleryPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'galleryPager'", CustomViewPager.class);
    target.galleryPagerIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'galleryPagerIndicator'", TabLayout.class);
    target.editButton = Utils.findRequiredView(source, R.id.profile_edit_btn, "field 'editButton'");
    // The description names both the field and the click method, so an error for this ID points at
    // both.
    view = Utils.findRequiredView(source, R.id.profile_contact_btn, "field 'contactButton' and method 'onFavoriteButtonClick'");
    target.contactButton = view;
    contactButtonView = view;
    // DebouncingOnClickListener ignores further clicks on any debounced view until a reset posted
    // after the first click has run.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavoriteButtonClick();
      }
    });
    target.contactButtonTitle = Utils.findRequiredViewAsType(source, R.id.profile_contact_btn_title, "field 'contactButtonTitle'", TextView.class);
    target.contactButtonImg = Utils.findRequiredViewAsType(source, R.id.profile_contact_btn_img, "field 'contactButtonImg'", ImageView.class);
    target.optionButtonsLayout = Utils.findRequiredView(source, R.id.option_buttons_layout, "field 'optionButtonsLayout'");
    view = Utils.findRequiredView(source, R.id.option_button_call, "field 'optionButtonsCall' and method 'onPhoneButtonClick'");
    // castView is applied to the view found above, so the typed field and the listener share one
    // object.
    target.optionButtonsCall = Utils.castView(view, R.id.option_button_call, "field 'optionButtonsCall'", LoadingAnimationButton.class);
    callButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPhoneButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.option_button_close, "field 'optionButtonsClose' and method 'onCloseClick'");
    target.optionButtonsClose = Utils.castView(view, R.id.option_button_close, "field 'optionButtonsClose'", LoadingAnimationButton.class);
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    // The background view is bound only for its click method, with no field.
    view = Utils.findRequiredView(source, R.id.background, "method 'onBackgroundClick'");
    backgroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackgroundClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // A second unbind call throws instead of failing later on the null listener fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields releases the views held by the activity. Any code that runs after this
    // sees null views.
    target.userImage = null;
    target.username = null;
    target.userLocation = null;
    target.userPhone = null;
    target.userStatus = null;
    target.userImageBackground = null;
    target.galleryPager = null;
    target.galleryPagerIndicator = null;
    target.editButton = null;
    target.contactButton = null;
    target.contactButtonTitle = null;
    target.contactButtonImg = null;
    target.optionButtonsLayout = null;
    target.optionButtonsCall = null;
    target.optionButtonsClose = null;

    // Each listener is removed, so later clicks no longer reach the activity.
    contactButtonView.setOnClickListener(null);
    contactButtonView = null;
    callButtonView.setOnClickListener(null);
    callButtonView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    backgroundView.setOnClickListener(null);
    backgroundView = null;
  }
}
