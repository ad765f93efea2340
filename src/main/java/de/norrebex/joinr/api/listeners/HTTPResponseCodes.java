/*
 * Negative codes mark client-side failures (no connection, timeout, retries used up) that can
 * never collide with real HTTP statuses, which are positive; the rest alias HttpURLConnection
 * values.
 */
package de.norrebex.joinr.api.listeners;

public class HTTPResponseCodes {
    public static final int HTTP_NO_CONNECTION = -1;
    public static final int HTTP_TIMEOUT = -2;
    public static final int HTTP_RETRIES_USED_UP = -3;

    public static final int HTTP_BAD_REQUEST = java.net.HttpURLConnection.HTTP_BAD_REQUEST; //400
    public static final int HTTP_NOT_AUTHORIZED = java.net.HttpURLConnection.HTTP_UNAUTHORIZED; //401
    public static final int HTTP_FORBIDDEN = java.net.HttpURLConnection.HTTP_FORBIDDEN; //403
    public static final int HTTP_NOT_FOUND = java.net.HttpURLConnection.HTTP_NOT_FOUND; //404

}
