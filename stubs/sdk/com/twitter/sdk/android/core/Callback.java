/*
 * Stand-in for Twitter Kit's Callback (Fabric-era Twitter Kit 2.x, not served): the answer of a
 * Twitter Kit request, a result or an exception.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
