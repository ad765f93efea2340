package de.norrebex.joinr.activities.settings.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.api.DevicesAPI;
import de.norrebex.joinr.api.models.DeviceNotificationSettings;
import de.norrebex.joinr.utils.Preferences;

/**
 * Keeps this device's notification settings in the preferences as JSON. The server holds them too:
 * a change is sent with the device data, and the server's copy arrives with every device post.
 */
public class NotificationSettingsManager {

    private static final String PREF_NOTIFICATION_SETTINGS = "device_notification_settings";

    /**
     * The stored settings; all enabled while none are stored.
     */
    @NonNull
    public static DeviceNotificationSettings getNotificationSettings() {
        String json = Preferences.getStringPreference(PREF_NOTIFICATION_SETTINGS);
        DeviceNotificationSettings settings = TextUtils.isEmpty(json) ? null : DeviceNotificationSettings.parse(json);
        return settings != null ? settings : new DeviceNotificationSettings();
    }

    /**
     * The user changed the settings: keep them and send them to the server.
     */
    public static void setNotificationSettings(Context context, DeviceNotificationSettings settings) {
        store(settings);
        DevicesAPI.postDeviceData(context, settings);
    }

    /**
     * The server's settings for this device.
     */
    public static void initNotificationSettings(DeviceNotificationSettings settings) {
        store(settings);
    }

    private static void store(DeviceNotificationSettings settings) {
        Preferences.setStringPreference(PREF_NOTIFICATION_SETTINGS, settings.toJSON().toString());
    }
}
