/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (Fabric-era Twitter Kit 2.x, not served): holds the
 * app's consumer key and secret.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String mConsumerKey;
    private final String mConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }
}
