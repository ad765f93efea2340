/*
 * Holds a coordinate pair with an optional speed in metres per second and an optional heading. It
 * can be built from an Android Location, raw numbers or JSON, and turned back into JSON. Speed is
 * formatted in km/h or mph, chosen by the default locale's country.
 */
package de.norrebex.joinr.services.models;

import android.location.Location;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.application.JoinrApp;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class UserLocation implements Serializable {

	private double latitude;
	private double longitude;
	private float speed;
	private boolean hasSpeed;
	private float heading;
	private boolean hasHeading;

	/**
	 * These convert metres per second: 10 m/s gives 36 km/h or about 22.37 mph.
	 */
	private static final double FACTOR_KPH = 3.6;
	private static final double FACTOR_MPH = 2.2369362920544;

	//initalize from Location object from Android
	public UserLocation(Location location) {
		// Both flags follow whether the Location reports a speed and a bearing.
		this(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getBearing());
		this.hasSpeed = location.hasSpeed();
		this.hasHeading = location.hasBearing();
	}

	public UserLocation(double latitude, double longitude) {
		this(latitude, longitude, 0);
	}

	public UserLocation(double latitude, double longitude, float speed) {
		// A heading of -1 means none. hasHeading() and toJSONObject both require heading >= 0,
		// even though the chained constructor sets the flag true.
		this(latitude, longitude, speed, -1);
	}

	public UserLocation(double latitude, double longitude, float speed, float heading) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.hasSpeed = true;
		this.heading = heading;
		this.hasHeading = true;
	}

	public UserLocation(JSONObject location) {
		this.latitude = API.getJSONDoubleSafe(location, "latitude");
		this.longitude = API.getJSONDoubleSafe(location, "longitude");
		this.speed = (float) API.getJSONDoubleSafe(location, "speed");
		// Speeds of 0.5 or below count as absent. A stored 0.3 gives hasSpeed false and a null
		// getSpeedString, while getSpeed still returns 0.3.
		this.hasSpeed = location.has("speed") && this.speed > 0.5f;
		this.heading = (float) API.getJSONDoubleSafe(location, "heading");
		// This flag follows only whether the key is present; a negative value is still hidden by
		// hasHeading().
		this.hasHeading = location.has("heading");
	}

	public JSONObject toJSONObject() {
		JSONObject location;
		try {
			location = new JSONObject();
			location.put("latitude", this.getLatitude());
			location.put("longitude", this.getLongitude());
			if (hasSpeed) {
				location.put("speed", this.getSpeed());
			}
			if (hasHeading && this.heading >= 0) {
				location.put("heading", this.heading);
			}
		} catch (Exception e) {
			// If any put fails, for example because JSONObject rejects a NaN or infinite double,
			// an empty object is returned instead of a partial one.
			location = new JSONObject();
		}
		return location;
	}

	public boolean isValid() {
		// A coordinate of exactly 0 on either axis counts as invalid. Latitude 0.0 with longitude
		// 13.4 returns false.
		return this.latitude != 0 && this.longitude != 0;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public LatLng getLatLng() {
		return new LatLng(this.latitude, this.longitude);
	}

	public float getSpeed() {
		return this.speed;
	}

	@Nullable
	public String getSpeedString() {
		if (!hasSpeed) {
			return null;
		}
		// "%.0f" rounds to a whole number, so 5 m/s in a metric locale becomes "18" followed by
		// the km/h unit string.
		return String.format(Locale.getDefault(),
				"%.0f %s",
				useImperial() ? getMPH() : getKPH(),
				useImperial() ? JoinrApp.getContext().getString(R.string.unit_mph) : JoinrApp.getContext().getString(R.string.unit_kph));
	}

	public boolean hasSpeed() {
		return hasSpeed;
	}

	public boolean useImperial() {
		String countryCode = Locale.getDefault().getCountry();
		// The country code is compared case-insensitively. An empty country code falls to metric.
		return "US".equalsIgnoreCase(countryCode) || "LR".equalsIgnoreCase(countryCode) || "MM".equalsIgnoreCase(countryCode);
	}

	public double getMPH() {
		// Negative speeds are clamped to 0.
		return Math.max(0, getSpeed() * FACTOR_MPH);
	}

	public double getKPH() {
		return Math.max(0, getSpeed() * FACTOR_KPH);
	}

	public float getHeading() {
		return heading;
	}

	public boolean hasHeading() {
		return hasHeading && heading >= 0;
	}

	@Override
	public String toString() {
		return "lat: " + getLatitude() + ", lng: " + getLongitude() + ", speed: " + getSpeed();
	}
}
