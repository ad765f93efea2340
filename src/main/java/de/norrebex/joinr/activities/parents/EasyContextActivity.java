/*
 * Base activity that watches GPS-provider and network state while it is resumed, and logs the user
 * out when a not-authorized broadcast arrives. onResume registers three broadcast receivers and
 * checks GPS and connectivity at once. onPause unregisters them, hides the keyboard and runs any
 * queued pause actions. The receivers hand their work to the UI thread, where checkGPSProvider and
 * checkInternetConnectivity compare fresh readings with the cached flags and call the overridable
 * hooks only when something changed. Subclasses also get toolbar setup, title handling and an
 * on-demand connection check.
 */
package de.norrebex.joinr.activities.parents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.login.GetStartedActivity;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.location.LocationUtils;
import de.norrebex.petessoupdate.activities.UpdateSafeAppCompatActivity;

import java.util.HashSet;
import java.util.Set;

public class EasyContextActivity extends UpdateSafeAppCompatActivity {
	/******************************************************************************************************/
	public              Context mContext;
	private             boolean mGPSEnabled           = false;
	private             boolean mMobileNetworkEnabled = false;
	private             boolean mWifiEnabled          = false;
	private             boolean mRoamingEnabled       = false;
	/**
	 * Cleared after the first onPause, so isFirstStart is true only until the activity has paused
	 * once.
	 */
	private             boolean mFirstStart           = true;
	/**
	 * Kept so later calls can show or dismiss the same dialog instead of building a new one each
	 * time.
	 */
	private             AlertDialog mGPSOptionsAlertDialog;
	/**
	 * Filled by postPauseAction and drained once in onPause; because it is a HashSet, posting the
	 * same Runnable instance twice runs it once.
	 */
	private Set<Runnable> mPauseActions = new HashSet<>();
	/*********************************************************************************************************************
	 * Receivers
	 */
	// GPS
	private final BroadcastReceiver BROADCAST_RECEIVER_GPS_SERVICE = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION))
				runOnUiThread(new Runnable() {@Override public void run() {checkGPSProvider();}});
		}
	};
	// Connectivity
	private final BroadcastReceiver BROADCAST_RECEIVER_CONNECTIVITY = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					checkInternetConnectivity();
				}
			});
		}
	};
	// Error
	private final BroadcastReceiver BROADCAST_RECEIVER_NOT_AUTHORIZED  = new BroadcastReceiver() {
		// Logs out before showing the error dialog, so the session is already cleared even if the
		// dialog cannot be shown; exceptions are swallowed so a failing dialog cannot crash the
		// receiver.
		@Override public void onReceive(Context context, Intent intent) {
			Logr.e("AUTH", "session is not authorized!");
			SessionCompat.logoutCurrentUser();
			try {
				DialogUtils.showAlertDialog(mContext, R.string.error_session_not_authorized)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							new StartableIntent(mContext, GetStartedActivity.class).finishCurrent().clearTask().withBackAnimation().startActivity(getActivityContext());
						} catch (Exception ignored) {}
					}
				});
			} catch (Exception ignored) {}
		}
	};

	/******************************************************************************************************/
	//region Callbacks
	public void postPauseAction(Runnable action) {
		if (action != null)
			try {
				mPauseActions .add(action);
			} catch (Exception ignored) {}
	}

	private void checkGPSProvider() {
		// The previous value is used to detect a transition; mGPSEnabled starts false, so the
		// first check in onResume reports a change when GPS is on.
		boolean gps = mGPSEnabled;
		mGPSEnabled = LocationUtils.checkGPSEnabled(mContext, false, false);
		boolean changed = mGPSEnabled != gps;
		if (changed) onGPSEnabledStateChanged(mGPSEnabled);
		if (mGPSEnabled) {
			try {if (mGPSOptionsAlertDialog != null) mGPSOptionsAlertDialog.dismiss();} catch (Exception ignored) {}
		} else if (changed && GroupSessionHelper.getInstance(mContext).isActive()) {
			showGPSDialog();
		}
	}

	public void showGPSDialog() {
		// Reads GPS state fresh rather than trusting mGPSEnabled, so callers outside the receiver
		// get the current answer.
		if (!LocationUtils.checkGPSEnabled(mContext, false, false)) {
			if (mGPSOptionsAlertDialog != null) {
				mGPSOptionsAlertDialog.show();
			} else {
				// The first call only builds the dialog through LocationUtils and stores it; later
				// calls show the stored one.
				mGPSOptionsAlertDialog = LocationUtils.createAlertDialogGPSOptions(mContext);
			}
		} else if (mGPSOptionsAlertDialog != null) {
			try { mGPSOptionsAlertDialog.dismiss(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Empty hook, called on the UI thread from checkGPSProvider only when the enabled state flips.
	 */
	public void onGPSEnabledStateChanged(boolean enabled) {

	}

	public boolean isGPSEnabled() {
		return mGPSEnabled;
	}

	/**
	 * Mobile, wifi and roaming are cached separately, and onConnectivityChanged fires when any one
	 * of them differs. Example: wifi drops while mobile stays up, so changed is true and the hook
	 * gets internetConnected true, wifi false.
	 */
	private void checkInternetConnectivity() {
		ConnectivityManager cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean mobile = false,
				wifiConnected = false,
				roaming = false,
				anythingConnected = false;
		if (network != null && network.isConnected()) mobile = true;
		if (wifi != null && wifi.isConnected()) wifiConnected = true;
		// Roaming is read from the mobile network even when that network is not connected.
		if (network != null && network.isRoaming()) roaming = true;

		boolean changed = mobile != mMobileNetworkEnabled || wifiConnected != mWifiEnabled || roaming != mRoamingEnabled;
		mMobileNetworkEnabled = mobile;
		mWifiEnabled = wifiConnected;
		mRoamingEnabled = roaming;
		if (changed) {
			if (mobile || wifiConnected) anythingConnected = true;
			onConnectivityChanged(anythingConnected, roaming, wifiConnected);
		}
	}

	protected void onConnectivityChanged(boolean internetConnected, boolean roaming, boolean wifi) {
		Logr.i("CONNECTIVITY", "internet connection " + internetConnected + ", roaming " + roaming + ", wifi " + wifi);
	}
	//endregion
	/******************************************************************************************************/

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so the receivers run only while the
		// activity is in the foreground; the pairs must stay balanced, or unregisterReceiver
		// throws IllegalArgumentException.
		registerReceiver(BROADCAST_RECEIVER_GPS_SERVICE, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(BROADCAST_RECEIVER_CONNECTIVITY, filter);
		registerReceiver(BROADCAST_RECEIVER_NOT_AUTHORIZED,new IntentFilter("de.norrebex.joinr.broadcasts.NotAuthorized"));
		// Direct checks pick up changes that happened while the receivers were off.
		checkGPSProvider();
		checkInternetConnectivity();
	}

	@Override protected void onPause() {
		hideKeyboard();
		unregisterReceiver(BROADCAST_RECEIVER_GPS_SERVICE);
		unregisterReceiver(BROADCAST_RECEIVER_CONNECTIVITY);
		unregisterReceiver(BROADCAST_RECEIVER_NOT_AUTHORIZED);
		try {
			if (mPauseActions.size() > 0) {
				// The set is copied and cleared before running, so an action that posts another
				// one adds it to the emptied set for the next pause.
				Set<Runnable> actions = new HashSet<>(mPauseActions);
				mPauseActions.clear();
				// onPause runs on the UI thread, so runOnUiThread runs each action at once, before
				// super.onPause.
				for (Runnable action : actions) try { runOnUiThread(action); } catch (Exception ignored) {}
			}
		} catch (Exception ignored) {}
		mFirstStart = false;
		super.onPause();
	}

	public void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public boolean isConnected() {return isConnected(false);}
	/**
	 * Asks for the active network at call time, so the result does not depend on the cached flags;
	 * with showErrors it also shows an alert when offline.
	 */
	public boolean isConnected(boolean showErrors) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo routine = cm.getActiveNetworkInfo();
		if (routine == null || !routine.isConnected()) {
			if (showErrors) {DialogUtils.showAlertDialog(mContext, getString(R.string.alert_message_connection_error));}
		}
		return routine != null && routine.isConnected();
	}

	protected boolean isMySpinActivity() {
		return false;
	}

	protected void printDebug(String tag, String message) {
		if (!TextUtils.isEmpty(message)) {
		}
	}

	protected void setBar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});
		// Routes the activity title through setToolbarTitle so it gets the same debug suffix as
		// later titles.
		setToolbarTitle((String) getTitle());
	}
	/**
	 * In debug mode a build suffix is added to every title.
	 */
	protected void setToolbarTitle(String title) {if (getSupportActionBar() != null) {getSupportActionBar().setTitle(title + (JoinrApp.isDebugMode() ? " Build 2.0.0.84" : ""));}}
	protected void setToolbarTitle(@NonNull TextView title, String titleStr) {title.setText(titleStr + (JoinrApp.isDebugMode() ? " Build 2.0.0.84" : ""));}

	/**
	 * Both setTitle overloads go to the support action bar via setToolbarTitle.
	 */
	@Override public void setTitle(CharSequence title) {setToolbarTitle((String) title);}
	@Override public void setTitle(int titleId) {setToolbarTitle(getString(titleId));}
	public boolean isFirstStart() {return mFirstStart;}

	/**
	 * Gives anonymous inner classes the activity itself, where this would mean the inner object.
	 */
	public Activity getActivityContext() { return this; }
}
