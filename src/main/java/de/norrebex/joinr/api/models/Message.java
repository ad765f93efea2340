/*
 * Models a group chat message in two directions. The field constructor builds an outgoing message
 * stamped with a random id, the current UTC time and the signed-in sender, and toJSONForApi sends
 * only its type, content and optional location and validity. The JSON constructor reads a received
 * message with nested sender, group and owner objects, likes, dislikes and a location expiry.
 * Static helpers build localized user-connected notices and map ping types to text, image and
 * sound resources.
 */
package de.norrebex.joinr.api.models;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class Message implements Serializable, MessageCompat {

	public static final String CONTENT_TYPE_TEXT = "text";
	public static final String CONTENT_TYPE_AUDIO = "audio";
	public static final String CONTENT_TYPE_PING = "ping";
	public static final String CONTENT_TYPE_CUSTOM = "custom";
	public static final String CONTENT_TYPE_USER_CONNECTED = "user_connected";

	public static final String PING_TYPE_STOP = "stop";
	public static final String PING_TYPE_POLICE = "police";
	public static final String PING_TYPE_RADAR = "radar";
	public static final String PING_TYPE_JAM = "jam";
	public static final String PING_TYPE_CRASH = "crash";
	public static final String PING_TYPE_REFUEL = "refuel";

	private String id;
	private String contentType;
	private String content;
	private String sentAt;
	private String fromUserID;
	private String fromUserDisplayName;

	private String ownerId;
	private String groupId;
	private String fromUserPreviewImage;

	/**
	 * Filled only by the JSON constructor; messages built locally leave them null.
	 */
	private List<String> listLikedUsers, listDislikedUsers;
	private String createdAt, expiresAt;

	/**
	 * A 0 in either coordinate means no location for toJSONForApi.
	 */
	private double latitude, longitude;
	/**
	 * Minutes of location validity for outgoing messages, negative for none; only toJSONForApi
	 * reads it.
	 */
	private int duration = -1;

	public Message(String contentType, String content) {
		this(contentType, content, 0, 0, -1);
	}

	/**
	 * @param duration location validity in minutes, negative for none
	 */
	public Message(String contentType, String content, double latitude, double longitude, int duration) {
		// Client-side id. toJSONForApi sends neither it nor sentAt nor the sender fields.
		id = UUID.randomUUID().toString();
		this.contentType = contentType;
		this.content = content;
		this.latitude = latitude;
		this.longitude = longitude;
		this.duration = duration;
		sentAt = DateUtils.getUTCTimeString(new Date());
		User u = SessionCompat.getCurrentUser();
		// Without a valid signed-in user the sender fields are null, which their getters mark as
		// @Nullable.
		if (u != null && u.isValid()) {
			fromUserID = u.getId();
			fromUserDisplayName = u.getDisplayname();
		} else {
			fromUserID = null;
			fromUserDisplayName = null;
		}
	}

	/**
	 * Coordinates default to 0 when absent, which matches the no-location case in toJSONForApi.
	 * The owner and group ids come from the nested in_group object.
	 */
	public Message(JSONObject json) {
		EasyJSONObject eason = EasyJSONObject.createObject(json);
		id = eason.getString("_id");
		contentType = eason.getString("content_type");
		content = eason.getString("content");
		sentAt = eason.getString("sent_at");
		fromUserID = eason.getEasyJSONObject("from_user").getString("_id");
		fromUserDisplayName = eason.getEasyJSONObject("from_user").getString("display_name");
		fromUserPreviewImage = eason.getEasyJSONObject("from_user").getString("preview_image");

		EasyJSONObject eong = eason.getEasyJSONObject("in_group");
		ownerId = eong.getEasyJSONObject("owner").getString("_id");
		groupId = eong.getString("_id");


		listLikedUsers = eason.getListString("liked_by");
		listDislikedUsers = eason.getListString("disliked_by");

		createdAt = eason.getString("created_at");
		EasyJSONObject location = eason.getEasyJSONObject("location");
		longitude = location.getDouble("longitude", 0);
		latitude = location.getDouble("latitude", 0);
		expiresAt = eason.getString("location_valid_until");
	}

	@Nullable
	public static Message createUserConnectedMessage(Context context, User user) {
		return createUserConnectedMessage(context, user, R.string.map_msg_user_connected);
	}

	@Nullable
	public static Message createUserDisconnectedMessage(Context context, User user) {
		return createUserConnectedMessage(context, user, R.string.map_msg_user_disconnected);
	}

	@Nullable
	public static Message createUserKickedMessage(Context context, User user) {
		return createUserConnectedMessage(context, user, R.string.map_msg_user_kicked);
	}

	/**
	 * Connected, disconnected and kicked notices all use CONTENT_TYPE_USER_CONNECTED and differ
	 * only in the string resource, whose placeholder receives the display name. Returns null when
	 * context or user is null or the name is empty, so callers must check.
	 */
	@Nullable
	public static Message createUserConnectedMessage(Context context, User user, int msgResId) {
		if (context != null && user != null && !TextUtils.isEmpty(user.getDisplayname())) {
			return new Message(CONTENT_TYPE_USER_CONNECTED,
					String.format(Locale.getDefault(), context.getResources().getString(msgResId), user.getDisplayname()));
		}
		return null;
	}

	public JSONObject toJSONForApi() {
		EasyJSONObject o = EasyJSONObject.createObject()
				.put("content_type", contentType)
				.put("content", content);
		// Both coordinates must be non-zero. The default 0,0 from the two-argument constructor
		// means no location is sent.
		if (latitude != 0 && longitude != 0) {
			o.put("location", EasyJSONObject.createObject().put("latitude", latitude).put("longitude", longitude).toJSONObject());
		}
		// Expiry is computed at send time, not at construction. For example, duration 15 gives now
		// plus 15 × 60000 = 900000 ms, formatted as a UTC string.
		if (duration >= 0) {
			o.put("location_valid_until",
					DateUtils.getUTCTimeString(new Date(new Date().getTime() + duration * 60000)));
		}
		return o.toJSONObject();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getSentAt() {
		return sentAt;
	}

	@Nullable
	public Date getSentAtDate() {
		return DateUtils.getDateFromUTCTimeString(sentAt);
	}

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	@Nullable
	public String getFromUserID() {
		return fromUserID;
	}

	@Override
	@Nullable
	public String getFromUserDisplayName() {
		return fromUserDisplayName;
	}

	@Override
	@Nullable
	public String getFromUserPreviewImage() {
		return fromUserPreviewImage;
	}

	/**
	 * Always true; Message keeps no read state.
	 */
	@Override
	public boolean hasRead() {
		return true;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Changes only the duration used by toJSONForApi. expiresAt, and so isExpired, stays as
	 * received.
	 */
	public void setExpirationDate(int minutes) {
		this.duration = minutes;
	}

	/**
	 * Any exception while reading or comparing the expiry counts as expired.
	 */
	public boolean isExpired() {
		try {
			Date now = new Date();
			Date end = getExpirationDate();
			return now.after(end);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Falls back to the current time when parsing throws, which makes isExpired report not
	 * expired.
	 */
	public Date getExpirationDate() {
		try {
			return DateUtils.getDateFromUTCTimeString(expiresAt);
		} catch (Exception e) {
			return new Date();
		}
	}

	public List<String> getListLikedUsers() {
		return listLikedUsers;
	}

	public List<String> getListDislikedUsers() {
		return listDislikedUsers;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * type must be non-null, since a switch on a String throws NullPointerException. Unknown types
	 * fall back to the stop alert. getMessageImageRes and getMessageSoundRes follow the same
	 * mapping and fallback.
	 */
	public static int getMessageTextRes(String type) {
		switch (type) {
			case PING_TYPE_STOP:
				return R.string.map_alert_stop;
			case PING_TYPE_POLICE:
				return R.string.map_alert_police;
			case PING_TYPE_RADAR:
				return R.string.map_alert_radar;
			case PING_TYPE_JAM:
				return R.string.map_alert_jam;
			case PING_TYPE_CRASH:
				return R.string.map_alert_crash;
			case PING_TYPE_REFUEL:
				return R.string.map_alert_refuel;
			default:
				return R.string.map_alert_stop;
		}
	}

	public static int getMessageImageRes(String type) {
		switch (type) {
			case PING_TYPE_STOP:
				return R.drawable.ic_chat_stop;
			case PING_TYPE_POLICE:
				return R.drawable.ic_chat_police;
			case PING_TYPE_RADAR:
				return R.drawable.ic_chat_radar;
			case PING_TYPE_JAM:
				return R.drawable.ic_chat_traffic_jam;
			case PING_TYPE_CRASH:
				return R.drawable.ic_chat_crash;
			case PING_TYPE_REFUEL:
				return R.drawable.ic_chat_refuel;
			default:
				return R.drawable.ic_chat_stop;
		}
	}

	public static int getMessageSoundRes(String type) {
		switch (type) {
			case PING_TYPE_STOP:
				return R.raw.joinr_button_stop;
			case PING_TYPE_POLICE:
				return R.raw.joinr_button_police;
			case PING_TYPE_RADAR:
				return R.raw.joinr_button_radar;
			case PING_TYPE_JAM:
				return R.raw.joinr_button_traffic;
			case PING_TYPE_CRASH:
				return R.raw.joinr_button_crash;
			case PING_TYPE_REFUEL:
				return R.raw.joinr_button_fuel;
			default:
				return R.raw.joinr_button_stop;
		}
	}

	/**
	 * Parses the sender's preview image JSON string. Returns null for an empty string or when the
	 * resulting GalleryImage reports itself invalid.
	 */
	@Nullable
	public static GalleryImage parsePreviewImageObject(String previewImageObject) {
		if (!TextUtils.isEmpty(previewImageObject)) {
			GalleryImage image = new GalleryImage(EasyJSONObject.createObject(previewImageObject).toJSONObject());
			if (image.isValid()) {
				return image;
			}
		}
		return null;
	}
}
