/*
 * Connects SideMenuFragment's annotated fields to the views in its inflated layout, routes taps to
 * its handler methods, and later removes both. The constructor looks up each required view by ID,
 * casts it and assigns it to the target. For each of the eight clickable views, it also keeps its
 * own reference and sets a debouncing click listener that calls the matching handler. unbind nulls
 * the target's view fields, then detaches and drops each listener. It may run only once: a second
 * call finds target already null and throws IllegalStateException.
 */
package de.norrebex.joinr.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.GradientView;
import de.norrebex.joinr.views.SideMenuItem;

public class SideMenuFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings have been cleared.
   */
  private SideMenuFragment target;

  /**
   * These references are kept so unbind can still reach the clickable views and remove their
   * listeners after the target's fields have been nulled.
   */
  private View profileImageClickable;
  private View dashClickable;
  private View facebookClickable;
  private View twitterClickable;
  private View accountClickable;
  private View privacyClickable;
  private View imprintClickable;
  private View logoutClickable;

  @UiThread
  public SideMenuFragment_ViewBinding(final SideMenuFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the ID is not in the layout or the view is of another type; the quoted description
    // becomes part of the error message.
    target.profileBackgroundImage = Utils.findRequiredViewAsType(source, R.id.side_menu_background_image, "field 'profileBackgroundImage'", ImageView.class);
    target.profileBackgroundGradient = Utils.findRequiredViewAsType(source, R.id.side_menu_background_gradient, "field 'profileBackgroundGradient'", GradientView.class);
    // The same view serves as the profileImage field and as the click source, so it is looked up
    // once and then cast. The description names both uses for error messages.
    view = Utils.findRequiredView(source, R.id.side_menu_image, "field 'profileImage' and method 'onProfileImageClick'");
    target.profileImage = Utils.castView(view, R.id.side_menu_image, "field 'profileImage'", ImageView.class);
    profileImageClickable = view;
    // The debouncing listener drops taps that arrive in quick succession, so a double tap does not
    // launch the profile editor twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageClick();
      }
    });
    target.profileName = Utils.findRequiredViewAsType(source, R.id.side_menu_name, "field 'profileName'", TextView.class);
    target.profileArea = Utils.findRequiredViewAsType(source, R.id.side_menu_area, "field 'profileArea'", TextView.class);
    target.profilePhone = Utils.findRequiredViewAsType(source, R.id.side_menu_phone, "field 'profilePhone'", TextView.class);
    target.profileStatus = Utils.findRequiredViewAsType(source, R.id.side_menu_status, "field 'profileStatus'", TextView.class);
    // profileInfoLayout is declared as a plain View, so no cast is needed.
    target.profileInfoLayout = Utils.findRequiredView(source, R.id.side_menu_info_layout, "field 'profileInfoLayout'");
    view = Utils.findRequiredView(source, R.id.item_dash, "field 'itemDash' and method 'onItemDashClick'");
    target.itemDash = Utils.castView(view, R.id.item_dash, "field 'itemDash'", SideMenuItem.class);
    dashClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemDashClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_facebook, "field 'itemFacebook' and method 'onItemFacebookClick'");
    target.itemFacebook = Utils.castView(view, R.id.item_facebook, "field 'itemFacebook'", SideMenuItem.class);
    facebookClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemFacebookClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_twitter, "field 'itemTwitter' and method 'onItemTwitterClick'");
    target.itemTwitter = Utils.castView(view, R.id.item_twitter, "field 'itemTwitter'", SideMenuItem.class);
    twitterClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemTwitterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_account, "field 'itemAccount' and method 'onItemAccountClick'");
    target.itemAccount = Utils.castView(view, R.id.item_account, "field 'itemAccount'", SideMenuItem.class);
    accountClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemAccountClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_privacy, "field 'itemPrivacy' and method 'onItemPrivacyClick'");
    target.itemPrivacy = Utils.castView(view, R.id.item_privacy, "field 'itemPrivacy'", SideMenuItem.class);
    privacyClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemPrivacyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_imprint, "field 'itemImprint' and method 'onItemImprintClick'");
    target.itemImprint = Utils.castView(view, R.id.item_imprint, "field 'itemImprint'", SideMenuItem.class);
    imprintClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemImprintClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.side_menu_logout, "field 'logoutButton' and method 'onLogoutClick'");
    // logoutButton is a plain View as well, so the found view is assigned without castView.
    target.logoutButton = view;
    logoutClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogoutClick();
      }
    });
    target.bottomText = Utils.findRequiredViewAsType(source, R.id.side_menu_bottom_text, "field 'bottomText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is read and cleared before any other work, so a repeated unbind fails fast instead
    // of nulling fields twice.
    SideMenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the fragment from holding on to views whose hierarchy has been
    // destroyed.
    target.profileBackgroundImage = null;
    target.profileBackgroundGradient = null;
    target.profileImage = null;
    target.profileName = null;
    target.profileArea = null;
    target.profilePhone = null;
    target.profileStatus = null;
    target.profileInfoLayout = null;
    target.itemDash = null;
    target.itemFacebook = null;
    target.itemTwitter = null;
    target.itemAccount = null;
    target.itemPrivacy = null;
    target.itemImprint = null;
    target.logoutButton = null;
    target.bottomText = null;

    // Each anonymous listener captures target, so removing it breaks the link from the view back
    // to the fragment.
    profileImageClickable.setOnClickListener(null);
    profileImageClickable = null;
    dashClickable.setOnClickListener(null);
    dashClickable = null;
    facebookClickable.setOnClickListener(null);
    facebookClickable = null;
    twitterClickable.setOnClickListener(null);
    twitterClickable = null;
    accountClickable.setOnClickListener(null);
    accountClickable = null;
    privacyClickable.setOnClickListener(null);
    privacyClickable = null;
    imprintClickable.setOnClickListener(null);
    imprintClickable = null;
    logoutClickable.setOnClickListener(null);
    logoutClickable = null;
  }
}
