/*
 * Stand-in for Twitter Kit's SessionManager (Fabric-era Twitter Kit 2.x, not served): holds the
 * active session, which is null while nobody is signed in with Twitter. This build has no Twitter
 * sign-in, so nothing sets one.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T mActiveSession;

    public T getActiveSession() {
        return mActiveSession;
    }
}
