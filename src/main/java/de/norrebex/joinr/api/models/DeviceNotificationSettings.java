/*
 * Three per-device switches: chat notifications, map notifications and speed sharing. They are
 * converted to and from JSON with Gson, using the field names as keys. The no-argument constructor
 * turns all three on. parse logs and returns null on failure, and toJSON falls back to an empty
 * object.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import de.norrebex.joinr.utils.Logr;

import org.json.JSONObject;

public class DeviceNotificationSettings {

    private boolean chat_notifications;
    private boolean map_notifications;
    private boolean share_speed;

    public DeviceNotificationSettings() {
        // Gson builds objects through this no-argument constructor when one exists, so keys
        // missing from parsed JSON keep the value true. For example, {"chat_notifications":false}
        // gives chat off while map and share_speed stay on.
        this(true, true, true);
    }

    public DeviceNotificationSettings(boolean chatNotifications, boolean mapNotifications,
                                       boolean shareSpeedEnabled) {
        this.chat_notifications = chatNotifications;
        this.map_notifications = mapNotifications;
        this.share_speed = shareSpeedEnabled;
    }

    @Nullable
    public static DeviceNotificationSettings parse(final JSONObject jsonObject) {

        try {
            return DeviceNotificationSettings.parse(jsonObject.toString());
        } catch (Exception e) {
            Logr.e("DEVICE_N_SETTINGS", "unable to parse object: " + e.getLocalizedMessage());
            return null;
        }
    }

    @Nullable
    public static DeviceNotificationSettings parse(final String jsonString) {

        try {
            final Gson gson = new Gson();
            return gson.fromJson(jsonString, DeviceNotificationSettings.class);
        } catch (Exception e) {
            Logr.e("DEVICE_N_SETTINGS", "unable to parse object: " + e.getLocalizedMessage());
            return null;
        }
    }

    @NonNull
    public JSONObject toJSON() {

        try {

            final Gson gson = new Gson();
            return new JSONObject(gson.toJson(this));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public boolean isChatNotificationsEnabled() {
        return chat_notifications;
    }

    public boolean isMapNotificationsEnabled() {
        return map_notifications;
    }

    public boolean isShareSpeedEnabled() {
        return share_speed;
    }
}
