/*
 * Holds the status code and message text from one server reply line, made of a three-character
 * status, " / " and a payload. isSuccessful checks for code 200.
 */
package de.norrebex.joinr.services.models;

import android.text.TextUtils;

import java.io.Serializable;

public class TcpResponse implements Serializable {

	private int code;
	private String message;

	public TcpResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static TcpResponse parseTcpResponse(String response) {
		// Both slots stay null unless " / " starts at index 3. A reply like "OK" therefore gives
		// code -1 and message "{}".
		String[] parts = new String[2];

		if (response != null && response.indexOf(" / ") == 3) {
			parts[0] = response.substring(0, 3);
			// For "200 / {\"a\":1}", index 6 skips the three status characters plus the
			// three-character separator, leaving {"a":1}.
			parts[1] = response.substring(6);
		}

		int code = -1;
		try {
			code = Integer.parseInt(parts[0]);
		} catch (Exception ignored) {
		}
		String message = !TextUtils.isEmpty(parts[1]) ? parts[1] : "{}";
		return new TcpResponse(code, message);
	}

	public boolean isSuccessful() {
		return getCode() == 200;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "response code: " + getCode() + ", response message: " + getMessage();
	}
}
