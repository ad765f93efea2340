/*
 * String keys shared by the push parsing code: the notification node with its title and body, the
 * data and payload nodes, and chat-specific field names.
 */
package de.norrebex.joinr.firebase.models;

public class PushConstants {

    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_BODY = "body";
    public static final String NOTIFICATION_ICON = "icon";

    /**
     * DATA can wrap the whole message as a JSON string, and PAYLOAD holds object_ref and type.
     */
    public static final String DATA = "data";
    public static final String PAYLOAD = "payload";
    public static final String OBJECT_REFERENCE = "object_ref";
    public static final String TYPE = "type";
    public static final String MESSAGE_ID = "message_id";

    public static final String CHAT_TARGET = "chat";
    public static final String CHAT_NAME = "chat_name";
    public static final String CHAT_USERNAME = "username";
}
