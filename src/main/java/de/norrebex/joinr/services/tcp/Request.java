/*
 * Describes one outgoing request: its id, type, route and JSON payload. It is stamped with its
 * creation time so callers can tell when it is more than 20 seconds old.
 */
package de.norrebex.joinr.services.tcp;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Request implements Serializable {

	private String id;
	private RequestType type;
	private String route;
	private JSONObject data;

	private Date sent_at;
	/**
	 * The value is in milliseconds, so 20000 is 20 seconds.
	 */
	private static final int EXPIRATION_TIME = 20000;

	public Request(String id, @NonNull RequestType type, @NonNull String route, @NonNull JSONObject data) {
		this.id = id;
		this.type = type;
		this.route = route;
		this.data = data;
		// The age is measured from construction, not from the moment the request is written out.
		this.sent_at = new Date();
	}

	public String getId() {
		return id;
	}

	@NonNull
	public RequestType getType() {
		return type;
	}

	@NonNull
	public String getRoute() {
		return route;
	}

	@NonNull
	public JSONObject getData() {
		return data;
	}

	public Date getSentAt() {
		return sent_at;
	}

	public long getSentAtMillisecondsAgo() {
		try {
			return new Date().getTime() - sent_at.getTime();
		} catch (Exception e) {
			// Any failure reading the timestamp returns Long.MAX_VALUE, which isExpired then
			// treats as expired.
			return Long.MAX_VALUE;
		}
	}

	public boolean isExpired() {
		// The comparison is strict: 20000 ms old is not expired, but 20001 ms is.
		return getSentAtMillisecondsAgo() > EXPIRATION_TIME;
	}

	@Override
	public String toString() {
		return "Request of type " + this.type + " with id " + this.id + " (route: " + this.route + ", data: " + this.data.toString() + ")";
	}

}
