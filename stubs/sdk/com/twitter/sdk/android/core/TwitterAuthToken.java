/*
 * Stand-in for Twitter Kit's TwitterAuthToken (Fabric-era Twitter Kit 2.x, not served): an OAuth 1
 * token and secret. OAuth 1 tokens do not expire.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public boolean isExpired() {
        return false;
    }
}
