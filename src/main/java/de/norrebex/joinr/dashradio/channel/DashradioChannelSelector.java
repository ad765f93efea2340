/*
 * Keeps the app-wide selected channel in a single lazily created instance. On first use it
 * restores the channel from preferences as JSON, falling back to LOUD when nothing is stored or
 * parsing fails. setChannel updates the field, saves it as JSON, and then posts listener
 * notifications to the UI thread. The getters read straight from the current channel. A newly
 * added listener is told the current channel at once.
 */
package de.norrebex.joinr.dashradio.channel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class DashradioChannelSelector {

	private static final String PREFERENCES_KEY = "de.norrebex.joinr.dashradio.selected_channel";

	// ####################################################
	// singleton
	// ####################################################
	private static DashradioChannelSelector msInstance;

	/**
	 * The first call runs the constructor, so that is when the stored channel is read from
	 * preferences.
	 */
	public static DashradioChannelSelector getInstance() {
		if (msInstance == null) {
			msInstance = new DashradioChannelSelector();
		}
		return msInstance;
	}

	// ####################################################
	// variables
	// ####################################################
	private Gson mGson = new Gson();
	/**
	 * A set, so adding the same listener twice keeps one entry and notifies it once per change.
	 */
	private Set<DashradioChannelListener> mListeners = new HashSet<>();
	private DashradioChannel mChannel;

	// ####################################################
	// constructor
	// ####################################################
	private DashradioChannelSelector() {
		DashradioChannel lastChannel = null;
		try {
			// Any failure reading or parsing is swallowed and leaves lastChannel null, which
			// selects LOUD below.
			String lastChannelStr = Preferences.getStringPreference(PREFERENCES_KEY, null);
			if (!TextUtils.isEmpty(lastChannelStr)) {
				lastChannel = mGson.fromJson(lastChannelStr, DashradioChannel.class);
			}
		} catch (Exception e) {
			// nothing
		}
		if (lastChannel != null) {
			mChannel = lastChannel;
		} else {
			mChannel = DashradioChannel.LOUD;
		}
	}

	// ####################################################
	// setters
	// ####################################################
	public void setChannel(JSONObject object) {
		if (object != null) {
			// Goes through the JSON text so Gson maps the dash_* keys. Keys missing from the
			// object leave the id at 0 and the strings null.
			DashradioChannel newChannel = mGson.fromJson(object.toString(), DashradioChannel.class);
			if (newChannel != null) {
				setChannel(newChannel);
			}
		}
	}

	public void setChannel(@NonNull final DashradioChannel channel) {
		// The field and preference are updated before notifications are posted, so getters already
		// return the new channel when listeners run.
		mChannel = channel;
		String channelStr = mGson.toJson(channel);
		Preferences.setStringPreference(PREFERENCES_KEY, channelStr);
		AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Iterates over a copy, so listeners may add or remove listeners during the
				// callback. One listener throwing does not stop the rest.
				ArrayList<DashradioChannelListener> listenersCopy = new ArrayList<>(mListeners);
				for (DashradioChannelListener listener : listenersCopy) {
					try {
						listener.onChannelSelected(channel);
					} catch (Exception e) {
						// nothing
					}
				}
			}
		});
	}

	// ####################################################
	// getters
	// ####################################################
	public int getChannelId() {
		return mChannel.getChannelId();
	}

	@Nullable
	public String getChannelName() {
		return mChannel.getChannelName();
	}

	@Nullable
	public String getStreamUrl() {
		return mChannel.getStreamUrl();
	}

	@Nullable
	public String getCurrentSongUrl() {
		return mChannel.getCurrentSongUrl();
	}

	// ####################################################
	// listener
	// ####################################################
	public void addListener(@NonNull DashradioChannelListener listener) {
		mListeners.add(listener);
		// Called immediately on the caller's thread, unlike the posted notifications in
		// setChannel.
		listener.onChannelSelected(mChannel);
	}

	public void removeListener(@NonNull DashradioChannelListener listener) {
		mListeners.remove(listener);
	}

	// ####################################################
	// listener class
	// ####################################################
	public interface DashradioChannelListener {

		void onChannelSelected(@NonNull DashradioChannel channel);
	}
}
