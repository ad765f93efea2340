/*
 * Stand-in for Twitter Kit's TwitterSession (Fabric-era Twitter Kit 2.x, not served): a signed-in
 * user's token.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken mAuthToken;

    public TwitterSession(TwitterAuthToken authToken) {
        mAuthToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return mAuthToken;
    }
}
