/*
 * Stand-in for Twitter Kit's Result (Fabric-era Twitter Kit 2.x, not served): the data a
 * successful request gives.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
