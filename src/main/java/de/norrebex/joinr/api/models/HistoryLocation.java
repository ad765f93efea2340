/*
 * Records one location sample for a group's history, built either from a live UserLocation or from
 * server JSON. Gson maps the fields, with SerializedName renaming group to in_group and createdAt
 * to created_at. toJSON wraps the fields in a "location" object, and the JSON parse accepts that
 * wrapper or a bare object.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class HistoryLocation implements Serializable {

    private double latitude;
    private double longitude;
    private double speed;
    private double heading;
    @SerializedName("in_group")
    private String group;
    @SerializedName("created_at")
    private String createdAt;

    /**
     * Returns null for a missing or invalid location or an empty group id; the timestamp is the
     * time of this call, not of the sample.
     */
    public static HistoryLocation parse(UserLocation userLocation, String groupId) {
        try {
            if (userLocation == null
                    || !userLocation.isValid()
                    || TextUtils.isEmpty(groupId)) {
                return null;
            }

            HistoryLocation loc = new HistoryLocation();
            loc.latitude = userLocation.getLatitude();
            loc.longitude = userLocation.getLongitude();
            loc.speed = userLocation.getSpeed();
            loc.heading = userLocation.getHeading();
            loc.group = groupId;
            loc.createdAt = DateUtils.getUTCTimeString(new Date());
            return loc;

        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static HistoryLocation parse(JSONObject jsonObject) {
        try {
            // Unwraps the envelope that toJSON writes, so both forms parse.
            JSONObject obj = jsonObject.has("location")
                    ? jsonObject.getJSONObject("location")
                    : jsonObject;

            return new Gson().fromJson(obj.toString(), HistoryLocation.class);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("location", new JSONObject(new Gson().toJson(this)));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

}
