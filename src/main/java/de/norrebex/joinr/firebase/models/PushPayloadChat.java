/*
 * Reads the chat-specific keys of a push payload on top of the fields PushPayload handles. Both
 * constructors pass their Bundle or string map to the superclass. processPayload overrides the
 * base hook that receives the parsed JSON. The getters return what it stored, or null before it
 * has run.
 */
package de.norrebex.joinr.firebase.models;

import android.os.Bundle;

import de.norrebex.joinr.api.API;

import java.util.Map;

import org.json.JSONObject;

public class PushPayloadChat extends PushPayload {

    private String messageId;
    private String chatName;
    private String chatTarget;
    private String username;


    public PushPayloadChat(Bundle bundle) {
        super(bundle);
    }

    public PushPayloadChat(Map<String, String> data) {
        super(data);
    }

    @Override
    protected void processPayload(JSONObject jPayload) throws Exception {
        // The base parsing runs first so that the shared fields are filled before the chat keys
        // are read.
        super.processPayload(jPayload);
        messageId = API.getJSONString(jPayload, "message_id");
        chatTarget = API.getJSONString(jPayload, "chat");
        username = API.getJSONString(jPayload, "username");
        chatName = API.getJSONString(jPayload, "chat_name");
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatTarget() {
        return chatTarget;
    }

    public String getUsername() {
        return username;
    }

    public String getChatName() {
        return chatName;
    }
}
