/*
 * Stand-in for Google Play services' Tasks (play-services-tasks): makes the completed Tasks that
 * the fused-location stand-in returns. The Play services client is not used in this build.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
