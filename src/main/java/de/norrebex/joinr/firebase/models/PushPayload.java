/*
 * Extracts the object reference, push type, title and body from an FCM data map or a Bundle of
 * extras. The payload may sit inside a JSON-string 'data' node or at the top level. Parsing errors
 * are swallowed, leaving fields at their defaults: null strings and type UNKNOWN.
 */
package de.norrebex.joinr.firebase.models;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.utils.Logr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushPayload {

    // document object reference
    private String objectRef = null;
    // notification title field
    private String title = null;
    // notification body field
    private String body = null;
    // notification type
    private PushType type = PushType.UNKNOWN;

    /**
     * A null map leaves every field at its default.
     */
    public PushPayload(Map<String, String> data) {
        try {
            // handle the case of calling PushPayload(null) explicitly
            if (data != null) {
                parseJson(new JSONObject(data));
            }
        } catch (Exception e) {
        }
    }

    public PushPayload(Bundle intent) {
        // Bundle values pass through parseIntentData first, so only string values carry over.
        this(PushPayload.parseIntentData(intent));
    }

    /**
     * Parsing runs in two independent steps. The first sets the object reference and type, the
     * second the title and body, and a failure in one does not stop the other.
     */
    protected void parseJson(JSONObject data) {
        try {
            Logr.d("PUSH", "data: " + data.toString());
            // check for notification payload info inside the 'data' node
            if (data.has(PushConstants.DATA)) {
                // The 'data' value is a JSON string, but its 'payload' must be a nested object. A
                // 'data' node without 'payload' leaves the type UNKNOWN.
                JSONObject childData = new JSONObject(data.getString(PushConstants.DATA));
                if (childData.has(PushConstants.PAYLOAD)) {
                    this.processPayload(childData.getJSONObject(PushConstants.PAYLOAD));
                }
            } else if (data.has(PushConstants.PAYLOAD)) {
                // alternatively, the 'payload' key may contain the payload
                this.processPayload(new JSONObject(data.getString(PushConstants.PAYLOAD)));
            } else {
                // A message with no payload at all is marked as a plain display notification.
                this.objectRef = null;
                this.type = PushType.NOTIFICATION_ONLY;
            }
        } catch (Exception e) {
        }

        try {
            // check for notification payload with title AND body fields...
            if (!data.has(PushConstants.NOTIFICATION) && data.has(PushConstants.DATA)) {
                // remove 'data' node if present
                JSONObject childData = new JSONObject(data.getString(PushConstants.DATA));
                if (childData.has(PushConstants.NOTIFICATION)) {
                    data = childData;
                }
            }
            JSONObject notificationPayload = new JSONObject(data.getString(PushConstants.NOTIFICATION));
            processNotificationPayload(notificationPayload);
        } catch (Exception e) {
        }
    }

    protected void processPayload(JSONObject payload) throws Exception {
        this.objectRef = API.getJSONStringSafe(payload, PushConstants.OBJECT_REFERENCE);
        this.type = PushType.parse(API.getJSONString(payload, PushConstants.TYPE));
    }

    protected void processNotificationPayload(JSONObject data) throws Exception {
        this.title = API.getJSONString(data, PushConstants.NOTIFICATION_TITLE);
        this.body = API.getJSONString(data, PushConstants.NOTIFICATION_BODY);
    }

    @Nullable
    public String getObjectRef() {
        return this.objectRef;
    }

    @NonNull
    public PushType getType() {
        return this.type;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    @Nullable
    public String getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        // Only the type is included in the output.
        String output = "type: " + this.type;

        return output;
    }

    /**
     * Parse a Bundle into a Map<String, String>.
     * @param data Bundle object
     * @return Map<String, String>
     */
    @NonNull
    static public Map<String, String> parseIntentData(Bundle data) {
        Map<String, String> output = new HashMap<>();
        try {
            if (data != null) {
                for (String key : data.keySet()) {
                    try {
                        // Bundle.getString returns null for non-string values, so such keys map to
                        // null. The inner try keeps one failing key from dropping the rest.
                        output.put(key, data.getString(key));
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}

        return output;
    }
}
