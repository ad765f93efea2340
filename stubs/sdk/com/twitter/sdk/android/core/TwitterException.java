/*
 * Stand-in for Twitter Kit's TwitterException (Fabric-era Twitter Kit 2.x, not served).
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
