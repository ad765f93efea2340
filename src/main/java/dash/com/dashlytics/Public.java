/*
 * Static entry points that build request maps for analytics calls (push token, timed and one-off
 * events, log messages, location, login and logout) and hand each to the shared
 * NetworkCommunication instance, logging the reply or error only when debug mode is on. Each
 * overload chain fills the missing custom data, location or duration with null or 0 and ends in
 * one full method. addLocation and addCustomData attach optional extras to a new map. The
 * runningEvents map links beginEvent to stopEvent, so a stop only goes out once the matching start
 * has received its server id.
 */
package dash.com.dashlytics;

import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Public {

    /**
     * Tag for every debug log line written by the response callbacks.
     */
    private static final String TAG = "DASHLYTICS";
    /**
     * Set by every login and logout call to the id passed in, whatever the request's outcome; this
     * class never reads it.
     */
    private static String currentUserID;
    /**
     * Maps an event name to the server id of its running event, or to the placeholder
     * "awaitingToken" while the start request is pending. Names are unique keys, so a second
     * beginEvent with the same name overwrites the first entry.
     */
    private static Map<String, String> runningEvents;

    static {
        runningEvents = new HashMap<>();
    }

    public static void sendPushToken(String token) {

        // Double-brace initialisation builds an anonymous HashMap subclass holding the single
        // "token" entry.
        HashMap<String, Object> data = new HashMap<String, Object>(){{put("token",token);}};

        NetworkCommunication.getInstance().sendRequest(APIEndpoint.Token, data, 2, new NetworkCommunication.NetworkCommunicationResponse() {
            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.e(TAG, "sendPushToken - Error: " + error);}
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.d(TAG,"sendPushToken - Response: " + data.toString());}
            }
        });
    }

    public static void stopAllRunningEvents() {
        // The local map is cleared before the request is sent, so later stopEvent calls return
        // early for every name even if this request fails.
        runningEvents.clear();

        NetworkCommunication.getInstance().sendRequest(APIEndpoint.StopAllRunningEvents, new HashMap<String, Object>(), 2, new NetworkCommunication.NetworkCommunicationResponse() {
            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.e(TAG, "stopAllEvents - Error: " + error);}
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.d(TAG,"stopAllEvents - Response: " + data.toString());}

            }
        });
    }

    public static void stopEvent(String eventName) {
        stopEvent(eventName, null);
    }

    public static void stopEvent(String eventName, Map<String, Object> customData) {
        stopEvent(eventName, customData, null);
    }

    public static void stopEvent(final String eventName, Map<String, Object> customData, Location location) {
        final String eventID = runningEvents.get(eventName);


        // Returns without sending when the name was never begun, was already stopped, or its start
        // reply has not arrived yet. Example: beginEvent("x") followed at once by stopEvent("x")
        // finds "awaitingToken" and does nothing, and the id stored later stays in the map.
        if (eventID == null || eventID.equalsIgnoreCase("awaitingToken")) {
            return;
        }

        final Map<String, Object> data = new HashMap<String, Object>() {{
            put("cteventid", eventID);
            // Locale.US keeps the digits ASCII whatever the device locale; the Z pattern adds a
            // numeric zone offset such as "+0100" after the milliseconds.
            put("endtime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        }};

        // Location is attached before custom data; each helper returns its input map unchanged
        // when its extra is null.
        final Map<String, Object> locationData = addLocation(data, location);
        final Map<String, Object> dataToSend = addCustomData(locationData, customData);


        NetworkCommunication.getInstance().sendRequest(APIEndpoint.StopEvent, dataToSend, 2, new NetworkCommunication.NetworkCommunicationResponse() {
            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {
                    Log.e(TAG, "stopEvent - Error: " + error);
                }
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {
                    Log.d(TAG, "stopEvent - Response: " + data.toString());
                }

            }
        });
        // The entry is removed right after the request is queued, without waiting for the reply,
        // so a failed stop still forgets the id.
        runningEvents.remove(eventName);

    }

    public static void beginEvent(String eventName) {
        beginEvent(eventName, null);
    }

    public static void beginEvent(String eventName, Map<String, Object> customData) {
        beginEvent(eventName, customData, null);
    }

    public static void beginEvent(final String eventName, Map<String, Object> customData, Location location) {
        final Map<String, Object> data = new HashMap<String, Object>() {{
            put("name", eventName);
            put("startTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        }};

        final Map<String, Object> dataFinalized = addCustomData(addLocation(data, location), customData);

        // The placeholder is stored before sending, so stopEvent can tell a pending start from an
        // unknown name.
        runningEvents.put(eventName, "awaitingToken");

        NetworkCommunication.getInstance().sendRequest(APIEndpoint.StartEvent, dataFinalized, new NetworkCommunication.NetworkCommunicationResponse() {
            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {
                    Log.e(TAG, "beginEvent - Error: " + error);
                }
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {
                    Log.d(TAG,"beginEvent - Response: " + data.toString());
                }
                // The placeholder is replaced by the reply's "_id". If the reply has no "_id", the
                // JSONException is only printed and the name stays absent, so a later stopEvent
                // for it returns early.
                runningEvents.remove(eventName);
                try {
                    runningEvents.put(eventName, data.getString("_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static void logEvent(String eventName, Map<String, Object> customData) {
        logEvent(eventName, customData, 0);
    }

    public static void logEvent(final String eventName, final Map<String, Object> customData, final long duration) {
        logEvent(eventName, customData, duration, null);
    }

    /**
     * With duration 0 the map goes to the Event endpoint; a nonzero duration turns it into a
     * completed span sent to StartEvent.
     */
    public static void logEvent(final String eventName, final Map<String, Object> customData, final long duration, Location location) {
        final Map<String, Object> data = new HashMap<String, Object>() {{
            put("name",eventName);
        }};

        final Map<String, Object> dataCustom = addCustomData(data, customData);
        // Custom data is attached before location here, the reverse of the other methods; the keys
        // differ, so the resulting map holds the same entries.
        final Map<String, Object> dataFinalized = addLocation(dataCustom, location);

        APIEndpoint endPoint = APIEndpoint.Event;
        final Map<String, Object> finalDataToSend;

        // Nonzero duration in milliseconds: endtime is now and startTime is now minus the
        // duration. Example: 5000 with the end at …:10.000 gives a start of …:05.000. This span is
        // not stored in runningEvents, so stopEvent cannot reach it.
        if (duration != 0) {
            endPoint = APIEndpoint.StartEvent;

            finalDataToSend = new HashMap<String, Object>(){{
                putAll(dataFinalized);
                Date endDate = new Date();
                put("endtime",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(endDate));
                // The start is derived from the same endDate instant, so the two timestamps differ
                // by exactly the duration.
                Date startDate = new Date();
                startDate.setTime(endDate.getTime() - duration);
                put("startTime",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(startDate));
            }};
        } else {
            finalDataToSend = dataFinalized;
        }

        NetworkCommunication.getInstance().sendRequest(endPoint, finalDataToSend, new NetworkCommunication.NetworkCommunicationResponse() {

            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.e(TAG, "logEvent - Error: " + error);}
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.d(TAG,"logEvent - Response: " + data.toString());}
            }
        });
    }

    public static void trackLocation(Location location) {
        // A null location yields an empty map, which is still sent.
        Map<String, Object> map = addLocation(new HashMap<String, Object>(), location);

        NetworkCommunication.getInstance().sendRequest(APIEndpoint.Location, map, new NetworkCommunication.NetworkCommunicationResponse() {
            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.e(TAG, "trackLocation - Error: " + error);}
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.d(TAG,"trackLocation - Response: " + data.toString());}

            }
        });
    }

    public static void logout(String userID) {
        logout(userID, null);
    }

    public static void logout(String userID, Map<String, Object> userData) {
        logout(userID, userData, null);
    }

    public static void logout(String userID, Map<String, Object> userData, Map<String, Object> customData) {
        logout(userID, userData, customData, null);
    }

    /**
     * The location-taking login and logout overloads are private, so the public chains always pass
     * a null location.
     */
    private static void logout(String userID, Map<String, Object> userData, Map<String, Object> customData, Location location) {
        loginOrLogout(userID, userData, customData, location, false);
    }

    public static void login(String userID) {
        login(userID, null);
    }

    public static void login(String userID, Map<String, Object> userData) {
        login(userID, userData, null);
    }

    public static void login(String userID, Map<String, Object> userData, Map<String, Object> customData) {
        login(userID, userData, customData, null);
    }

    private static void login(String userID, Map<String, Object> userData, Map<String, Object> customData, Location location) {
        loginOrLogout(userID, userData, customData, location, true);
    }

    private static void loginOrLogout(final String userID, final Map<String, Object> userData, final Map<String, Object> customData, final Location location, final boolean isLogin) {
        // Stored before the request is sent, so it changes even when the call later fails.
        currentUserID = userID;
        Map<String, Object> data = new HashMap<String, Object>() {{put("userid", userID);}};
        Map<String, Object> customDataReturn = addCustomData(addLocation(data, location), customData);

        Map<String, Object> mapToSend = customDataReturn;
        // userData is nested whole under "external_userdata" in a new map, not merged into the
        // top-level keys.
        if (userData != null) {
            mapToSend = new HashMap<String, Object>(){{putAll(customDataReturn); put("external_userdata", userData);}};
        }

        APIEndpoint endPoint = isLogin ? APIEndpoint.Login : APIEndpoint.Logout;

        NetworkCommunication.getInstance().sendRequest(endPoint, mapToSend, new NetworkCommunication.NetworkCommunicationResponse() {
            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.e(TAG, "loginLogout - Error: " + error);}
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.d(TAG,"loginLogout - Response: " + data.toString());}
            }
        });
    }

    public static void log(String message, LogLevel level) {
        log(message, level, null);
    }

    public static void log(final String message, final LogLevel level, final Map<String, Object> customData) {
        log(message, level, customData, null);
    }

    public static void log(final String message, final LogLevel level, final Map<String, Object> customData, final Location location) {

        // level.getInt() is dereferenced here, so a null level throws before anything is sent.
        Map<String, Object> data = new HashMap<String, Object>(){{put("message",message);put("level", level.getInt());}};
        data = addCustomData(data, customData);
        data = addLocation(data, location);

        NetworkCommunication.getInstance().sendRequest(APIEndpoint.Log, data, new NetworkCommunication.NetworkCommunicationResponse() {

            @Override
            public void onError(String error) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.e(TAG, "log - Error: " + error);}
            }

            @Override
            public void onResponse(JSONObject data) {
                if (Dashlytics.getInstance().isDebugMode()) {Log.d(TAG,"log - Response: " + data.toString());}
            }
        });
    }

    private static Map<String, Object> addLocation(final Map<String, Object> data, final Location location) {
        if (location == null) {
            return data;
        } else {
            // The input is copied shallowly into a new map, so the caller's map is never changed;
            // the coordinates go under "location" as a nested map of two doubles.
            return new HashMap<String, Object>(){{putAll(data);put("location",new HashMap<String, Double>(){{put("longitude",location.getLongitude());put("latitude",location.getLatitude());}});}};
        }
    }

    private static Map<String, Object> addCustomData(final Map<String, Object> data, final Map<String, Object> customData) {
        if (customData == null) {
            return data;
        } else {
            // The caller's customData is stored by reference as one nested "customdata" value, not
            // merged into the top level.
            return new HashMap<String, Object>(){{putAll(data); put("customdata", customData);}};
        }
    }
}
