/*
 * Sends analytics data to the server as JSON through one Volley request queue. Each sendRequest
 * merges device and app metadata with the caller's parameters into a single JSON body. It sends
 * that body to the URL RequestFactory builds for the endpoint, using POST unless a method is
 * given, and reports the outcome through a NetworkCommunicationResponse callback. The singleton is
 * created when the class is first used and reads its context from Dashlytics, so Dashlytics.init
 * must run first. Requests are not retried.
 */
package dash.com.dashlytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import dash.com.dashlytics.factory.RequestFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NetworkCommunication {

    /**
     * Built eagerly when the class is initialized. If Dashlytics.init has not run by the first
     * access, the context lookup throws a NullPointerException and class initialization fails.
     */
    private static NetworkCommunication instance = new NetworkCommunication();
    private RequestQueue requestQueue;

    public static NetworkCommunication getInstance() {
        return instance;
    }

    private NetworkCommunication() {
        this.requestQueue = Volley.newRequestQueue(Dashlytics.getInstance().getContext());
    }

    private RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * For each request, onResponse receives the parsed JSON reply, or onError receives a single
     * formatted line of text.
     */
    public interface NetworkCommunicationResponse {
        void onResponse(JSONObject response);

        void onError(final String error);
    }

    public void sendRequest(final APIEndpoint endpoint, final Map<String, Object> parameters, final NetworkCommunicationResponse callback) {
        sendRequest(endpoint, parameters, Request.Method.POST, callback);
    }

    public void sendRequest(final APIEndpoint endpoint, final Map<String, Object> parameters, final int method, final NetworkCommunicationResponse callback) {

        // The body combines metadata and parameters, and getContentMap decides which one wins when
        // a key appears in both.
        JSONObject json = new JSONObject(getContentMap(parameters));
        JsonObjectRequest request = new JsonObjectRequest(method, RequestFactory.URLForEndpoint(endpoint), json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = error.getLocalizedMessage();
                // These stay 0 and empty when the error carries no network response, because the
                // failing read below jumps to the empty catch.
                int responseCode = 0;
                String result = "";
                try {
                    NetworkResponse response = error.networkResponse;
                    responseCode = response.statusCode;

                    if (response != null) {
                        // Decoded with the platform default charset.
                        result = new String(response.data);
                    } else {
                        throw new Exception("Network response is null.");
                    }
                } catch (Exception ex) {
                }
                // Example: a 404 with body nf gives Error-Message: <message>, ResponseCode: 404,
                // ResponseString: nf.
                callback.onError(String.format(Locale.getDefault(), "Error-Message: %s, ResponseCode: %d, ResponseString: %s", message, responseCode, result));
            }
        });

        // The timeout is set before the request is queued, since the queue may start the request
        // as soon as it is added.
        prepareRequest(request);
        getRequestQueue().add(request);
    }

    /**
     * Builds a fresh map on each call, so battery level and locale are read at send time. The top
     * level holds a metadata map and a device map. Custom metadata is then added at that same
     * level and replaces either map if it uses the same key.
     */
    private Map<String, Object> metadata() {
        Map<String, Object> entries = new HashMap<String, Object>() {{
            put(Constants.metadataKey, new HashMap<String, Object>() {{
                put("osVersion", Build.VERSION.RELEASE);
                put("osName", "Android");
                put("osAndroidSDK", Build.VERSION.SDK_INT);
                put("deviceName", Build.DEVICE);
                put("battery", getBatteryLevel());
                put("deviceType", Build.MODEL);
                put("locale", Locale.getDefault().toString());
                put("language", Locale.getDefault().getLanguage());
                put("build", Dashlytics.getInstance().getVersionCode());
                put("version", Dashlytics.getInstance().getVersionName());

            }});
            put("device", new HashMap<String, String>() {{
                // Null unless setInstanceId was called, because init does not set it.
                put("deviceid", Dashlytics.getInstance().getInstanceId());
            }});
        }};

        entries.putAll(Dashlytics.getInstance().getCustomMetadata());

        return entries;
    }

    /**
     * Returns the charge as a percentage: level 45 of scale 100 gives 45.0, and level 3 of scale 4
     * gives 75.0.
     */
    private float getBatteryLevel() {
        try {
            // Passing a null receiver only reads the sticky battery broadcast, and nothing stays
            // registered.
            Intent batteryIntent = Dashlytics.getInstance().getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = -1;
            if (batteryIntent != null) {
                level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            int scale = -1;
            if (batteryIntent != null) {
                scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }

            // If either value is missing, including when the intent is null, a fixed 50.0 is
            // reported instead.
            if (level == -1 || scale == -1) {
                return 50.0f;
            }

            return ((float) level / (float) scale) * 100.0f;

        } catch (Exception ignore) {
            // Any exception, such as a missing context, yields -1.0 so the metadata can still be
            // built.
            return -1.0f;
        }
    }

    /**
     * Parameters are added after metadata, so a parameter with the same top-level key, such as
     * metadata, replaces it.
     */
    private Map<String, Object> getContentMap(final Map<String, Object> parameters) {
        return new HashMap<String, Object>() {{
            putAll(metadata());
            putAll(parameters);
        }};
    }

    private void prepareRequest(JsonObjectRequest request) {
        // 30 second timeout, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
    }
}
