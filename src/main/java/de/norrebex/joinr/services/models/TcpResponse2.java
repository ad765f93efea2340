/*
 * Treats the reply's message as JSON and reads its "message", "request_id" and "error" fields.
 * Each accessor parses the raw text again, so nothing is cached. When the text isn't JSON,
 * getMessage falls back to the raw text and getRequestId to null.
 */
package de.norrebex.joinr.services.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiError;

import org.json.JSONObject;

public class TcpResponse2 extends TcpResponse {

	public TcpResponse2(@NonNull TcpResponse response) {
		this(response.getCode(), response.getMessage());
	}

	public TcpResponse2(int code, String message) {
		super(code, message);
	}

	@Nullable
	protected JSONObject getJSONResponse() {
		try {
			// This must call super.getMessage, because the overridden getMessage calls this method
			// and would otherwise recurse.
			return new JSONObject(super.getMessage());
		} catch (Exception ignored) {
		}
		return null;
	}

	@Override
	public String getMessage() {
		JSONObject jsonResponse = getJSONResponse();
		if (jsonResponse != null && jsonResponse.has("message")) {
			return API.getJSONStringSafe(jsonResponse, "message");
		} else {
			return super.getMessage();
		}
	}

	@Nullable
	public String getRequestId() {
		JSONObject jsonResponse = getJSONResponse();
		if (jsonResponse != null && jsonResponse.has("request_id")) {
			// The null default makes a non-string or missing value come back as null rather than
			// an empty string.
			return jsonResponse.optString("request_id", null);
		}
		return null;
	}

	@NonNull
	public ApiError getError() {
		JSONObject jsonResponse = getJSONResponse();
		if (jsonResponse != null) {
			try {
				return ApiError.parse(jsonResponse.getJSONObject("error"));
			} catch (Exception ignored) {
			}
		}
		// This is reached when the message isn't JSON, or has no "error" object so that
		// getJSONObject threw.
		return ApiError.parse(null);
	}
}
