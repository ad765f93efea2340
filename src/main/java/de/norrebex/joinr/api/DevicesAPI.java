package de.norrebex.joinr.api;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.settings.helpers.NotificationSettingsManager;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.DeviceNotificationSettings;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.firebase.InstanceIdTokenRefreshReceiver;
import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.utils.BatteryUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.NetworkUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Api methods for device
 */
@SuppressWarnings("WeakerAccess")
public class DevicesAPI implements ApiConstantsInterface {

    /**
     * api methods for devices/...
     */

    /**
     * Post device information to server and initialize notification settings.
     *
     * @param context a context
     */
    public static void postDeviceData(@NonNull final Context context) {
        // Takes the token from fetchToken, which may be null. The stored notification settings are
        // added by the next overload.
        postDeviceData(context, InstanceIdTokenRefreshReceiver.fetchToken());
    }

    /**
     * Post device information to server and initialize notification settings.
     *
     * @param context a {@link Context}
     * @param deviceToken a string with our device token, or null
     */
    public static void postDeviceData(@NonNull final Context context, @Nullable final String deviceToken) {
        postDeviceData(context, deviceToken, NotificationSettingsManager.getNotificationSettings());
    }

    /**
     * Post device information to server and initialize notification settings.
     *
     * @param context a context
     * @param settings a {@link DeviceNotificationSettings} object
     */
    public static void postDeviceData(@NonNull final Context context, final DeviceNotificationSettings settings) {
        postDeviceData(context, InstanceIdTokenRefreshReceiver.fetchToken(), settings);
    }

    /**
     * Post device information to server and initialize notification settings from the response.
     * If the response contains no notification settings, default settings are used.
     *
     * @param context a {@link Context}
     * @param deviceToken a string with our device token, or null
     * @param settings a {@link DeviceNotificationSettings} object, or null to send none
     */
    private static void postDeviceData(@NonNull final Context context, @Nullable final String deviceToken, @Nullable final DeviceNotificationSettings settings) {
        // Every call sends the full device description. The auth token comes from the current
        // session.
        final RequestObject reqObj = new RequestObject("/devices", SessionCompat.getAuthToken());
        reqObj.addParameter("app_version", "2.0.0");
        reqObj.addParameter("token_provider", "google");
        JSONObject object;
        // deviceCategory joins the manufacturer and a localized string resource with one space.
        // osVersion is the integer API level from Build.VERSION.SDK_INT, not the release name.
        object = EasyJSONObject.createObject()
                .put("deviceCategory", Build.MANUFACTURER + " " + context.getResources().getString(R.string.deviceCategory))
                .put("osVersion", Build.VERSION.SDK_INT)
                .put("os", "Android")
                .put("deviceType", Build.MODEL)
                .put("deviceName", Build.PRODUCT)
                .put("battery", BatteryUtils.getBatteryLevel(context))
                .put("carrier", NetworkUtils.getCarrierName(context))
                .toJSONObject();
        reqObj.addParameter("deviceData", object);
        reqObj.addParameter("build_version", 84);
        reqObj.addParameter("debug", Boolean.valueOf(JoinrApp.isDebugMode()));
        reqObj.addParameter("device_token", deviceToken);
        reqObj.addParameter("device_uuid", JoinrApp.getDeviceId(context));
        // Language code only, without country: "de" for a German locale.
        reqObj.addParameter("language", Locale.getDefault().getLanguage());
        //device notification settings
        if (settings != null) {
            reqObj.addParameter("notification_settings", settings.toJSON());
        }
        Logr.e("DEVICE", reqObj.toString());
        RequestBuilder.getInstance().jsonObjectRequest(reqObj, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject object) {
                Logr.e("DEVICE", object.toString());
                DeviceNotificationSettings initSettings;
                try {
                    // A missing or unparsable notification_settings object, or a parse result of
                    // null, falls back to default settings. After a successful post the settings
                    // are therefore always initialized.
                    initSettings = DeviceNotificationSettings.parse(object.getJSONObject("notification_settings"));
                } catch (Exception e) {
                    initSettings = null;
                }
                if(initSettings == null) initSettings = new DeviceNotificationSettings();
                NotificationSettingsManager.initNotificationSettings(initSettings);
            }

            @Override
            public void onFailure(ApiErrorType type, int statusCode) {
                Logr.e("DEVICE", "failure: " + type.toString() + " " + statusCode);
            }
        });
    }

}
