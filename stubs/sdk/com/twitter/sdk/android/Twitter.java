/*
 * Stand-in for Twitter Kit's Twitter kit class (Fabric-era Twitter Kit 2.x, where it sits in
 * com.twitter.sdk.android; not served). Fabric.with starts it; from then on getSessionManager()
 * answers, and before that it throws IllegalStateException as the real one does.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    private static Twitter sStarted;

    private final SessionManager<TwitterSession> mSessionManager = new SessionManager<>();

    public Twitter(TwitterAuthConfig authConfig) {
    }

    @Override
    protected void onStart() {
        synchronized (Twitter.class) {
            sStarted = this;
        }
    }

    public static synchronized SessionManager<TwitterSession> getSessionManager() {
        if (sStarted == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return sStarted.mSessionManager;
    }
}
