/*
 * Holds one user's membership record in a group, read from and written back to the server's JSON,
 * where "user" is either an embedded user object or a bare user id string. The JSON constructor
 * and toJSONObject use the same keys, so a Member can make a round trip. The id-only constructor
 * serves callers that know just the user. equals compares the stored ids, dates and kicked/left
 * flags.
 */
package de.norrebex.joinr.api.models;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.CompareUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Member implements Serializable {

	private String id;
	private String userId;
	private User user;
	private boolean kicked, left, active;
	private String leftDate, joinedDate;
	private UserLocation lastLocation;

	public Member(String userId) {
		this.userId = userId;
	}

	/**
	 * Parsing stops at the first exception, because the empty catch swallows it. Fields already
	 * set keep their values and the rest stay at their defaults.
	 */
	public Member(JSONObject json) {
		try {
			JSONObject object = API.getJSONObjectSafe(json, "user");
			// An embedded user object carrying "_id" yields both the id and a full User. Otherwise
			// "user" is read as the id itself and user stays null.
			if (object.has("_id")) {
				userId = API.getJSONStringSafe(object, "_id");
				user = new User(object);
			} else {
				userId = API.getJSONStringSafe(json, "user");
			}
			id = API.getJSONStringSafe(json, "_id");
			kicked = API.getJSONBooleanSafe(json, "kicked");
			left = API.getJSONBooleanSafe(json, "left");
			active = API.getJSONBooleanSafe(json, "active");
			leftDate = API.getJSONStringSafe(json, "left_date");
			joinedDate = API.getJSONStringSafe(json, "joined_date");
			JSONObject lastLocObj = API.getJSONObjectSafe(json, "last_location");
			lastLocation = lastLocObj != null ? new UserLocation(lastLocObj) : null;
		} catch (Exception e) {
		}
	}

	/**
	 * Any exception returns an empty object. A Member built from a user id alone has no User, so
	 * "user" holds the bare user id instead.
	 */
	public JSONObject toJSONObject() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("user", user != null ? user.toJSONObject() : userId);
			obj.put("_id", getId());
			obj.put("kicked", isKicked());
			obj.put("left", isLeft());
			obj.put("active", isActive());
			obj.put("left_date", getLeftDate());
			obj.put("joined_date", getJoinedDate());
			// last_location is left out rather than written as null. The JSON constructor's null
			// check then restores a null lastLocation.
			if (lastLocation != null) {
				obj.put("last_location", lastLocation.toJSONObject());
			}
			return obj;
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getJoinedDate() {
		return joinedDate;
	}

	public void setJoinedDate(String joinedDate) {
		this.joinedDate = joinedDate;
	}

	public String getLeftDate() {
		return leftDate;
	}

	public void setLeftDate(String leftDate) {
		this.leftDate = leftDate;
	}

	public boolean isKicked() {
		return kicked;
	}

	public void setKicked(boolean kicked) {
		this.kicked = kicked;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public UserLocation getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(UserLocation lastLocation) {
		this.lastLocation = lastLocation;
	}

	/**
	 * Ignores active, user and lastLocation. A null or non-Member argument fails inside the try,
	 * by cast or by null dereference, and yields false.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		try {
			Member user = (Member) obj;
			eq = CompareUtils.stringEquals(id, user.id) &&
					CompareUtils.stringEquals(userId, user.userId) &&
					CompareUtils.stringEquals(joinedDate, user.joinedDate) &&
					CompareUtils.stringEquals(leftDate, user.leftDate) &&
					kicked == user.kicked &&
					left == user.left;
		} catch (Exception e) {
			eq = false;
		}
		return eq;
	}
}
