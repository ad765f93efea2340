/*
 * Wraps a session JSON response: the auth and refresh tokens, the created, updated and expiry
 * timestamps as raw strings, and the signed-in User built from the nested "user" object. All
 * fields are read once in the constructor and have no setters.
 */
package de.norrebex.joinr.api.models;

import de.norrebex.joinr.api.API;

import org.json.JSONObject;

public class Session {

	private String authToken;
	private String refreshToken;
	private String updatedAt;
	private String createdAt;
	private String expiresAt;
	private User user;

	public Session(JSONObject jsonObject) {
		this.authToken = API.getJSONStringSafe(jsonObject, "auth_token");
		this.refreshToken = API.getJSONStringSafe(jsonObject, "refresh_token");
		this.createdAt = API.getJSONStringSafe(jsonObject, "created_at");
		this.updatedAt = API.getJSONStringSafe(jsonObject, "updated_at");
		this.expiresAt = API.getJSONStringSafe(jsonObject, "expires_at");
		this.user = new User(API.getJSONObjectSafe(jsonObject, "user"));
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getExpiresAt() {
		return expiresAt;
	}

	public User getUser() {
		return user;
	}
}
