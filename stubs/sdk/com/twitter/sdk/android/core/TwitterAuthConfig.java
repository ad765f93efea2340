/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (Fabric-era Twitter Kit 2.x, not served): checks the
 * app's consumer key and secret are given; this build has no Twitter sign-in that would use them.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
    }
}
