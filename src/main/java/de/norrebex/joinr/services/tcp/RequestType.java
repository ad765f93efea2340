/*
 * Lists the kinds of request sent over the connection. toString returns each constant's own name.
 */
package de.norrebex.joinr.services.tcp;

public enum RequestType {
	AUTH, GROUP_SUBSCRIBE, GROUP_UNSUBSCRIBE, LOCATION_UPDATE, SEND_CHAT_MESSAGE, GET_CHAT_MESSAGES, GROUP_USER_ONLINE_STATES_SUBSCRIBE, GROUP_USER_ONLINE_STATES_UNSUBSCRIBE;

	@Override
	public String toString() {
		switch (this) {
			case AUTH:
				return "AUTH";
			case GROUP_SUBSCRIBE:
				return "GROUP_SUBSCRIBE";
			case GROUP_UNSUBSCRIBE:
				return "GROUP_UNSUBSCRIBE";
			case LOCATION_UPDATE:
				return "LOCATION_UPDATE";
			case GROUP_USER_ONLINE_STATES_SUBSCRIBE:
				return "GROUP_USER_ONLINE_STATES_SUBSCRIBE";
			case GROUP_USER_ONLINE_STATES_UNSUBSCRIBE:
				return "GROUP_USER_ONLINE_STATES_UNSUBSCRIBE";
			case SEND_CHAT_MESSAGE:
				return "SEND_CHAT_MESSAGE";
			case GET_CHAT_MESSAGES:
				return "GET_CHAT_MESSAGES";
		}
		// This line runs only for a constant without a case above, and it yields the enum's name,
		// the same text the cases produce.
		return super.toString();
	}
}
