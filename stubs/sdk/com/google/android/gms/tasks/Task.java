/*
 * Stand-in for Google Play services' Task (play-services-tasks): the Play services client is not
 * used in this build. The fused-location stand-in works over LocationManager and knows its answer
 * at once, so every Task here is complete when it is returned. As with the real Task, success
 * listeners run on the main thread, posted after the call that adds them.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult mResult;

    Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }
}
