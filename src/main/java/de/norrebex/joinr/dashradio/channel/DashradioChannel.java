/*
 * Holds one radio channel's id, name, stream address and now-playing address. The values come
 * either from the constructor or from Gson, using the JSON keys in the annotations. Two getters
 * adjust the stored values when read: the stream address loses a trailing ".m3u", and an empty
 * song address is derived from the stream address.
 */
package de.norrebex.joinr.dashradio.channel;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class DashradioChannel {

	/**
	 * Built-in channel with id -1. Its addresses come from DashradioConstants, so a system
	 * property can replace their base.
	 */
	public static final DashradioChannel JOINR_OWN = new DashradioChannel(
			-1, "joinr", DashradioConstants.JOINR_RADIO_STREAM_URL,
			DashradioConstants.JOINR_RADIO_CURRENT_SONG_URL);
	public static final DashradioChannel LOUD = new DashradioChannel(9,
			"LOUD ®", DashradioConstants.DASH_LOUD_STREAM_URL,
			DashradioConstants.DASH_LOUD_CURRENT_SONG_URL);

	@SerializedName("dash_station_id")
	private int channelId;

	@SerializedName("dash_name")
	private String channelName;

	@SerializedName("dash_url")
	private String streamUrl;

	@SerializedName("dash_song_url")
	private String currentSongUrl;

	public DashradioChannel(int channelId, String channelName,
							String streamUrl, String currentSongUrl) {
		this.channelId = channelId;
		this.channelName = channelName;
		this.streamUrl = streamUrl;
		this.currentSongUrl = currentSongUrl;
	}

	public int getChannelId() {
		return channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getStreamUrl() {
		try {
			// Strips the four-character suffix, so "a/X.m3u" becomes "a/X". A null field throws
			// here, the catch ignores it, and null is returned.
			if (streamUrl.endsWith(".m3u")) {
				int lengthStr = ".m3u".length();
				return streamUrl.substring(0, streamUrl.length() - lengthStr);
			}
		} catch (Exception e) {
			// nothing
		}
		return streamUrl;
	}

	public String getCurrentSongUrl() {
		if (TextUtils.isEmpty(currentSongUrl)) {
			try {
				// Takes the last path segment of the stream address, e.g. "a/DASH15" gives
				// "DASH15", and appends it plus ".xml" to the status base. If this throws, the
				// empty stored value is returned instead.
				String[] split = streamUrl.split("/");
				return System.getProperty("joinr.radio.status", "http://streamdb5web.securenetsystems.net/player_status_update/")
						+ split[split.length - 1] + ".xml";
			} catch (Exception e) {
				// nothing
			}
		}
		return currentSongUrl;
	}

	@Override
	public String toString() {
		return channelName + " (" + channelId + ")";
	}

}
