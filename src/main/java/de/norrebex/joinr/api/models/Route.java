/*
 * A drawable map route read from a GeoJSON-style object. The constructor turns [longitude,
 * latitude] pairs into LatLng points, toJSONObject writes them back in the same order, and
 * drawOnGoogleMap renders them as a polyline in the route's color. Parse failures are split: a bad
 * point is skipped, while any other exception marks the route invalid for isValid.
 */
package de.norrebex.joinr.api.models;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.application.JoinrApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route implements Serializable {

	private static final String LINE_STRING = "LineString";

	private String type;
	private List<LatLng> coordinates = new ArrayList<>();
	private String color;
	private boolean hidden;
	private boolean valid = true;

	public Route(JSONObject json) {
		try {
			type = API.getJSONString(json, "type");
			color = API.getJSONStringSafe(json, "color");
			hidden = API.getJSONBoolean(json, "hidden");
			JSONArray coords = API.getJSONArraySafe(json, "coordinates");
			if (coords != null) {
				for (int i = 0; i < coords.length(); i++) {
					// GeoJSON order: [longitude, latitude]
					JSONArray coordPair = coords.getJSONArray(i);
					if (coordPair != null) {
						// A pair that is too short or not numeric drops only that point.
						try {
							double lng = coordPair.getDouble(0);
							double lat = coordPair.getDouble(1);
							coordinates.add(new LatLng(lat, lng));
						} catch (Exception e) {
							//ignore
						}
					}
				}
			}
		} catch (Exception e) {
			// type, color and hidden stay as far as they were read, and coordinates may be partly
			// filled.
			valid = false;
		}
	}

	public boolean isValid() {
		return valid;
	}

	@NonNull
	public JSONObject toJSONObject() {
		// Errors are ignored, so a partly filled object can be returned, but never null.
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("hidden", hidden);
			json.put("color", color);
			JSONArray coords = new JSONArray();
			for (LatLng point : coordinates) {
				JSONArray coordPair = new JSONArray();
				coordPair.put(point.longitude);
				coordPair.put(point.latitude);
				coords.put(coordPair);
			}
			json.put("coordinates", coords);
		} catch (Exception e) {
			//ignore
		}
		return json;
	}

	public String getType() {
		return type;
	}

	@Nullable
	public String getColorString() {
		return color;
	}

	/**
	 * Accepts colors with or without a leading #; for example "ff0000" becomes "#ff0000". An empty
	 * or null color uses the app's red resource, and an unparsable one gives black.
	 */
	public int getColor() {
		try {
			if (!TextUtils.isEmpty(color)) {
				return Color.parseColor(color.startsWith("#") ? color : "#" + color);
			} else {
				return ContextCompat.getColor(JoinrApp.getContext(), R.color.red);
			}
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public List<LatLng> getCoordinates() {
		return coordinates;
	}

	/**
	 * Hidden routes are still added, only invisible. Lines are 16 px wide, with round caps and
	 * geodesic segments.
	 */
	public void drawOnGoogleMap(GoogleMap googleMap) {
		PolylineOptions polyopts = new PolylineOptions()
				.startCap(new RoundCap())
				.endCap(new RoundCap())
				.color(getColor())
				.geodesic(true)
				.clickable(false)
				.visible(!hidden)
				.width(16f)
				.addAll(coordinates);
		googleMap.addPolyline(polyopts);
	}
}
