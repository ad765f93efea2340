/*
 * Runs the live map for the current group session. It places member, waypoint, route and message
 * markers on a Google map, sends quick ping alerts and voice recordings, and plays incoming
 * messages as timed snackbars. Setup runs from initGroup through init to an async map request, and
 * onMapReady then builds markers and places the camera. Position, status and message callbacks are
 * registered in onResume and removed in onPause; each one updates the markers on the UI thread.
 * Incoming messages go into msgQueue on a worker thread under MSG_QUEUE_LOCK and are shown one at
 * a time by SNACKBAR_LIMITER, showCustomSnackbar and processMessageQueue.
 */
package de.norrebex.joinr.activities.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.groups.overview.GroupMembersActivity;
import de.norrebex.joinr.activities.map.backend.ZoomFocusManager;
import de.norrebex.joinr.activities.map.functions.MarkerAnimationCompat;
import de.norrebex.joinr.activities.map.functions.MarkerBottomSheetHelper;
import de.norrebex.joinr.activities.map.functions.MarkerCompat;
import de.norrebex.joinr.activities.map.functions.MarkerMessageOnMap;
import de.norrebex.joinr.activities.map.functions.MarkerPopupHelper;
import de.norrebex.joinr.activities.map.functions.MessageMarkerHelper;
import de.norrebex.joinr.activities.map.functions.ZoomBarCompat;
import de.norrebex.joinr.activities.map.functions.messenger.MessageQueue;
import de.norrebex.joinr.activities.map.functions.messenger.SmartMessenger;
import de.norrebex.joinr.activities.map.ui.Zoombar;
import de.norrebex.joinr.activities.parents.JoinrGroupActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.MessagesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.Route;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.caches.MembersPositionsCache;
import de.norrebex.joinr.caches.UpdateLimiter;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.CurrentPositionCallback;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import de.norrebex.joinr.dashradio.DashradioHelper;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.helpers.MapMarkersHelper;
import de.norrebex.joinr.helpers.TrackLocationHelper;
import de.norrebex.joinr.services.VoicemailUploadService;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.map.MapWrapperLayout;
import de.norrebex.joinr.views.MapUserBottomSheet;
import de.norrebex.joinr.views.MapWayPointBottomSheet;
import de.norrebex.joinr.views.TouchableGoogleMapFragment;
import de.norrebex.joinr.views.chat_bubble.ChatBubbleView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives map-ready, own-position, member-status, radio-playback and SmartMessenger events. Apart
 * from onMapReady, these listeners are attached only between onResume and onPause, so any event
 * raised while the screen is paused never reaches this class.
 */
public class MapActivity extends JoinrGroupActivity implements
		OnMapReadyCallback, CurrentPositionCallback.CurrentPositionListener,
		GroupMemberStatusUpdateCallback.GroupMemberStatusUpdateListener,
		DashradioHelper.DashradioPlaybackCallback, Observer {
	/**
	 * Worker-thread manager for the queue jobs and the upload receiver's handler. The code reaches
	 * it only through MapTaskManager.getInstance(), and onDestroy shuts it down.
	 */
	private class MapTaskManager extends AsyncTaskManager {

		public MapTaskManager(String appTag) {
			super(appTag);
		}

		@Override
		public String getWorkerThreadName() {
			// Returns the fixed suffix ".MAP", joined from two literals.
			return "." + "MAP";
		}
	}

	final boolean SHOW_SPEED_HINT_WHEN_MOVING_ONLY = false;

	/**
	 * Guards every access to msgQueue. enqueueMessage and processMessageQueue touch the queue from
	 * the worker thread and SNACKBAR_LIMITER touches it from the UI thread, so all three must hold
	 * this lock.
	 */
	private final Object MSG_QUEUE_LOCK = new Object();
	private final int MAX_PING_MESSAGES_IN_QUEUE = 5;
	private final int PING_MESSAGES_EXPIRATION_TIME = 10 * 1000;

	/**
	 * GPS warning banner. showPopupBanner shows it on a location timeout and hides it on the next
	 * valid fix.
	 */
	@BindView(R.id.map_topbar_popup_banner)
	View popupBanner;

	@BindView(R.id.map_topbar_popup_banner_icon)
	ImageView popupBannerIcon;

	@BindView(R.id.map_topbar_popup_banner_text)
	TextView popupBannerText;

	/**
	 * Shown while getMapAsync is pending and hidden near the end of onMapReady.
	 */
	@BindView(R.id.map_loading_indicator)
	View mapLoadingIndicator;

	@BindView(R.id.map_zoombar)
	Zoombar mapZoombar;

	/**
	 * Main floating button. Each tap toggles the fan of voice, message and radio buttons in
	 * onFabClick.
	 */
	@BindView(R.id.map_fab)
	FloatingActionButton mapBtn;

	@BindView(R.id.map_fab_dash)
	FloatingActionButton dashBtn;

	/**
	 * Pulses while a recording runs and stops pulsing when the recording overlay is dismissed.
	 */
	@BindView(R.id.dialog_record_audio_progress)
	FloatingActionButton recordAudioProgress;

	@BindView(R.id.map_fab_msg)
	FloatingActionButton msgBtn;

	@BindView(R.id.map_fab_voice)
	FloatingActionButton voiceBtn;

	/**
	 * Overlay shown during a voice recording. A tap on it stops the recording and starts the
	 * upload.
	 */
	@BindView(R.id.map_audio_layout)
	RelativeLayout mapAudioLayout;

	/**
	 * Quick-message panel. It starts transparent and gone, fades in from onFabMsgClick and fades
	 * out from onMsgCloseClick.
	 */
	@BindView(R.id.map_msg_popup)
	View popupMsg;

	/**
	 * Each of these six buttons sends one "ping" message with a fixed content keyword.
	 */
	@BindView(R.id.map_msg_police)
	View policeBtn;

	@BindView(R.id.map_msg_crash)
	View crashBtn;

	@BindView(R.id.map_msg_stop)
	View stopBtn;

	@BindView(R.id.map_msg_traffic)
	View trafficBtn;

	@BindView(R.id.map_msg_radar)
	View radarBtn;

	@BindView(R.id.map_msg_fuel)
	View fuelBtn;

	@BindView(R.id.map_msg_popup_x)
	Button popupMsgClose;

	@BindView(R.id.toolbar_up_icon)
	View toolbarUpButton;

	@BindView(R.id.toolbar_title)
	TextView toolbarTitle;

	@BindView(R.id.map_topbar_container)
	View topBarContainer;

	/**
	 * Toggles the collapsed state of the zoom bar; initViews hands it to mapZoombar as well.
	 */
	@BindView(R.id.toolbar_icon_toggle_tracking_mode)
	ImageView toolbarIconToggleTrackingMode;

	@BindView(R.id.toolbar_icon_map_members)
	ImageView toolbarIconMapMembers;

	// <editor-fold defaultstate="collapsed" desc="Debug Data">
	@BindView(R.id.debug_text1)
	TextView debugText1;

	@BindView(R.id.debug_text2)
	TextView debugText2;

	@BindView(R.id.debug_text3)
	TextView debugText3;

	@BindView(R.id.debug_text4)
	TextView debugText4;

	@BindView(R.id.debug_text5)
	TextView debugText5;

	/**
	 * Container for the debug texts. initDebugLayout hides it on create, and nothing in this class
	 * shows it again.
	 */
	@BindView(R.id.debug_layout)
	View debugLayout;
	// </editor-fold>

	@BindView(R.id.bottom_sheet_user)
	MapUserBottomSheet mUserBottomSheet;
	/**
	 * The waypoint and user sheets are only driven through mBottomSheetHelper.
	 */
	@BindView(R.id.bottom_sheet_waypoints)
	MapWayPointBottomSheet mWayPointBottomSheet;
	/**
	 * Built lazily by getMarkerBottomSheetHelper; no other code reads this field directly.
	 */
	private MarkerBottomSheetHelper mBottomSheetHelper;

	/**
	 * Enabled only when the group has chat. It is hidden while the fab menu is open.
	 */
	@BindView(R.id.map_chat_bubble)
	ChatBubbleView chatBubble;

	/**
	 * Root layout. onMapReady initialises it with the map and a 7 dp pixel offset so that taps
	 * inside info windows can be handled.
	 */
	@BindView(R.id.activity_map_root)
	MapWrapperLayout mMapWrapperLayout;
	/**
	 * Null until onMapReady. initMap, initMapCameraZoom and onGetGroupRoute check it before use.
	 */
	private GoogleMap googleMap;
	private TouchableGoogleMapFragment mapFragment;
	/**
	 * Progress dialog of the latest quick-message send. Each send overwrites it, and that send's
	 * callbacks update it.
	 */
	private DialogDefault dialog;

	/**
	 * Marker selected most recently. clearMapFocus hides its info window, and onMemberDisconnected
	 * compares against it to close a sheet that shows a member who has left.
	 */
	Marker mActiveMarker = null;
	/**
	 * Member to select once that member's marker exists. onHandleIntent sets it, updateMapMarker
	 * consumes it, and handleSelectMarker or clearMapFocus clear it.
	 */
	private String mCameraJumpToMemberId;

	/**
	 * Intent extra holding a user id; the camera jumps to that member's marker.
	 */
	public static final String CAMERA_JUMP_TO_MEMBER = "CAMERA_JUMP_TO_MEMBER";

	/**
	 * Message id to select once its marker is created in CREATE_MARKER_LISTENER. Only
	 * handleSelectMarker clears it; clearMapFocus leaves it set.
	 */
	private String mCameraJumpToMessageId;
	/**
	 * Intent extra holding a message id; the camera jumps to that message's marker.
	 */
	public static final String CAMERA_JUMP_TO_MESSAGE = "CAMERA_JUMP_TO_MESSAGE";

	/**
	 * Set when the current user's marker is first created in updateMapMarker.
	 */
	private Marker mMapMarkerMe = null;
	/**
	 * Makes sure the first zoom to the single-marker level happens only once, so later position
	 * updates keep the zoom the user chose.
	 */
	private boolean mCameraZoomInitialized = false;
	/**
	 * Waypoint markers keyed by waypoint id and filled by initWaypoints. The same map object is
	 * given to ZoomBarCompat and MarkerAnimationCompat, so they see every change.
	 */
	private final Map<String, MarkerCompat> wpsMarkers = new HashMap<>();
	/**
	 * Member markers keyed by user id, including the current user. They are added in
	 * updateMapMarker and removed in onMemberDisconnected, and the map is shared with the zoom bar
	 * and the animation helpers.
	 */
	private final Map<String, MarkerCompat> mActiveMembers = new HashMap<>();
	/**
	 * Created in onMapReady. The status callbacks check it for null because they can arrive before
	 * the map is ready.
	 */
	private MarkerAnimationCompat mMarkerAnimationCompat;
	private ZoomBarCompat mZoomBarCompat;

	// audio stuff
	private String fileName;

	/**
	 * A new recorder is created for each recording. onPause releases it and nulls it;
	 * onAudioLayoutClick resets and releases it after stopping.
	 */
	private MediaRecorder recorder;
	/**
	 * Becomes true only after the overlay fade-in ends and the pulse starts. Until then, and after
	 * a failed start, taps on the overlay do nothing.
	 */
	private boolean isRecording = false;

	// message stuff

	private boolean mShowMemberConnectedMessages = true;

	/**
	 * Messages waiting for a snackbar. Every access is made under MSG_QUEUE_LOCK.
	 */
	private MessageQueue msgQueue = new MessageQueue(10 * 1000, 5);
	/**
	 * Message the snackbar is showing or has just skipped. processMessageQueue marks it finished
	 * in msgQueue by its id.
	 */
	private Message msg;
	/**
	 * Player for the sound of a ping or the audio of a voice message in the current snackbar. It
	 * is started when the slide-in animation ends.
	 */
	private MediaPlayer player;

	// Shows the next queued message as snackbar, at most every 750 ms
	private UpdateLimiter SNACKBAR_LIMITER = new UpdateLimiter(750) {
		// Takes the next message under the lock but shows it outside the lock. If showing throws,
		// processMessageQueue finishes the message and schedules the next one, so the queue does
		// not stall. Errors from getNext are swallowed by the outer catch.
		@Override
		public void onUpdateInterval() {
			try {
				Message next;
				synchronized (MSG_QUEUE_LOCK) {
					next = msgQueue.getNext();
				}
				try {
					showCustomSnackbar(next);
				} catch (Exception ex) {
					processMessageQueue();
				}
			} catch (Exception ex) {

			}
		}
	};

	// utils
	private void initDebugLayout() {
		// Hides the debug panel as soon as the views are bound.
		debugLayout.setVisibility(View.GONE);
	}

	/**
	 * State of the fab menu: 0 means closed and 1 means open. onFabClick checks it and flips it.
	 */
	private int counter = 0;

	// <editor-fold defaultstate="collapsed" desc="Lifecycle">
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);
		// Binding must come before any access to a bound field, including the initDebugLayout call
		// just after it.
		ButterKnife.bind(this);

		initDebugLayout();
	}

	/**
	 * Tries to select the requested member or message marker at once. If neither is found, it
	 * keeps both ids so that the marker is selected when it is created later. For example, member
	 * "u1" requested before any of its positions arrived is missing from mActiveMembers, so
	 * mCameraJumpToMemberId becomes "u1" and updateMapMarker selects the marker when it adds it.
	 * The success flag is set only after handleSelectMarker returns, so an exception thrown inside
	 * it also falls back to the lazy path.
	 */
	@Override
	protected void onHandleIntent(@NonNull Intent intent) {
		// Lade eventuelle Params
		String camMemberId = intent.getStringExtra(CAMERA_JUMP_TO_MEMBER);
		String camMessageId = intent.getStringExtra(CAMERA_JUMP_TO_MESSAGE);
		boolean success = false;

		// already loaded?
		try {
			// Versuch verfügbare Marker sofort anzuspringen
			if (!TextUtils.isEmpty(camMemberId)) {
				MarkerCompat memberMarker = mActiveMembers.get(camMemberId);
				if (memberMarker != null) {
					handleSelectMarker(memberMarker.getGoogleMarker());
					success = true;
				}
			}

			if (!TextUtils.isEmpty(camMessageId)) {
				MessageMarkerHelper.MessageMarker messageMarker = MessageMarkerHelper
						.getMessageMarkerById(camMessageId);
				if (messageMarker != null) {
					handleSelectMarker(messageMarker.getMarker());
					success = true;
				}
			}
		} catch (Exception ex) {

		}

		// If not, try lazy loading
		if (!success) {
			mCameraJumpToMemberId = camMemberId;
			mCameraJumpToMessageId = camMessageId;
		}
	}

	/**
	 * Get (or initialize if needed) safe markers bottom sheet helper
	 * 
	 * @return safe active markers bottom sheet behaviour
	 */
	final MarkerBottomSheetHelper getMarkerBottomSheetHelper() {
		// BottomSheetBehavior.from reads the behaviour from the bound sheet views, so the first
		// call must come after ButterKnife.bind.
		if (mBottomSheetHelper == null) {
			mBottomSheetHelper = new MarkerBottomSheetHelper(
					BottomSheetBehavior.from(mWayPointBottomSheet),
					BottomSheetBehavior.from(mUserBottomSheet),
					mWayPointBottomSheet, mUserBottomSheet);
		}

		return mBottomSheetHelper;
	}

	@Override
	protected void onDestroy() {
		// The worker thread and message-marker tracking are stopped before super.onDestroy tears
		// down the activity.
		MapTaskManager.getInstance().shutdown();
		MessageMarkerHelper.getInstance().stopTracking();
		super.onDestroy();
	}

	@Override
	protected void onLeftGroupDialogDismissed() {
		// Returns to the tab screen. CLEAR_TOP drops the activities stacked above it, and finish
		// closes this map.
		Intent intent = new Intent(mContext, TabActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onKickedFromGroupDialogDismissed() {
		// Same exit as for leaving the group: back to the tab screen with the stack above it
		// cleared.
		Intent intent = new Intent(mContext, TabActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onTrackingStateChanged(boolean isTracking) {
		super.onTrackingStateChanged(isTracking);

		// Closes the map as soon as tracking stops. runOnUiThread runs finish at once on the UI
		// thread, or posts it when called from another thread.
		if (!isTracking) {
			try {
				// Close the map when tracking stops
				runOnUiThread(this::finish);
			} catch (Exception ex) {
				Logr.e("MAP_ACTIVITY", "error finishing activity: "
						+ ex.getLocalizedMessage());
			}
		}
	}

	@Override
	protected void initGroup() {
		// init may finish the activity when no group is set, so the map is requested only if
		// mGroup was set.
		init();
		if (mGroup != null) {
			initMap();
		}
	}

	private void init() {
		// Keep the screen on and show the map above the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// audio stuff
		fileName = getCacheDir().getAbsolutePath() + "/joinr_recording.mpeg4";

		// get GroupObject for current group

		setCurrentGroup(GroupSessionHelper.getInstance(mContext).getGroup());

		// Check if group exists, cancel and close activity when null
		if (mGroup == null) {
			// Returns before initViews, because the views read mGroup for the title and the chat
			// flag.
			this.finish();
			return;
		}

		// if group is ok, init map
		initViews();
		initAnimations();
	}

	private void initViews() {
		// Add process compatibility features
		ViewUtils.prepareViewsForMarquee(toolbarTitle);

		// Gives each tappable view the same touch-feedback background animation.
		ViewUtils.setOnClickBackgroundColorAnimation(policeBtn, crashBtn,
				stopBtn, trafficBtn, radarBtn, fuelBtn, toolbarUpButton,
				popupMsgClose, toolbarIconToggleTrackingMode,
				toolbarIconMapMembers);

		// Set Toolbar Title
		setToolbarTitle(toolbarTitle, mGroup.getTitle());

		// Set ChatBubble (if enabled)
		chatBubble.initChatBubble(mGroup.isFeatureChatEnabled());

		// Push group and active markers to zoom bar compatible instance
		mZoomBarCompat = new ZoomBarCompat(mGroup, mActiveMembers, wpsMarkers,
				MapTaskManager.getInstance()) {
			// Shows the zoom bar's error string as an alert on the UI thread.
			@Override
			public void onErrorMessage(final int defStringResId) {
				runOnUiThread(() -> {
					DialogUtils.showAlertDialog(mContext, defStringResId);
				});
			}

			/**
			 * Shows the bottom sheet of the given user or waypoint marker, or
			 * closes it when it is already showing.
			 */
			@Override
			public void showInfoPopup(final MarkerCompat markerCompat,
					@Nullable final String userId,
					@Nullable final String waypointId) {
				// Toggles the sheet for the given user or waypoint. If that sheet is already
				// showing, clearMapFocus closes it; otherwise it is opened. The user id is checked
				// first, and a waypoint id is used only when no user id is given. A waypoint id
				// that is not in the group's list opens nothing. Exceptions are swallowed.
				try {
					if (!TextUtils.isEmpty(userId)) {
						// A user has been specified
						runOnUiThread(() -> {
							mActiveMarker = markerCompat.getGoogleMarker();

							if (getMarkerBottomSheetHelper()
									.isUserBottomSheetShowing(userId)) {
								// Bottom sheet already showing, close it
								clearMapFocus();
							} else {
								getMarkerBottomSheetHelper()
										.showHideUserBottomSheet(userId);
							}
						});
					} else {
						// When waypoint has been specified, test to open
						// bottom sheet active popup for specific waypoint
						if (!TextUtils.isEmpty(waypointId)) {
							final Waypoint waypoint = MarkerPopupHelper
									.getWaypointFromList(mGroup.getWaypoints(),
											waypointId);

							if (waypoint != null) {
								// Found! Show popup
								runOnUiThread(() -> {
									mActiveMarker = markerCompat
											.getGoogleMarker();

									// Is the tapped marker already showing?
									if (getMarkerBottomSheetHelper()
											.isWaypointBottomSheetShowing(
													waypointId)) {
										// Bottom sheet already showing,
										// close it
										clearMapFocus();
									} else {
										// Show popup
										getMarkerBottomSheetHelper()
												.showHideWaypointBottomSheet(
														waypoint);
									}
								});
							}
						}
					}
				} catch (Exception ex) {

				}
			}
		};

		// Init widgets with zoom bar compatible instance
		MapActivity activity = this;
		// When the zoom bar moves focus to another target, any open sheet and info window are
		// cleared.
		mapZoombar.initWithZoomBarCompat(mZoomBarCompat, () -> {
			// Focus was changed, clear map focus
			activity.clearMapFocus();
		});

		mapZoombar.initWithToolbarIcon(false, toolbarIconToggleTrackingMode);
	}

	private void initAnimations() {

		// Runs after layout. Alpha is set to 0 so that the later fade-in in onFabMsgClick starts
		// from transparent.
		popupMsg.post(new Runnable() {

			@Override
			public void run() {
				popupMsg.animate().alpha(0).setDuration(0).start();
				popupMsg.setVisibility(View.GONE);
			}
		});

		// Only the main fab is visible until the first tap opens the menu.
		mapBtn.post(new Runnable() {

			@Override
			public void run() {
				voiceBtn.setVisibility(View.GONE);
				msgBtn.setVisibility(View.GONE);
				dashBtn.setVisibility(View.GONE);

			}
		});

	}

	/**
	 * Pairs with unregisterCallbacks in onPause. The radio button image is set here from the
	 * current playback state, because play and stop events raised while paused were not received.
	 */
	private void registerCallbacks() {
		SmartMessenger.getInstance().addObserver(this);
		DashradioHelper.getInstance().registerCallback(this);
		CurrentPositionCallback.getInstance().registerCallback(this);
		GroupMemberStatusUpdateCallback.getInstance().registerCallback(this);

		// Check status of dashradio to set the button image correctly
		if (DashradioHelper.isDashradioPlaying()) {
			onDashradioPlay();
		} else {
			onDashradioStop();
		}
	}

	/**
	 * Removes exactly the four listeners added in registerCallbacks.
	 */
	private void unregisterCallbacks() {
		SmartMessenger.getInstance().deleteObserver(this);
		DashradioHelper.getInstance().unregisterCallback(this);
		CurrentPositionCallback.getInstance().unregisterCallback(this);
		GroupMemberStatusUpdateCallback.getInstance().unregisterCallback(this);
	}

	/**
	 * Leaves through onBackPressed before any callback is registered, so a closing screen never
	 * receives position or message events.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Check if this activity is allowed to continue
		if (!isCurrentUserSubscribedToThisGroup()
				|| !TrackLocationHelper.isCurrentlyTracking()) {
			onBackPressed();
			return;
		}

		// Show the GPS banner if the location already timed out
		if (CurrentPositionCallback.getInstance().isGPSCurrentlyTimedOut()) {
			// A timeout reported while the callbacks were unregistered would otherwise leave the
			// banner hidden.
			onLocationTimeout();
		}

		// Start callbacks
		registerCallbacks();

		// Handle tutorial
		TutorialTrigger.handleTrigger(mContext, "groups_map");
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop callbacks
		unregisterCallbacks();

		// Release the recorder
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Map Init">
	private void initMap() {
		// request the map, markers and camera are set up in onMapReady

		if (googleMap == null) {
			// The indicator stays visible until onMapReady hides it.
			this.mapLoadingIndicator.setVisibility(View.VISIBLE);

			// The map fragment is declared in the layout; getMapAsync calls onMapReady on this
			// activity.
			mapFragment = (TouchableGoogleMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		} else {
			this.mapLoadingIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Rotation, tilt, compass and the map toolbar are turned off, so the camera keeps north up
		// and stays flat.
		this.googleMap = googleMap;
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
		this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
		this.googleMap.getUiSettings().setCompassEnabled(false);

		MapActivity activity = this;
		// A tap on empty map area gives up zoom focus and closes sheets and info windows.
		this.googleMap.setOnMapClickListener(
				latLng -> activity.onLostMapFocus());

		this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int i) {
				// Only camera moves caused by user gestures drop focus. Moves made by the code,
				// such as zoom-bar animations, leave focus in place.
				if (i == REASON_GESTURE) {
					onLostMapFocus();
				}
			}
		});

		// Push the governor to the GoogleMap
		mZoomBarCompat.initWithGoogleMap(this.googleMap);
		// Needs mZoomBarCompat to have been given the map in the line before. It shares the member
		// and waypoint maps with the zoom bar.
		mMarkerAnimationCompat = new MarkerAnimationCompat(mGroup,
				mActiveMembers, wpsMarkers, mZoomBarCompat);

		// The listener returns the result of dispatchOnMarkerClick. For the Maps API, true
		// consumes the click and skips the default centring and info window.
		this.googleMap.setOnMarkerClickListener(
				marker -> activity.handleSelectMarker(marker));

		// Info windows of message markers carry like, dislike and remove actions. Each action
		// finds the message behind the tapped marker and sends one API request. Both result
		// callbacks are empty, so this code changes nothing on screen after the request.
		this.googleMap.setInfoWindowAdapter(
				mMarkerAnimationCompat.createGoogleMapsInfoWindowAdapter(
						mContext, mMapWrapperLayout,
						new MarkerMessageOnMap.VoteListener() {

							@Override
							public void likeClicked(Marker markerParam) {
								final MessageMarkerHelper.MessageMarker marker = MessageMarkerHelper
										.getInstance().findMarkerMessage(
												markerParam);

								if (marker != null) {
									MessagesAPI.requestLikeMessage(
											SessionCompat.getAuthToken(),
											marker.getMessage().getGroupId(),
											marker.getMessage().getId(),
											new API.RatingCallback() {

												@Override
												public void onSuccess() {
												}

												@Override
												public void onFailure(
														ApiErrorType errorType) {
												}
											});
								}
							}

							@Override
							public void dislikeClicked(Marker markerParam) {
								final MessageMarkerHelper.MessageMarker marker = MessageMarkerHelper
										.getInstance().findMarkerMessage(
												markerParam);

								if (marker != null) {
									MessagesAPI
											.requestDislikeMessage(
													SessionCompat
															.getAuthToken(),
													marker.getMessage()
															.getGroupId(),
													marker.getMessage()
															.getId(),
													new API.RatingCallback() {

														@Override
														public void onSuccess() {
														}

														@Override
														public void onFailure(
																ApiErrorType errorType) {
														}
													});
								}
							}

							@Override
							public void removeClicked(Marker markerParam) {
								final MessageMarkerHelper.MessageMarker marker = MessageMarkerHelper
										.getInstance().findMarkerMessage(
												markerParam);

								if (marker != null) {
									MessagesAPI
											.requestRemoveMessage(
													SessionCompat
															.getAuthToken(),
													marker.getMessage()
															.getGroupId(),
													marker.getMessage()
															.getId(),
													new API.RatingCallback() {

														@Override
														public void onSuccess() {
														}

														@Override
														public void onFailure(
																ApiErrorType errorType) {
														}
													});
								}
							}
						}));

		this.googleMap.setOnInfoWindowClickListener(
				mMarkerAnimationCompat.createGoogleMapsOnInfoWindowClickListener(
						mContext));

		// create the waypoint markers

		initWaypoints();

		// The camera start point is tried in order: last cached fix, then the user's home
		// location, then the first waypoint. If none of them is available, the camera is neither
		// moved nor zoomed.
		Location lastLoc = LastLocationCache.getInstance().getLastLocation();

		// 1. move to the last known location, if any
		boolean containsZoom = false;

		if (lastLoc != null) {
			// Passes the cached fix through the same path as a live GPS update, which applies the
			// first zoom and places the current user's marker.
			onGetCurrentLocation(lastLoc);
			containsZoom = true;
		}

		// 2. if no location could be found, check user home position
		if (!containsZoom) {
			User currentUser = SessionCompat.getCurrentUser();

			if (currentUser != null && currentUser.getHomeLocation() != null
					&& currentUser.getHomeLocation().getPositionLatLng() != null) {

				// Centres on the home location and then applies the one-time zoom.
				googleMap.moveCamera(CameraUpdateFactory
						.newLatLng(currentUser.getHomeLocation()
								.getPositionLatLng()));

				// zoom in
				initMapCameraZoom();
			}
			// 3. if no home position, load first way point
			else {
				// Each step of the chain is checked so that a group without waypoints, or a first
				// waypoint without coordinates, skips this fallback.
				if (mGroup != null
				        && mGroup.getWaypoints() != null
				        && mGroup.getWaypoints().size() > 0
				        && mGroup.getWaypoints().get(0).getPositionLatLng() != null) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLng(mGroup
					        .getWaypoints().get(0).getPositionLatLng()));

					// zoom in
					initMapCameraZoom();
				}

			}
		}

		// show last user locations from cache
		loadMemberPositionsFromCache();

		// Hidden before the route and messages are loaded, so the map is usable while those
		// requests are still pending.
		this.mapLoadingIndicator.setVisibility(View.GONE);

		// check if route for given group does exist, if not, request, otherwise
		// draw known route

		if (mGroup != null
				&& mGroup.isValid()) {

			// Draw the route cached in the group object

			Route mRouteObject = mGroup.getRoute();
			// A valid route cached on the group is drawn at once. Otherwise it is requested only
			// when the route feature is on, and the reply arrives in onGetGroupRoute.
			if (mRouteObject != null && mRouteObject.isValid()) {
				mRouteObject.drawOnGoogleMap(googleMap);
			} else {
				// No cached route, request it if routes are enabled
				if (mGroup.isFeatureRouteEnabled()) {
					requestGroupRoute();
				}
			}
		}

		// display saved marker messages
		MessageMarkerHelper.getInstance().restoreMarkersForMap(
				CREATE_MARKER_LISTENER);

		// load only the messages for this group
		if (mGroup != null) {
			// Expired messages are skipped. Markers for the others go through
			// CREATE_MARKER_LISTENER, which can also complete a pending jump to a message.
			try {
				((SmartMessenger) SmartMessenger.getInstance()).loadMessagesForGroup(
						mGroup.getId(),
						new SmartMessenger.OnMessageLoadedListener() {

							@Override
							public void onMessageLoaded(String error,
									Message message) {
								try {
									if (!SmartMessenger
											.isMessageExpired(message)) {
										// create marker message
										MessageMarkerHelper
												.getInstance()
												.createMarkerMessage(
														message,
														MessageMarkerHelper
																.getInstance()
																.getMessageImage(
																		message.getContent()),
														CREATE_MARKER_LISTENER);
									}
								} catch (Exception e) {

								}
							}
						});
			} catch (Exception e) {

			}
		}

		// tooltip click on marker implementation
		mMapWrapperLayout
				.init(googleMap, MessageMarkerHelper.getPixelsFromDp(this, 7));
	}

	/**
	 * Handle marker focus, bottom sheet appearance and animation over the map.
	 * 
	 * @param marker
	 * @return result of the marker click dispatch
	 */
	private boolean handleSelectMarker(Marker marker) {
		// User manual interaction, lazy
		// marker load to default values now
		mCameraJumpToMemberId = null;
		// A marker chosen by the user replaces any pending jump from the intent, so a marker
		// created later cannot steal the selection.
		mCameraJumpToMessageId = null;

		mActiveMarker = marker;

		// Check for user marker?
		String userIdMarker = MarkerPopupHelper
				.getUserIdFromMarker(mActiveMarker);

		// A user marker opens the user sheet. The waypoint check below still runs for every
		// marker.
		if (!TextUtils.isEmpty(userIdMarker)) {
			// In case of user marker, call to show popup
			getMarkerBottomSheetHelper()
					.showHideUserBottomSheet(userIdMarker);
		}

		// Check for waypoint marker
		Waypoint waypoint = MarkerPopupHelper
				.tryGetWaypointFromMarker(mGroup.getWaypoints(), mActiveMarker);

		// Stays true unless the marker belongs to a waypoint. dispatchOnMarkerClick receives it to
		// decide whether to run the user-popup handling.
		boolean handleUserPopup = true;

		if (waypoint != null) {
			// ...marker is waypoint marker
			getMarkerBottomSheetHelper()
					.showHideWaypointBottomSheet(waypoint);
			handleUserPopup = false; // Done here
		}

		// Handle popup place animation
		return mMarkerAnimationCompat.dispatchOnMarkerClick(mActiveMarker,
				handleUserPopup);
	}

	/**
	 * Gives up zoom focus before clearing, so the zoom bar stops following its target after a
	 * gesture or a tap on the map.
	 */
	private void onLostMapFocus() {
		ZoomFocusManager.getInstance().abandonZoomFocus();
		clearMapFocus();
	}

	/**
	 * Posted to the UI thread because the zoom bar and the sheet helper call it too. It clears
	 * only the pending member jump, collapses both sheets and hides the active info window.
	 */
	final void clearMapFocus() {
		MapActivity activity = this;
		runOnUiThread(() -> {
			// User manual interaction, lazy
			// marker load to default values now
			activity.mCameraJumpToMemberId = null;

			activity.getMarkerBottomSheetHelper().collapseBottomSheets();

			try {
				// Default marker window should not been visible
				if (activity.mActiveMarker != null)
					activity.mActiveMarker.hideInfoWindow();

			} catch (Exception ex) {

			}
		});
	}

	/**
	 * Route reply from the request made in onMapReady. It is drawn on the UI thread only when the
	 * map exists and the route is valid; a null route is ignored.
	 */
	@Override
	protected void onGetGroupRoute(@Nullable Route route) {
		MapActivity activity = this;

		runOnUiThread(() -> {
			try {
				if (activity.googleMap != null && route != null
						&& route.isValid()) {
					route.drawOnGoogleMap(activity.googleMap);
				}
			} catch (Exception ex) {

			}
		});
	}

	/**
	 * Create map markers for all given waypoints, respect the marker types
	 */
	private void initWaypoints() {
		// Disable start and end point as default
		mapZoombar.setStartPointAvailability(false, null);
		// Start and end are marked unavailable first, so they stay that way when no waypoint of
		// that type exists.
		mapZoombar.setEndPointAvailability(false, null);

		if (mGroup != null && mGroup.getWaypoints() != null
				&& mGroup.getWaypoints().size() > 0) {
			// Iterate over a copy of the waypoints

			for (final Waypoint wp : new ArrayList<>(mGroup.getWaypoints())) {
				// Prepare basic vars
				final MarkerOptions markerOptions = new MarkerOptions()
						.position(wp.getPositionLatLng()).title(wp.getTitle())
						.snippet(wp.getFormattedLocationName());

				// "start" and "end" get their own icons and enable the zoom bar buttons. "marker"
				// and any other type share the plain waypoint icon.
				String wpType = wp.getType();
				switch (wpType) {
				case "start":
					// Use start marker image and save
					// availability
					markerOptions
							.icon(MapMarkersHelper.getStartPointBitmapDescriptor(true));
					mapZoombar.setStartPointAvailability(true,
							wp.getId());
					break;

				case "end":
					// Use end marker image and save
					// availability
					markerOptions.icon(MapMarkersHelper.getEndPointBitmapDescriptor(true));

					mapZoombar.setEndPointAvailability(true, wp.getId());
					break;

				case "marker":
				default:
					// Use waypoint marker image
					markerOptions.icon(MapMarkersHelper.getWaypointBitmapDescriptor(false));
					break;
				}

				// Add the marker to the map
				Marker marker = googleMap.addMarker(markerOptions);
				// The "wp_" tag prefix separates waypoint markers from "user_" markers and message
				// markers.
				marker.setTag("wp_" + wp.getId());

				// store markers inside array for further use
				wpsMarkers.put(wp.getId(),
						new MarkerCompat(marker, null));
			}

			// Update zoom bar button availability
			mapZoombar.checkButtonAvailability();
		}

	}

	/**
	 * Replays each cached member position through onUpdatePosition, which skips the current user.
	 * The inner catch keeps one failing member from stopping the rest.
	 */
	private void loadMemberPositionsFromCache() {
		try {
			for (final String userId : MembersPositionsCache
					.getMembersIdsWithPosition()) {
				try {
					UserLocation location = MembersPositionsCache.getFor(userId)
							.getCachedPosition();

					if (location != null) {
						onUpdatePosition(userId, location);
					}
				} catch (Exception ex) {

				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Zoom level used when the camera is first zoomed in. It is 16 by default, 19 for
	 * "pedestrian", 18 for "bike" and 16 for "car"; any other type or an invalid group keeps 16.
	 * For example, a "bike" group starts at zoom 18.
	 */
	private float getMapSingleMarkerZoom() {
		float singleMarkerZoomLevel = 16.0f;

		if (isGroupValid()
				&& mGroup.getType() != null) {
			switch (mGroup.getType()) {
			case "pedestrian":
				singleMarkerZoomLevel = 19.0f;
				break;
			case "bike":
				singleMarkerZoomLevel = 18.0f;
				break;
			case "car":
				singleMarkerZoomLevel = 16.0f;
				break;
			}
		}

		return singleMarkerZoomLevel;
	}

	private void initMapCameraZoom() {
		// If the map is not ready yet, the flag stays false and a later call tries again.
		if (!mCameraZoomInitialized && googleMap != null) {
			googleMap.moveCamera(CameraUpdateFactory
					.zoomTo(getMapSingleMarkerZoom()));
			mCameraZoomInitialized = true;
		}
	}
	// </editor-fold>

	@Override
	protected void initFrequently() {

	}

	@Override
	protected void onGroupRefresh() {

	}

	// <editor-fold defaultstate="collapsed" desc="Group Member Callbacks">
	@Override
	public void onMemberConnected(String userId, String userAlias) {
		// Fade in Map Marker Animation (if available)
		if (mMarkerAnimationCompat != null) {
			mMarkerAnimationCompat.onMemberConnected(userId);
		}

		// Only other users are announced, and only when an alias is present. The user is loaded
		// through ResourceHandler and the greeting goes through the snackbar queue.
		if (mShowMemberConnectedMessages
				&& !TextUtils.isEmpty(userId)
				&& !userId.equals(SessionCompat.getCurrentUserID())
				&& userAlias != null) {
			// Announce the connected user
			ResourceHandler.getInstance().getUser(mContext, userId,
					new API.UserCallback() {
						@Override
						public void onSuccess(User user) {
							enqueueMessage(Message
									.createUserConnectedMessage(mContext, user));
						}

						@Override
						public void onFailure(ApiErrorType errorType) {

						}
					});
		}

		// Fire event for zoom bar
		mapZoombar.onMemberConnected(userId);
	}

	/**
	 * Removes the member's marker, announces the departure, and notifies the zoom bar and
	 * animations. The current user's marker is never removed here, but the zoom bar and animation
	 * calls run for every user id.
	 */
	@Override
	public void onMemberDisconnected(String userId, String userAlias) {
		// Ignore the current user
		if (!TextUtils.isEmpty(userId)
				&& !userId.equals(SessionCompat.getCurrentUserID())) {
			// Stored in member markers map?
			final MarkerCompat markerCompat = mActiveMembers.get(userId);

			if (markerCompat != null) {
				// Remove the existing marker
				if (markerCompat.isGoogleMarker()) {
					// Marker ids are compared, so an open sheet is collapsed only when it belongs
					// to the member who left.
					if (mActiveMarker != null
							&& mActiveMarker.getId() != null
							&& mActiveMarker.getId().equals(
									markerCompat.getGoogleMarker()
											.getId())) {
						// Removed user is (probably) visible...
						getMarkerBottomSheetHelper().collapseBottomSheets();
					}

					// The info window is hidden before the marker is removed from the map.
					markerCompat.getGoogleMarker().hideInfoWindow();
					markerCompat.getGoogleMarker().remove();
				}

				// Forget the member marker
				mActiveMembers.remove(userId);
			}

			// The announcement text depends on whether the group lists the user as kicked.
			if (mShowMemberConnectedMessages && userAlias != null) {
				ResourceHandler.getInstance().getUser(mContext, userId,
						new API.UserCallback() {
							@Override
							public void onSuccess(@Nullable User user) {
								if (user != null) {
									// Kicked or disconnected
									if (mGroup.isUserKicked(user
											.getId())) {
										enqueueMessage(Message
												.createUserKickedMessage(
														mContext, user));
									} else {
										enqueueMessage(Message
												.createUserDisconnectedMessage(
														mContext,
														user));
									}
								}
							}

							@Override
							public void onFailure(
									ApiErrorType errorType) {

							}
						});
			}
		}

		// Fire event for zoom bar
		mapZoombar.onMemberDisconnected(userId);

		// Fade out Map Marker Animation (if available)
		if (mMarkerAnimationCompat != null) {
			mMarkerAnimationCompat.onMemberDisconnected(userId);
		}
	}

	@Override
	public void onMemberInterrupted(String userId, String userAlias) {
		// Fade in/out Map Marker Animations (if available)
		if (mMarkerAnimationCompat != null) {
			mMarkerAnimationCompat.onMemberInterrupted(userId);
		}
	}

	/**
	 * Updates for the current user are ignored here, because onGetCurrentLocation draws the user's
	 * own marker from local GPS.
	 */
	@Override
	public void onUpdatePosition(final String userId, UserLocation location) {
		// Ignore current user position update, handled by onGetCurrentLocation
		if (!TextUtils.isEmpty(userId)
				&& !userId.equals(SessionCompat.getCurrentUserID())) {
			updateMapMarkerSafe(userId, location);
		}
	}

	@Override
	public void onGetCurrentLocation(Location location) {
		// A null fix ends the call at once, so the banner, zoom and marker stay as they are.
		if (location == null) {
			return; // Not possible
		}

		// In case of a valid GPS location, hide popup banner
		showPopupBanner(false);

		// zoom only if the camera is not initialized yet
		initMapCameraZoom();

		// update marker with GPS data
		UserLocation userLocation = new UserLocation(location);

		// The current user's marker is drawn from the local fix, not from a server position.
		updateMapMarkerSafe(SessionCompat.getCurrentUserID(),
				userLocation);

		// Animate popup message marker
		final MapActivity activity = this;
		
		// Moves any message marker owned by the current user along with the new position.
		MessageMarkerHelper
				.getInstance()
				.tryUpdateMarkerLocation(
						SessionCompat.getCurrentUserID(),
						userLocation,
						(currentMessageMarker,
								messageMarkerLocation) -> activity.mMarkerAnimationCompat
										.animateMarker(messageMarkerLocation,
												new MarkerCompat(
														currentMessageMarker,
														SessionCompat.getCurrentUserID())));
	}

	@Override
	public void onLocationTimeout() {
		Logr.e("MAP", "location timeout!");
		// Shows the banner and switches the current user's marker to the GPS-off icon through
		// showPopupBanner.
		showPopupBanner(true);
	}

	/**
	 * Null means the banner state has not been applied yet, so the first call always applies.
	 */
	private Boolean mPopupBannerState = null;

	// Show or hide popup banner?
	private void showPopupBanner(boolean show) {
		// Applies changes only when the state changes. For example, repeated timeouts after the
		// first show the banner once, and the next GPS fix then hides it and restores the normal
		// marker icon. The icon flag is !show: false while the banner is visible and true when GPS
		// works.
		if (mPopupBannerState == null
				|| mPopupBannerState.booleanValue() != show) {
			// Only apply changes when the state changes
			mPopupBannerState = show;

			// Popup
			popupBanner.setVisibility(show ? View.VISIBLE : View.GONE);

			// Current user marker
			final MarkerCompat currentMemberMarker = mActiveMembers
					.get(SessionCompat.getCurrentUserID());

			// There is a marker on the map existing
			if (currentMemberMarker != null
					&& currentMemberMarker.isGoogleMarker()) {
				currentMemberMarker.getGoogleMarker().setIcon(
						MapMarkersHelper.getMapMarkerMeBitmapDescriptor(
								!show) // Use GPS off-Icon
				);
			}
		}
	}

	/**
	 * Moves updateMapMarker onto the UI thread and swallows its exceptions, so a bad position
	 * update cannot crash the screen.
	 */
	private void updateMapMarkerSafe(final String userID,
			final UserLocation userLocation) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					updateMapMarker(userID, userLocation);
				} catch (Exception ex) {

				}
			}
		});
	}

	/**
	 * Updates a map marker with given user id and user location. If the user is
	 * new in this group or was recently created - the marker will be created
	 * safe at this place.
	 * 
	 * @param userID
	 * @param userLocation
	 */
	@SuppressWarnings("ConstantConditions")
	private void updateMapMarker(final String userID,
			final UserLocation userLocation) {
		// Is position update for current user?
		boolean updateMe = userID != null
				&& userID.equals(SessionCompat.getCurrentUserID());
		// Marks the group owner, who gets the owner icon and is read from mGroup.getOwner() rather
		// than from the members map.
		boolean isGroupLeadr = userID != null
				&& mGroup != null
				&& userID.equals(mGroup.getOwnerId());

		// Check for valid place
		if (userLocation == null
				|| !userLocation.isValid()) {
			String debugMessage = userID;

			if (updateMe) {
				debugMessage += " (is current user";

				if (isGroupLeadr)
					debugMessage += " and leadr";

				debugMessage += ")";
			} else if (isGroupLeadr) {
				debugMessage += " (is leadr)";
			}

			// Invalid positions are only logged, with the role in brackets. For example, the
			// current user who also owns the group is logged as "<id> (is current user and
			// leadr)".
			Crashlytics.log(Log.ERROR, "CRASHLYTICS_MAP", "user location is null or invlid for user id "
					+ debugMessage + " in group " + mGroup + " ("
					+ (userLocation != null ? userLocation.toJSONObject()
							: "object is null") + ")"

			);
		} else {
			// Update active marker bottom sheets with latest data
			getMarkerBottomSheetHelper().setNewUserLocation(userID,
					userLocation);

			// Find existing marker on map?
			MarkerCompat userMarkerCompat = mActiveMembers.get(userID);

			// The first valid position of a member creates that member's marker. A member missing
			// from the group's members map fails here and is logged, and no marker is created.
			if (userMarkerCompat == null) {
				try {
					// Add new user marker
					User user;

					if (isGroupLeadr) {
						user = mGroup.getOwner();
					} else {
						// Members other than the owner are looked up by user id in the group's
						// members map.
						user = mGroup.getMembers().get(userID)
								.getUser();
					}

					// Check for valid user object
					if (user != null
							&& user.isValid()) {
						// Prepares the new marker style
						final Marker userMarker = googleMap
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(userLocation
														.getLatitude(),
														userLocation
																.getLongitude()))
										.title(updateMe ? getString(R.string.map_me)
												: user.getDisplayname())
										.snippet(
												userLocation.getSpeedString())
										.icon(updateMe ? MapMarkersHelper
												.getMapMarkerMeBitmapDescriptor(true)
												: isGroupLeadr ? MapMarkersHelper
														.getMapMarkerLeadrBitmapDescriptor(true)
														: MapMarkersHelper
																.getMapMarkerMemberBitmapDescriptor(true))
										.zIndex(-1f));

						// The anchor is set to the centre, so the icon's middle sits on the
						// reported position.
						userMarker.setAnchor(0.5f, 0.5f);
						userMarker.setTag("user_" + userID);

						// Store this instance for the current user
						if (updateMe) {
							mMapMarkerMe = userMarker;
						}

						// Store user marker
						userMarkerCompat = new MarkerCompat(userMarker,
								userID);

						mActiveMembers.put(
								userID, userMarkerCompat);

						// Select the marker if the intent asked to jump to
						// this member
						if (!TextUtils.isEmpty(mCameraJumpToMemberId)
								&& mCameraJumpToMemberId.equals(user
										.getId())) {
							// Completes a camera jump that onHandleIntent deferred because this
							// marker did not exist yet.
							handleSelectMarker(userMarker);
						}
					}
				} catch (Exception ex) {
					Logr.e("MAP", "unable to add marker: "
							+ ex.getLocalizedMessage());
				}
			}

			// Make "me" marker to be top on
			if (updateMe
					&& mActiveMembers != null
					&& wpsMarkers != null
					&& userMarkerCompat != null
					&& userMarkerCompat.isGoogleMarker()) {
				// Puts the current user's marker above all others. New member markers get z-index
				// -1 and waypoint markers keep the default of 0, so with 3 member markers and 4
				// waypoint markers this marker gets 7.
				userMarkerCompat.getGoogleMarker().setZIndex(
						mActiveMembers.size() + wpsMarkers
								.size());
			}

			// Animate marker on map
			mMarkerAnimationCompat.animateMarker(userLocation,
					userMarkerCompat);
			// The animation helper and the zoom bar are told about every valid position, not only
			// about new markers.
			mMarkerAnimationCompat.onMemberPositionUpdated(userID);

			// Trace event for zoom bar
			mapZoombar.onMemberPositionUpdated(userID);

			// Animate popup message marker
			final MapActivity activity = this;
			final String memberId = userID;
			// Moves any message marker owned by this member to the new position.
			MessageMarkerHelper
					.getInstance()
					.tryUpdateMarkerLocation(
							userID,
							userLocation,
							(currentMessageMarker,
									messageMarkerLocation) -> activity.mMarkerAnimationCompat
											.animateMarker(
													messageMarkerLocation,
													new MarkerCompat(
															currentMessageMarker,
															memberId)));
		}
	}
	// </editor-fold>

	@OnClick(R.id.toolbar_icon_map_members)
	protected void onToolbarShowMembersClick() {
		// Opens the member list with list type 0. REORDER_TO_FRONT brings an existing instance of
		// that screen forward instead of starting another one.
		try {
			// show members list
			startActivity(new Intent(mContext, GroupMembersActivity.class)
					.putExtra("activities.GroupMembersActivity.EXTRA_LIST_TYPE",
							0)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		} catch (Exception e) {

		}
	}

	@OnClick(R.id.toolbar_icon_toggle_tracking_mode)
	protected void onToolbarToggleTrackingModeClick() {
		// Toggles the zoom bar between collapsed and expanded.
		mapZoombar.setCollapsed(!mapZoombar.isCollapsed());
	}

	// <editor-fold defaultstate="collapsed" desc="FAB onClick">
	private boolean mZoombarWasCollapsedPreviously = false;

	/**
	 * When closed, opens the menu: it remembers the zoom bar state, collapses the zoom bar and
	 * hides the chat bubble. It turns the main button 40 degrees, moves the voice button up by its
	 * height plus 100 px, moves the message button left by its width plus 100 px, and moves the
	 * radio button diagonally by its size plus 20 px. When open, it moves everything back and sets
	 * counter to 0.
	 */
	@OnClick(R.id.map_fab)
	protected void onFabClick() {
		if (counter == 0) {
			mZoombarWasCollapsedPreviously = mapZoombar.isCollapsed();
			mapZoombar.setCollapsed(true);
			chatBubble.showChatBubble(false);

			voiceBtn.setVisibility(View.VISIBLE);
			msgBtn.setVisibility(View.VISIBLE);
			dashBtn.setVisibility(View.VISIBLE);

			mapBtn.animate().rotation(40).setDuration(300).start();
			voiceBtn.animate()
					.translationY(-(voiceBtn.getHeight() + 100))
					.setDuration(300).start();
			msgBtn.animate().translationX(-(msgBtn.getWidth() + 100))
					.setDuration(300).start();
			dashBtn.animate()
					.translationY(-(dashBtn.getHeight() + 20)).setDuration(300)
					.start();
			dashBtn.animate()
					.translationX(-(dashBtn.getWidth() + 20)).setDuration(300)
					.start();

			counter++;
		} else {
			// The zoom bar is expanded again only when it was expanded before the menu opened.
			if (!mZoombarWasCollapsedPreviously) {
				// Restore the value of the zoombar when the fab button was
				// pressed the first time
				mZoombarWasCollapsedPreviously = false;
				mapZoombar.setCollapsed(mZoombarWasCollapsedPreviously);
			}
			chatBubble.showChatBubble(true);

			voiceBtn.animate().translationY(0).setDuration(300)
					.withEndAction(new Runnable() {

						@Override
						public void run() {
							// Hidden only after the slide back ends, so the buttons vanish at
							// their resting place.
							voiceBtn.setVisibility(View.GONE);
							msgBtn.setVisibility(View.GONE);
							dashBtn.setVisibility(View.GONE);
						}
					}).start();

			mapBtn.animate().rotation(0).setDuration(300).start();
			msgBtn.animate().translationX(0).setDuration(300).start();
			dashBtn.animate().translationY(0).setDuration(300).start();
			dashBtn.animate().translationX(0).setDuration(300).start();

			counter = 0;
		}
	}

	/**
	 * Fades all four fabs to alpha f over 300 ms. VISIBLE is applied before the fade so the
	 * fade-in can be seen. GONE is applied only when the voice button's fade ends, so the fade-out
	 * finishes first.
	 */
	private void setFabAnim(final int newId, float f) {

		if (newId == View.VISIBLE) {
			setFabVis(newId);
		}

		mapBtn.animate().alpha(f).setDuration(300).start();
		msgBtn.animate().alpha(f).setDuration(300).start();
		dashBtn.animate().alpha(f).setDuration(300).start();
		voiceBtn.animate().alpha(f).setDuration(300)
				.withEndAction(new Runnable() {

					@Override
					public void run() {
						if (newId == View.GONE) {
							setFabVis(newId);
						}
					}
				}).start();

	}

	/**
	 * Sets the alpha of all four fabs at once, with no animation.
	 */
	private void setFabAlpha(float f) {
		mapBtn.setAlpha(f);
		msgBtn.setAlpha(f);
		dashBtn.setAlpha(f);
		voiceBtn.setAlpha(f);
	}

	/**
	 * Sets the visibility of all four fabs at once.
	 */
	private void setFabVis(int newId) {
		mapBtn.setVisibility(newId);
		msgBtn.setVisibility(newId);
		dashBtn.setVisibility(newId);
		voiceBtn.setVisibility(newId);
	}

	@OnClick(R.id.map_fab_dash)
	protected void onFabDashClick() {
		// The button image follows through onDashradioPlay, onDashradioPause and onDashradioStop,
		// not through this click.
		DashradioHelper.dashradioPlayPause(mContext);
	}

	private void resetDashButton() {
		// The logo image marks paused or stopped playback; onDashradioPlay swaps in the pause
		// image.
		dashBtn.setImageResource(R.drawable.dash_map_logo);
	}

	@Override
	public void onDashradioPlay() {
		dashBtn.setImageResource(R.drawable.dash_map_pause);
	}

	@Override
	public void onDashradioPause() {
		resetDashButton();
	}

	@Override
	public void onDashradioStop() {
		resetDashButton();
	}

	/**
	 * Starts a recording only when both audio and storage permissions are granted; otherwise it
	 * asks for them with request code 200. Any earlier recording file is deleted first, so each
	 * recording starts empty.
	 */
	@OnClick(R.id.map_fab_voice)
	protected void onFabVoiceClick() {
		// check permissions

		if (ActivityCompat.checkSelfPermission(mContext,
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(mContext,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			File file = new File(fileName);

			if (file.exists()) {
				file.delete();
			}

			// request audio focus for recording
			AudioManager audioManager = (AudioManager) getSystemService(
					AUDIO_SERVICE);

			// Request audio focus
			int result = audioManager.requestAudioFocus(null,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request exclusive transient focus.
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);

			// The focus result is only logged, and recording goes ahead even when focus is
			// refused.
			boolean gainedAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

			Logr.e("VOICEMAIL", "audio focus gained " + gainedAudioFocus);

			// start recording here then enable animation
			try {
				// The calls follow the order MediaRecorder requires: source, then format, then
				// output file and encoder, then prepare and start.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(
						MediaRecorder.OutputFormat.MPEG_4);
				recorder.setOutputFile(fileName);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.prepare();
				recorder.start();

				// The fabs are faded out while the recording overlay is shown.
				viewFadeEnabled(false);

				mapAudioLayout.setVisibility(View.VISIBLE);
				mapAudioLayout.animate().alpha(1).setDuration(200)
						.withEndAction(new Runnable() {

							@Override
							public void run() {
								try {
									final Animation rotation = AnimationUtils
											.loadAnimation(mContext,
													R.anim.pulse);

									// Repeats the pulse 100 times. clearAnimation in
									// onAudioLayoutClick stops it earlier.
									rotation.setRepeatCount(100);
									recordAudioProgress
											.startAnimation(rotation);
									// Set last, so the overlay accepts a stop tap only once the
									// pulse is running.
									isRecording = true;
								} catch (IllegalStateException ex) {
									// notify user
									DialogUtils
											.showDefaultAlertDialog(mContext);
									// delete file
									File file = new File(fileName);
									if (file.exists()) {
										file.delete();
									}
									mapAudioLayout
											.setVisibility(View.INVISIBLE);
									mapAudioLayout.setAlpha(0);
									viewFadeEnabled(true);
								}
							}
						}).start();

			} catch (IOException | RuntimeException e) {

				// release audio focus
				audioManager.abandonAudioFocus(null);

				Logr.e("VOICEMAIL", "audio focus abandoned "
						+ gainedAudioFocus);

				DialogUtils.showDefaultAlertDialog(mContext);

				File file1 = new File(fileName);
				if (file1.exists()) {
					file1.delete();
				}
				viewFadeEnabled(true);
			}
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO,
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					200);
		}

	}

	/**
	 * Stops a running recording: it fades the overlay, stops the recorder, uploads the file and
	 * then returns audio focus. A missing file only shows an alert.
	 */
	@OnClick(R.id.map_audio_layout)
	protected void onAudioLayoutClick() {
		if (isRecording) {
			mapAudioLayout.animate().alpha(0).setDuration(200)
					.withEndAction(new Runnable() {

						@Override
						public void run() {
							mapAudioLayout.setVisibility(View.GONE);
							recordAudioProgress.clearAnimation();
							viewFadeEnabled(true);
						}
					}).start();

			File file = new File(fileName);

			if (file.exists()) {
				try {
					// MediaRecorder.stop throws a RuntimeException when no valid audio was
					// captured. The catch below then deletes the file instead of uploading it.
					recorder.stop();
					final Uri uri = Uri.fromFile(file);
					final Intent service = new Intent(mContext, VoicemailUploadService.class);
					service.putExtra("data", uri);
					service.putExtra("_id", (mGroup != null ? mGroup.getId() : null));
					// Receives upload progress on the UI thread handler. Code 0 opens a progress
					// dialog, code 100 shows success, code 101 shows an error, and other codes
					// show the default alert. Its dialog field is separate from the activity's
					// dialog field.
					service.putExtra("receiver", new ResultReceiver(
							MapTaskManager.getInstance()
									.getUiThreadHandler()) {

						private DialogDefault dialog;

						@Override
						protected void onReceiveResult(int resultCode,
								Bundle resultData) {
							super.onReceiveResult(resultCode, resultData);

							switch (resultCode) {
							case 0: // Upload started
									dialog = DialogUtils.createProgressDialog(
											mContext,
											getString(R.string.alert_map_message_sending),
											true);
									break;
							case 100: // Success
								if (dialog != null) {
									dialog.setMessage(getString(
											R.string.alert_map_message_success));
									dialog.setViewType(2);
									dialog.dismissDialog();
								}
								break;

							case 101: // Error
								if (dialog != null) {
									dialog.setMessage(getString(
											R.string.alert_message_default_error));
									dialog.setViewType(3);
									dialog.dismissDialog();
								}

							default: // Unknown error
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}

								dialog = DialogUtils
										.createDefaultAlertDialog(mContext,
												true);

								if (dialog != null) {
									dialog.dismissDialog();
								}
								break;
							}
						}

					});

					// Sends the file URI, the group id (or null when there is no group) and the
					// receiver to the upload service, started as a foreground service.
					ContextCompat.startForegroundService(mContext, service);


				} catch (RuntimeException stopException) {
					// If all goes wrong here just delete the file
					file.delete();
				}
			} else {
				DialogUtils.showDefaultAlertDialog(mContext);
			}

			// Reset and release run whether or not the upload started.
			if (recorder != null) {
				recorder.reset();
				recorder.release();
			}

			isRecording = false;

			// release audio focus
			AudioManager audioManager = (AudioManager) getSystemService(
					AUDIO_SERVICE);

			// The recording ends by giving up the exclusive focus taken in onFabVoiceClick.
			boolean abandonedFocus = audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			Logr.e("VOICEMAIL", "audio focus abandoned "
					+ abandonedFocus);
		}
	}

	/**
	 * Turns fading on or off for all four fabs while the recording overlay or a snackbar covers
	 * them.
	 */
	private void viewFadeEnabled(boolean enabled) {
		ViewUtils.setViewFadeEnabled(mapBtn, enabled);
		ViewUtils.setViewFadeEnabled(voiceBtn, enabled);
		ViewUtils.setViewFadeEnabled(dashBtn, enabled);
		ViewUtils.setViewFadeEnabled(msgBtn, enabled);
	}

	@OnClick(R.id.map_fab_msg)
	protected void onFabMsgClick() {
		// The start action hides the fabs at once and makes the panel visible, so the panel fades
		// in from alpha 0.
		popupMsg.animate().alpha(1).setDuration(300)
				.withStartAction(new Runnable() {

					@Override
					public void run() {
						setFabAlpha(0);
						setFabVis(View.GONE);
						popupMsg.setVisibility(View.VISIBLE);
					}
				}).start();
	}

	@OnClick(R.id.map_msg_popup_x)
	protected void onMsgCloseClick() {
		// The panel fades out first, then the fabs fade back in and the panel is set to gone.
		popupMsg.animate().alpha(0).setDuration(300)
				.withEndAction(new Runnable() {

					@Override
					public void run() {
						setFabAnim(View.VISIBLE, 1);

						popupMsg.setVisibility(View.GONE);
					}
				}).start();
	}

	@OnClick(R.id.map_msg_police)
	protected void onPoliceClick() {
		// Each quick button sends a "ping" whose content is a keyword: police, crash, stop, jam,
		// radar or refuel. showCustomSnackbar uses the same content to choose icon, text and sound
		// through Message.
		sendQuickMessageToGroup(new Message("ping", "police"));
	}

	@OnClick(R.id.map_msg_crash)
	protected void onCrashClick() {
		sendQuickMessageToGroup(new Message("ping", "crash"));
	}

	@OnClick(R.id.map_msg_stop)
	protected void onStopClick() {
		sendQuickMessageToGroup(new Message("ping", "stop"));
	}

	@OnClick(R.id.map_msg_traffic)
	protected void onTrafficClick() {
		sendQuickMessageToGroup(new Message("ping", "jam"));
	}

	@OnClick(R.id.map_msg_radar)
	protected void onRadarClick() {
		sendQuickMessageToGroup(new Message("ping", "radar"));
	}

	@OnClick(R.id.map_msg_fuel)
	protected void onFuelClick() {
		sendQuickMessageToGroup(new Message("ping", "refuel"));
	}

	/**
	 * Closes the panel, attaches the last cached position if there is one, sets the expiration
	 * value to 30, shows a progress dialog and posts the message. Errors while attaching the
	 * position are swallowed, and the message is sent without it.
	 */
	private void sendQuickMessageToGroup(Message message) {
		// hide msg popup
		onMsgCloseClick();

		try {
			// Add current location
			Location lastLocation = LastLocationCache.getInstance()
					.getLastLocation();

			if (lastLocation != null) {
				message.setLocation(lastLocation.getLatitude(),
						lastLocation.getLongitude());
			}

			// set exp date to get 30s
			message.setExpirationDate(30);
		} catch (Exception ex) {

		}

		// show loading dialog
		dialog = DialogUtils.createProgressDialog(mContext,
				getString(R.string.alert_map_message_sending), true);

		// send message
		if (mGroup != null) {
			// The result updates the shared dialog to success (view type 2) or error (view type
			// 3), then cancelDialog dismisses it.
			MessagesAPI.requestSendMessageToGroup(SessionCompat.getAuthToken(),
					mGroup.getId(), message,
					new API.MessageCallback() {

						@Override
						public void onSuccess(Message message) {
							// display success
							dialog.setMessage(getString(
									R.string.alert_map_message_success));
							dialog.setViewType(2);
							cancelDialog(dialog);
						}

						@Override
						public void onFailure(ApiErrorType errorType) {
							// display fail
							dialog.setMessage(getString(
									R.string.alert_message_default_error));
							dialog.setViewType(3);
							cancelDialog(dialog);
						}
					});
		}
	}

	/**
	 * onFabClick runs when the dialog is dismissed. The panel can only be reached from the open
	 * fab menu (counter 1), so this call closes the menu again.
	 */
	private void cancelDialog(DialogDefault dd) {
		dd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				onFabClick();
			}
		});
		dd.dismissDialog();
	}
	// </editor-fold>

	@Override
	public void update(Observable observable, Object data) {
		// SmartMessenger sends a String array of message id, event type and play flag. "delete"
		// removes the marker locally. Any other type loads the message by id, and the result is
		// applied only if the activity still exists. The play flag is true only for the text
		// "true", in any letter case.
		if (observable instanceof SmartMessenger) {
			// code for updating the ui after downloading or updating the
			// messages
			// check if marker message already exist -> update it or create one

			String[] data2 = (String[]) data;

			final String messageId = data2[0];
			final String type = data2[1];
			final boolean play = Boolean.parseBoolean(data2[2]);

			// delete a marker message
			if (type.equals("delete")) {
				// remove this marker id
				MessageMarkerHelper.getInstance().removeMarkerMessage(
						messageId);
			} else {
				// update or create message, so fetch the message from the cloud
				MessagesAPI.requestGetMessageByID(
						SessionCompat.getAuthToken(), messageId,
						new API.MessageCallback() {

							@Override
							public void onSuccess(final Message message) {
								// nothing to show if the activity is destroyed
								if (!isDestroyed()) {
									// On "create", a ping gets a marker, optionally plays its
									// sound and is queued for the snackbar. An audio message is
									// only queued. A message from the current user is never
									// queued, and other content types are ignored.
									switch (type) {
									case "create":

										try {
											// Create marker, if wanted
											switch (message
													.getContentType()) {
											case "ping":
												MessageMarkerHelper
														.getInstance()
														.createMarkerMessage(
																message,
																MessageMarkerHelper
																		.getInstance()
																		.getMessageImage(
																				message.getContent()),
																CREATE_MARKER_LISTENER);

												if (play) {
													// play audio
													MessageMarkerHelper
															.getInstance()
															.playAudio(
																	message,
																	MapActivity.this);
												}

												// do not show own messages
												if (!SessionCompat
														.getCurrentUserID()
														.equals(message
																.getFromUserID())) {
													enqueueMessage(message);
												}
												break;

											case "audio":
												if (!SessionCompat
														.getCurrentUserID()
														.equals(message
																.getFromUserID())) {
													enqueueMessage(message);
												}

												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

										break;

									// On "update", only ping markers are refreshed; other content
									// types change nothing here.
									case "update":

										try {

											switch (message
													.getContentType()) {
											case "ping":
												MessageMarkerHelper
														.getInstance()
														.updateMarkerMessage(
																messageId);
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

										break;
									}
								}
							}

							@Override
							public void onFailure(ApiErrorType errorType) {

							}
						});
			}
		}
	}

	/**
	 * Null messages are ignored. The queue is only touched under MSG_QUEUE_LOCK, and the
	 * limiter is only scheduled on the UI thread.
	 */
	private void enqueueMessage(Message message) {
		// Puts the message into the queue on the worker thread while holding the lock, then
		// schedules the limiter on the UI thread.
		if (message != null) {
			// Asnyc queue handling
			final MapActivity activity = this;
			MapTaskManager.getInstance().runOnWorkerThread(() -> {
				synchronized (activity.MSG_QUEUE_LOCK) {
					// Enqueue
					activity.msgQueue.putMessage(message);

					// Notify Task queue on UI Thread
					activity.runOnUiThread(() -> {
						activity.SNACKBAR_LIMITER.scheduleUpdate();
					});
				}
			});
		}
	}

	/**
	 * True from the moment showCustomSnackbar takes a message until processMessageQueue clears it
	 * on the worker thread. While it is true, each limiter tick just reschedules.
	 */
	private boolean snackBarShowing = false;
	/**
	 * Time in ms before the slide-out starts: 5000 by default, or the audio length plus 1000. For
	 * example, a 4200 ms clip stays for 5200 ms.
	 */
	private int snackBarDuration = 5 * 1000;

	private void showCustomSnackbar(Message msg) {
		// Abort
		if (snackBarShowing) {
			// Tries again at the next limiter interval instead of stacking a second snackbar.
			SNACKBAR_LIMITER.scheduleUpdate();
			return;
		}

		boolean handleThisMessage = false;

		snackBarShowing = true;

		// Shown types are pings with content, user_connected and audio. Any other type, or a null
		// message, is recorded as msg and passed to processMessageQueue, which finishes it and
		// moves on.
		if (msg != null && msg.getContentType() != null) {
			// only pings with content, connected users and audio messages are
			// shown
			switch (msg.getContentType()) {
			case "ping":
				handleThisMessage = !TextUtils.isEmpty(msg.getContent());
				break;

			case "user_connected":
			case "audio":
				handleThisMessage = true;
				break;
			}
		}

		if (!handleThisMessage) {
			this.msg = msg;
			processMessageQueue();

			return;
		}

		final RelativeLayout root = (RelativeLayout) findViewById(
				R.id.activity_map_root);

		if (root == null) {
			return;
		} else {

			// Kept as msg so that processMessageQueue can finish it by id once the snackbar is
			// gone.
			this.msg = msg;

			final View inflatedLayout = LayoutInflater.from(mContext)
					.inflate(R.layout.snackbar_map_alert, root, false);

			final ImageView icon = ((ImageView) inflatedLayout
					.findViewById(R.id.snackbar_map_alert_icon));
			final TextView label = ((TextView) inflatedLayout
					.findViewById(R.id.snackbar_map_alert_text));
			final ProgressBar progress = ((ProgressBar) inflatedLayout
					.findViewById(R.id.snackbar_map_alert_progress));

			// The icon is the default. Only audio messages swap it for the progress bar.
			icon.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);

			AudioManager audioManager = (AudioManager) getSystemService(
					AUDIO_SERVICE);

			// Takes focus that lets other audio duck under the alert. The slide-out end action
			// gives it back.
			boolean gainedAudioFocus = audioManager.requestAudioFocus(
					null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			Logr.e("VOICEMAIL", "audio focus gained "
					+ gainedAudioFocus);

			if (!TextUtils.isEmpty(msg.getContentType())) {
				switch (msg.getContentType()) {
				case "user_connected":
					icon.setImageResource(R.drawable.group_icon_256);
					label.setText(msg.getContent());
					player = null;
					break;

				case "ping":
					final String content = msg.getContent();
					icon.setImageResource(Message
							.getMessageImageRes(content));
					// Ping label is "<sender>: \"<alert text>\"", and the alert text comes from
					// the ping's content keyword. The sound player releases itself when playback
					// completes.
					label.setText(String.format("%s: \"%s\"",
							msg.getFromUserDisplayName(),
							getResources()
									.getString(Message
											.getMessageTextRes(content))));
					player = MediaPlayer.create(this,
							Message.getMessageSoundRes(content));
					if (player != null) {
						player.setOnCompletionListener(MediaPlayer::release);
					}
					break;
				}
			}

			if (msg.getContentType() != null
					&& msg.getContentType().equals("audio")) {
				icon.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				label.setText(msg.getFromUserDisplayName());

				try {
					// Audio content is used as the player's data source and prepared
					// synchronously. The snackbar stays for the clip length plus one second.
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(this.msg.getContent());
					player.prepare();

					player.setOnCompletionListener(
							new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									player.release();

									boolean abandonedAudioFocus = audioManager
											.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
									Logr.e("VOICEMAIL",
											"audio focus abandoned "
													+ abandonedAudioFocus);
								}
							});

					snackBarDuration = player.getDuration() + 1000;
				} catch (IOException | RuntimeException e) {
					// If the clip cannot be prepared, the player is released and nulled; the
					// snackbar still shows, without sound.
					if (player != null) {
						player.release();
						player = null;
					}
				}

			} else {
				// Resets the duration so the length of an earlier audio clip is not reused.
				snackBarDuration = 5 * 1000;
			}

			// fade out the buttons
			viewFadeEnabled(false);

			// animate whole fragment from bottom, don't move view with
			// animation!
			root.addView(inflatedLayout);
			// Starts 80 dp below its place at alpha 0.8 and slides up over 350 ms. The player
			// starts only when the slide ends.
			inflatedLayout.setAlpha(0.8f);
			inflatedLayout.setTranslationY(AndroidUtils.dpToPx(80));
			final MapActivity activity = this;

			inflatedLayout.animate()
					.setDuration(350)
					.alpha(1)
					.translationY(0)
					.withEndAction(() -> {
						try {
							if (activity.player != null) {
								activity.player.start();
							}
						} catch (Exception ex) {

						}
					})
					.start();

			// The delay counts from posting, at the same time as the 350 ms slide-in. When it
			// ends, the view slides out, the fabs return, focus is released and
			// processMessageQueue moves to the next message.
			root.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						inflatedLayout.animate()
								.setDuration(350)
								.alpha(0.8f)
								.translationY(AndroidUtils.dpToPx(80))
								.withEndAction(new Runnable() {
									@Override
									public void run() {
										viewFadeEnabled(true);
										root.removeView(inflatedLayout);
										audioManager.abandonAudioFocus(null);
										processMessageQueue();
									}
								})
								.start();
					} catch (Exception e) {
						printDebug(getClass().getName(),
								e.getLocalizedMessage());
					}
				}
			}, snackBarDuration);

		}
	}

	/**
	 * On the worker thread, under the lock: finishes the current message by id, schedules the
	 * limiter when messages remain, and then clears snackBarShowing. If the limiter fires before
	 * the flag is cleared, showCustomSnackbar just reschedules.
	 */
	private void processMessageQueue() {
		MapTaskManager.getInstance().runOnWorkerThread(new Runnable() {

			@Override
			public void run() {
				synchronized (MSG_QUEUE_LOCK) {
					// Finish current message job
					if (MapActivity.this.msg != null
							&& !TextUtils.isEmpty(MapActivity.this.msg.getId())) {
						MapActivity.this.msgQueue
								.finish(MapActivity.this.msg.getId());
					}

					// Schedule the next message, if any is left
					if (!MapActivity.this.msgQueue.isDone()) {
						MapActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Fire next message task job
								MapActivity.this.SNACKBAR_LIMITER
										.scheduleUpdate();
							}
						});
					}

					MapActivity.this.snackBarShowing = false;
				}
			}
		});

	}

	// helpers

	// helper for loading messages
	private MarkerMessageOnMap.CreateMarkerListener CREATE_MARKER_LISTENER = new MarkerMessageOnMap.CreateMarkerListener() {

		// Adds a message marker and tags it with the given id. An id of the form "msg_<id>" that
		// matches mCameraJumpToMessageId selects the new marker; for example "msg_42" matches a
		// pending "42". Returns null when adding fails, for example before the map is ready.
		@Override
		public Marker addMarker(final MarkerOptions markerOptions,
				@Nullable String id) {
			// add new marker
			try {
				final Marker newMarker = googleMap.addMarker(markerOptions);

				newMarker.setTag(id);

				// Select the marker if the intent asked to jump to this message
				if (!TextUtils.isEmpty(mCameraJumpToMessageId)
						&& !TextUtils.isEmpty(id)
						&& id.startsWith("msg_")) {
					final String messageId = id
							.substring("msg_".length());

					if (!TextUtils.isEmpty(messageId)
							&& messageId.equals(mCameraJumpToMessageId)) {
						handleSelectMarker(newMarker);
					}
				}

				return newMarker;
			} catch (Exception ex) {

			}

			return null;
		}
	};

	/**
	 * The toolbar up icon leaves the same way as the back key.
	 */
	@OnClick(R.id.toolbar_up_icon)
	protected void onToolbarUpClick() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Finishes with a slide animation instead of calling the default back handling; onResume
		// also uses this to leave.
		finish();

		overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_bottom);
	}
}
