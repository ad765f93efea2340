/*
 * Connects MapActivity's view fields to the views found under a root view by resource id, and
 * gives selected views click listeners that call the matching handler methods on the activity. The
 * constructor looks up every view, stores it in the activity's field (cast where the field needs a
 * specific type) and keeps a private reference to each view that got a listener. unbind reverses
 * this: it clears the activity's fields, removes every listener it added and drops its own
 * references. Call the constructor once per binding and unbind exactly once afterwards, because a
 * second unbind throws.
 */
package de.norrebex.joinr.activities.map;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.ui.Zoombar;
import de.norrebex.joinr.utils.map.MapWrapperLayout;
import de.norrebex.joinr.views.MapUserBottomSheet;
import de.norrebex.joinr.views.MapWayPointBottomSheet;
import de.norrebex.joinr.views.chat_bubble.ChatBubbleView;

public class MapActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are being filled; unbind sets this to null, and a null value is how
   * unbind detects that the bindings were already cleared.
   */
  private MapActivity target;

  /**
   * Each view field holds one view that received a click listener, so unbind can later detach that
   * listener; views that only fill an activity field are not kept here.
   */
  private View view2131296876;

  private View view2131296879;

  private View view2131296878;

  private View view2131296877;

  private View view2131296891;

  private View view2131296885;

  private View view2131296899;

  private View view2131296902;

  private View view2131296896;

  private View view2131296888;

  private View view2131296895;

  private View view2131296874;

  private View view2131297178;

  private View view2131297175;

  private View view2131297172;

  @UiThread
  public MapActivity_ViewBinding(MapActivity target) {
    // Uses the activity window's decor view as the search root, so every id below is looked up
    // across the whole window; the content view must already hold these views, or the required
    // lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapActivity_ViewBinding(final MapActivity target, View source) {
    this.target = target;

    // One local is reused for each view that both fills a field and gets a listener, so a single
    // lookup serves the cast, the stored reference and the listener.
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is absent under
    // source, so every view bound in this constructor must exist in the layout.
    target.mapLoadingIndicator = Utils.findRequiredView(source, R.id.map_loading_indicator, "field 'mapLoadingIndicator'");
    target.topBarContainer = Utils.findRequiredView(source, R.id.map_topbar_container, "field 'topBarContainer'");
    target.popupBanner = Utils.findRequiredView(source, R.id.map_topbar_popup_banner, "field 'popupBanner'");
    target.popupBannerText = Utils.findRequiredViewAsType(source, R.id.map_topbar_popup_banner_text, "field 'popupBannerText'", TextView.class);
    target.popupBannerIcon = Utils.findRequiredViewAsType(source, R.id.map_topbar_popup_banner_icon, "field 'popupBannerIcon'", ImageView.class);
    // The view is fetched untyped first and cast afterwards, because the same reference also has
    // to be stored for unbind and given the listener.
    view = Utils.findRequiredView(source, R.id.map_fab, "field 'mapBtn' and method 'onFabClick'");
    target.mapBtn = Utils.castView(view, R.id.map_fab, "field 'mapBtn'", FloatingActionButton.class);
    view2131296876 = view;
    // The debouncing listener drops a click that arrives while another debounced click is still
    // being handled, so a quick double tap calls onFabClick only once; the anonymous class
    // captures target, which is why unbind must detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_fab_voice, "field 'voiceBtn' and method 'onFabVoiceClick'");
    target.voiceBtn = Utils.castView(view, R.id.map_fab_voice, "field 'voiceBtn'", FloatingActionButton.class);
    view2131296879 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFabVoiceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_fab_msg, "field 'msgBtn' and method 'onFabMsgClick'");
    target.msgBtn = Utils.castView(view, R.id.map_fab_msg, "field 'msgBtn'", FloatingActionButton.class);
    view2131296878 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFabMsgClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_fab_dash, "field 'dashBtn' and method 'onFabDashClick'");
    target.dashBtn = Utils.castView(view, R.id.map_fab_dash, "field 'dashBtn'", FloatingActionButton.class);
    view2131296877 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFabDashClick();
      }
    });
    // popupMsg gets no listener, so no reference to it is kept for unbind.
    target.popupMsg = Utils.findRequiredView(source, R.id.map_msg_popup, "field 'popupMsg'");
    view = Utils.findRequiredView(source, R.id.map_msg_police, "field 'policeBtn' and method 'onPoliceClick'");
    // The police, crash, stop, traffic, radar and fuel views are stored without a cast, so their
    // layout elements may be any View type; each one still gets its own debounced handler.
    target.policeBtn = view;
    view2131296891 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPoliceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_msg_crash, "field 'crashBtn' and method 'onCrashClick'");
    target.crashBtn = view;
    view2131296885 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCrashClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_msg_stop, "field 'stopBtn' and method 'onStopClick'");
    target.stopBtn = view;
    view2131296899 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onStopClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_msg_traffic, "field 'trafficBtn' and method 'onTrafficClick'");
    target.trafficBtn = view;
    view2131296902 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTrafficClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_msg_radar, "field 'radarBtn' and method 'onRadarClick'");
    target.radarBtn = view;
    view2131296896 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadarClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_msg_fuel, "field 'fuelBtn' and method 'onFuelClick'");
    target.fuelBtn = view;
    view2131296888 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFuelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_msg_popup_x, "field 'popupMsgClose' and method 'onMsgCloseClick'");
    // castView fails if the element with this id is not a Button, so changing its type in the
    // layout requires changing the field type as well.
    target.popupMsgClose = Utils.castView(view, R.id.map_msg_popup_x, "field 'popupMsgClose'", Button.class);
    view2131296895 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMsgCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_audio_layout, "field 'mapAudioLayout' and method 'onAudioLayoutClick'");
    // The whole audio layout is clickable and forwards to onAudioLayoutClick, and it must be a
    // RelativeLayout for the cast to succeed.
    target.mapAudioLayout = Utils.castView(view, R.id.map_audio_layout, "field 'mapAudioLayout'", RelativeLayout.class);
    view2131296874 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAudioLayoutClick();
      }
    });
    // recordAudioProgress is typed as a FloatingActionButton and has no listener, so it is bound
    // without keeping a reference.
    target.recordAudioProgress = Utils.findRequiredViewAsType(source, R.id.dialog_record_audio_progress, "field 'recordAudioProgress'", FloatingActionButton.class);
    // The map wrapper is looked up by the activity's root id and must be a MapWrapperLayout for
    // the typed lookup to pass.
    target.mMapWrapperLayout = Utils.findRequiredViewAsType(source, R.id.activity_map_root, "field 'mMapWrapperLayout'", MapWrapperLayout.class);
    // The toolbar views live in the same window, so the decor view root finds them alongside the
    // map views.
    view = Utils.findRequiredView(source, R.id.toolbar_up_icon, "field 'toolbarUpButton' and method 'onToolbarUpClick'");
    target.toolbarUpButton = view;
    view2131297178 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onToolbarUpClick();
      }
    });
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.toolbar_icon_toggle_tracking_mode, "field 'toolbarIconToggleTrackingMode' and method 'onToolbarToggleTrackingModeClick'");
    target.toolbarIconToggleTrackingMode = Utils.castView(view, R.id.toolbar_icon_toggle_tracking_mode, "field 'toolbarIconToggleTrackingMode'", ImageView.class);
    view2131297175 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onToolbarToggleTrackingModeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_icon_map_members, "field 'toolbarIconMapMembers' and method 'onToolbarShowMembersClick'");
    target.toolbarIconMapMembers = Utils.castView(view, R.id.toolbar_icon_map_members, "field 'toolbarIconMapMembers'", ImageView.class);
    view2131297172 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onToolbarShowMembersClick();
      }
    });
    // The two bottom sheets, zoom bar and chat bubble are typed lookups without listeners; a
    // layout element of another type makes binding fail.
    target.mWayPointBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_waypoints, "field 'mWayPointBottomSheet'", MapWayPointBottomSheet.class);
    target.mUserBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_user, "field 'mUserBottomSheet'", MapUserBottomSheet.class);
    target.mapZoombar = Utils.findRequiredViewAsType(source, R.id.map_zoombar, "field 'mapZoombar'", Zoombar.class);
    target.chatBubble = Utils.findRequiredViewAsType(source, R.id.map_chat_bubble, "field 'chatBubble'", ChatBubbleView.class);
    // The debug layout and all five debug text fields are required lookups, so the layout must
    // always contain them even though nothing here attaches behaviour to them.
    target.debugLayout = Utils.findRequiredView(source, R.id.debug_layout, "field 'debugLayout'");
    target.debugText1 = Utils.findRequiredViewAsType(source, R.id.debug_text1, "field 'debugText1'", TextView.class);
    target.debugText2 = Utils.findRequiredViewAsType(source, R.id.debug_text2, "field 'debugText2'", TextView.class);
    target.debugText3 = Utils.findRequiredViewAsType(source, R.id.debug_text3, "field 'debugText3'", TextView.class);
    target.debugText4 = Utils.findRequiredViewAsType(source, R.id.debug_text4, "field 'debugText4'", TextView.class);
    target.debugText5 = Utils.findRequiredViewAsType(source, R.id.debug_text5, "field 'debugText5'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is copied to a local and cleared before the rest of the work, so any later call
    // finds null and throws.
    MapActivity target = this.target;
    // Guards the one-unbind-per-binding rule: a repeated call stops here instead of touching views
    // that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field lets the activity release its references to the views once
    // binding ends.
    target.mapLoadingIndicator = null;
    target.topBarContainer = null;
    target.popupBanner = null;
    target.popupBannerText = null;
    target.popupBannerIcon = null;
    target.mapBtn = null;
    target.voiceBtn = null;
    target.msgBtn = null;
    target.dashBtn = null;
    target.popupMsg = null;
    target.policeBtn = null;
    target.crashBtn = null;
    target.stopBtn = null;
    target.trafficBtn = null;
    target.radarBtn = null;
    target.fuelBtn = null;
    target.popupMsgClose = null;
    target.mapAudioLayout = null;
    target.recordAudioProgress = null;
    target.mMapWrapperLayout = null;
    target.toolbarUpButton = null;
    target.toolbarTitle = null;
    target.toolbarIconToggleTrackingMode = null;
    target.toolbarIconMapMembers = null;
    target.mWayPointBottomSheet = null;
    target.mUserBottomSheet = null;
    target.mapZoombar = null;
    target.chatBubble = null;
    target.debugLayout = null;
    target.debugText1 = null;
    target.debugText2 = null;
    target.debugText3 = null;
    target.debugText4 = null;
    target.debugText5 = null;

    // Removing each listener drops the anonymous objects that hold the activity, so these views no
    // longer keep it reachable; the stored reference is nulled right after.
    view2131296876.setOnClickListener(null);
    view2131296876 = null;
    view2131296879.setOnClickListener(null);
    view2131296879 = null;
    view2131296878.setOnClickListener(null);
    view2131296878 = null;
    view2131296877.setOnClickListener(null);
    view2131296877 = null;
    view2131296891.setOnClickListener(null);
    view2131296891 = null;
    view2131296885.setOnClickListener(null);
    view2131296885 = null;
    view2131296899.setOnClickListener(null);
    view2131296899 = null;
    view2131296902.setOnClickListener(null);
    view2131296902 = null;
    view2131296896.setOnClickListener(null);
    view2131296896 = null;
    view2131296888.setOnClickListener(null);
    view2131296888 = null;
    view2131296895.setOnClickListener(null);
    view2131296895 = null;
    view2131296874.setOnClickListener(null);
    view2131296874 = null;
    view2131297178.setOnClickListener(null);
    view2131297178 = null;
    view2131297175.setOnClickListener(null);
    view2131297175 = null;
    view2131297172.setOnClickListener(null);
    view2131297172 = null;
  }
}
