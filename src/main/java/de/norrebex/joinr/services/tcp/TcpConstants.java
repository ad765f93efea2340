/*
 * Collects the strings of the line protocol: request and response templates with placeholder
 * tokens, channel names, and field keys and values found in pushed JSON messages. JSON key lookups
 * are case-sensitive, so each value must keep its exact spelling and case.
 */
package de.norrebex.joinr.services.tcp;

public class TcpConstants {

	/**
	 * A status, " / ", then data, ending in CRLF. TcpResponse.parseTcpResponse reads this shape
	 * and expects a three-character status, so the separator starts at index 3.
	 */
	public static final String TCP_PROTOCOL_RESPONSE = "**{Status}** / **{Data}**\r\n";
	/**
	 * This has the same value as the constant above.
	 */
	public static final String TCP_PROTOCOL_RESPONSE_ = "**{Status}** / **{Data}**\r\n";
	/**
	 * This request template has no line ending; the one below appends CRLF.
	 */
	public static final String TCP_PROTOCOL_REQUEST = "**{Route}** / **{Data}**";
	public static final String TCP_PROTOCOL_REQUEST_ = "**{Route}** / **{Data}**\r\n";
	/**
	 * These tokens appear verbatim inside the templates above and must match them character for
	 * character.
	 */
	public static final String TCP_PROTOCOL_PARAM_STATUS = "**{Status}**";
	public static final String TCP_PROTOCOL_PARAM_ROUTE = "**{Route}**";
	public static final String TCP_PROTOCOL_PARAM_DATA = "**{Data}**";

	//response params
	public static final String TCP_RESPONSE_CHANNEL = "channel";
	public static final String TCP_RESPONSE_MESSAGE = "message";

	//responses
	public static final String TCP_RESPONSE_CHANNEL_LOCATIONS = "locations";
	public static final String TCP_RESPONSE_CHANNEL_MESSAGES = "messages";
	public static final String TCP_RESPONSE_CHANNEL_CONNECTIONS = "connections";
	public static final String TCP_RESPONSE_CHANNEL_THROWOUTS = "throwouts";
	public static final String TCP_RESPONSE_CHANNEL_UPDATE_REQUESTS = "updateRequests";

	//group subscription
	public static final String TCP_RESPONSE_ONLINE_STATES = "online_states";
	/**
	 * This equals TCP_RESPONSE_ONLINE_STATES, so either constant matches the same incoming string.
	 */
	public static final String TCP_RESPONSE_CHANNEL_ONLINE_STATES = "online_states";
	public static final String TCP_RESPONSE_ONLINE_STATES_MESSAGE_USER = "user";
	public static final String TCP_RESPONSE_ONLINE_STATES_MESSAGE_ONLINE = "online";
	public static final String TCP_RESPONSE_ONLINE_STATES_BULK_MESSAGE_USERS = "users";
	public static final String TCP_RESPONSE_CHANNEL_ONLINE_STATES_BULK = "online_states_bulk";

	//explicit: throwout responses
	public static final String TCP_RESPONSE_THROWOUTS_NEW_DEVICE = "new_device";
	public static final String TCP_RESPONSE_THROWOUTS_GROUP_ID = "group_id";

	//chat
	public static final String TCP_RESPONSE_CHAT_MESSAGES = "chat_messages";
	/**
	 * This shares its value with TCP_RESPONSE_CHAT_MESSAGES.
	 */
	public static final String TCP_RESPONSE_CHANNEL_CHAT_MESSAGE = "chat_messages";
	public static final String TCP_RESPONSE_CHAT_CONTENT = "content";

	//common/user_status_update

	public static final String TCP_RESOURCE_UPDATE = "resource";
	/**
	 * This key is also "type", the same as TCP_COMMON_STATUS_UPDATE_TYPE, so both read the same
	 * field name.
	 */
	public static final String TCP_RESOURCE_UPDATE_TYPE = "type";
	/**
	 * "message" also appears as TCP_RESPONSE_MESSAGE and TCP_COMMON_STATUS_UPDATE_TYPE_MESSAGE, so
	 * equality tests alone can't tell these uses apart.
	 */
	public static final String TCP_RESOURCE_UPDATE_TYPE_MESSAGE = "message";
	public static final String TCP_RESOURCE_UPDATE_TYPE_INVITE = "invite";
	public static final String TCP_RESOURCE_UPDATE_TYPE_FEED = "feed";
	public static final String TCP_RESOURCE_UPDATE_TYPE_FAVORITE = "favorite";

	public static final String TCP_RESOURCE_UPDATE_TYPE_USER = "user";
	public static final String TCP_RESOURCE_UPDATE_TYPE_GROUP = "group";
	public static final String TCP_RESOURCE_UPDATE_TYPE_CONNECTION = "connection";
	public static final String TCP_RESOURCE_UPDATE_TYPE_UPLOAD_REQUEST = "uploadrequest";

	/**
	 * The key uses camelCase with "ID", unlike the snake_case keys elsewhere, and must be looked
	 * up exactly so.
	 */
	public static final String TCP_RESOURCE_UPDATE_OBJECT_ID = "objectID";
	public static final String TCP_RESOURCE_UPDATE_ACTION = "action";
	public static final String TCP_RESOURCE_UPDATE_ACTION_CREATE = "create";
	public static final String TCP_RESOURCE_UPDATE_ACTION_UPDATE = "update";
	public static final String TCP_RESOURCE_UPDATE_ACTION_DELETE = "delete";
	/**
	 * Values containing a slash are compared as whole strings and are not split into parts.
	 */
	public static final String TCP_RESOURCE_UPDATE_ACTION_MEMBER_ADDED = "member/added";
	public static final String TCP_RESOURCE_UPDATE_ACTION_MEMBER_LEFT = "member/left";
	public static final String TCP_RESOURCE_UPDATE_ACTION_MEMBER_KICKED = "member/kicked";

	public static final String TCP_COMMON_STATUS_UPDATE_TYPE = "type";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_CHAT = "chat";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_GROUP = "group";
	/**
	 * This type includes a slash and is matched as one whole value.
	 */
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_GROUP_LEADERBOARD = "group/leaderboard";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_LOCATION_UPDATE = "locationupdate";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_MESSAGE = "message";
	/**
	 * The spelling here must stay exactly as written for lookups to match.
	 */
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_LOYALITY_POINTS = "loyality_points";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_CONNECTED = "connected";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_INTERRUPTED = "interrupted";
	public static final String TCP_COMMON_STATUS_UPDATE_TYPE_DISCONNECTED = "disconnected";

	/**
	 * The casing "userID" must be kept for lookups to match.
	 */
	public static final String TCP_COMMON_STATUS_UPDATE_USER_ID = "userID";
	public static final String TCP_COMMON_STATUS_UPDATE_LOCATION = "location";
	public static final String TCP_COMMON_STATUS_UPDATE_DATE = "date";
}
