/*
 * Connects EditProfileDialogActivity's annotated fields to the views under a given root and
 * attaches click listeners that forward to its handler methods. The constructor looks up each view
 * by resource id, assigns the field, and keeps every clickable view in one of the view fields here
 * so unbind can reach it later. unbind clears the activity's fields and removes those listeners,
 * and may run only once per instance.
 */
package de.norrebex.joinr.activities.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.CustomViewPager;

public class EditProfileDialogActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind sets it to null, which marks the binding as cleared.
   */
  private EditProfileDialogActivity target;

  /**
   * Each of these view fields holds a clickable view only so unbind can remove its listener; the
   * background one has no matching field in the activity.
   */
  private View view2131296627;

  private View view2131296362;

  private View view2131296539;

  private View view2131296625;

  private View view2131297039;

  private View view2131296953;

  private View view2131296375;

  @UiThread
  public EditProfileDialogActivity_ViewBinding(EditProfileDialogActivity target) {
    // Without an explicit root the window's decor view is used, so every bound id must exist in
    // the activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditProfileDialogActivity_ViewBinding(final EditProfileDialogActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the id is missing or the
    // view has another type, so a layout change surfaces at bind time instead of as a later null.
    target.userImage = Utils.findRequiredViewAsType(source, R.id.profile_user_image, "field 'userImage'", ImageView.class);
    target.userImageProgress = Utils.findRequiredViewAsType(source, R.id.edit_profile_image_progress, "field 'userImageProgress'", ProgressBar.class);
    target.backgroundImage = Utils.findRequiredViewAsType(source, R.id.profile_gallery_image, "field 'backgroundImage'", ImageView.class);
    target.galleryPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'galleryPager'", CustomViewPager.class);
    target.galleryPagerIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'galleryPagerIndicator'", TabLayout.class);
    // The field is declared as plain View, so only the view's presence is checked, not its type.
    target.galleryPagerIndicatorBackground = Utils.findRequiredView(source, R.id.indicator_background, "field 'galleryPagerIndicatorBackground'");
    target.editUsername = Utils.findRequiredViewAsType(source, R.id.edit_profile_username, "field 'editUsername'", EditText.class);
    target.editHomeLocation = Utils.findRequiredViewAsType(source, R.id.edit_location, "field 'editHomeLocation'", TextView.class);
    target.editPhoneNumber = Utils.findRequiredViewAsType(source, R.id.edit_profile_phone, "field 'editPhoneNumber'", EditText.class);
    target.editStatus = Utils.findRequiredViewAsType(source, R.id.edit_profile_status, "field 'editStatus'", EditText.class);
    view = Utils.findRequiredView(source, R.id.edit_profile_location, "field 'editLocationView' and method 'onEditLocationClick'");
    target.editLocationView = view;
    view2131296627 = view;
    // DebouncingOnClickListener ignores a repeated click that arrives before the previous one is
    // handled, so a quick double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditLocationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_profile_image, "field 'addProfileImageView' and method 'onAddImageClick'");
    target.addProfileImageView = view;
    view2131296362 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddImageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_profile_image, "field 'deleteProfileImageView' and method 'onDeleteImageClick'");
    target.deleteProfileImageView = view;
    view2131296539 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteImageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_profile_image, "field 'editProfileImageView' and method 'onEditProfileImageClick'");
    target.editProfileImageView = view;
    view2131296625 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditProfileImageClick();
      }
    });
    // Save and discard are bound the same way, and these fields are the ones onSaveProfileClick
    // disables during a request.
    view = Utils.findRequiredView(source, R.id.save_profile_btn, "field 'saveButton' and method 'onSaveProfileClick'");
    target.saveButton = view;
    view2131297039 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveProfileClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.option_button_discard, "field 'discardButton' and method 'onDiscardClick'");
    target.discardButton = view;
    view2131296953 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDiscardClick();
      }
    });
    // The background view is looked up only to attach onBackgroundClick; the activity keeps no
    // field for it.
    view = Utils.findRequiredView(source, R.id.background, "method 'onBackgroundClick'");
    view2131296375 = view;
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
    EditProfileDialogActivity target = this.target;
    // A second call throws because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the activity's references to its views.
    target.userImage = null;
    target.userImageProgress = null;
    target.backgroundImage = null;
    target.galleryPager = null;
    target.galleryPagerIndicator = null;
    target.galleryPagerIndicatorBackground = null;
    target.editUsername = null;
    target.editHomeLocation = null;
    target.editPhoneNumber = null;
    target.editStatus = null;
    target.editLocationView = null;
    target.addProfileImageView = null;
    target.deleteProfileImageView = null;
    target.editProfileImageView = null;
    target.saveButton = null;
    target.discardButton = null;

    // Listeners are removed through the view fields kept here, because the activity's own fields
    // were already nulled above.
    view2131296627.setOnClickListener(null);
    view2131296627 = null;
    view2131296362.setOnClickListener(null);
    view2131296362 = null;
    view2131296539.setOnClickListener(null);
    view2131296539 = null;
    view2131296625.setOnClickListener(null);
    view2131296625 = null;
    view2131297039.setOnClickListener(null);
    view2131297039 = null;
    view2131296953.setOnClickListener(null);
    view2131296953 = null;
    view2131296375.setOnClickListener(null);
    view2131296375 = null;
  }
}
