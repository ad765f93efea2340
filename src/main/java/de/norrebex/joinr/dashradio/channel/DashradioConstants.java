/*
 * Builds the addresses of the two built-in channels by appending a station code to a base. The
 * "joinr.radio.stream" or "joinr.radio.status" system property replaces that base. Values are
 * fixed when the class loads, so the properties must be set before that.
 */
package de.norrebex.joinr.dashradio.channel;

public class DashradioConstants {

	public static final String JOINR_RADIO_STREAM_URL = System.getProperty("joinr.radio.stream", "http://ice55.securenetsystems.net/") + "DASH58";
	public static final String JOINR_RADIO_CURRENT_SONG_URL = System.getProperty("joinr.radio.status", "http://streamdb5web.securenetsystems.net/player_status_update/") + "DASH58.xml";

	public static final String DASH_LOUD_STREAM_URL = System.getProperty("joinr.radio.stream", "http://ice55.securenetsystems.net/") + "DASH15";
	public static final String DASH_LOUD_CURRENT_SONG_URL = System.getProperty("joinr.radio.status", "http://streamdb5web.securenetsystems.net/player_status_update/") + "DASH15.xml";

}
