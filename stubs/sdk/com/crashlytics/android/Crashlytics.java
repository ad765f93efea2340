/*
 * Stand-in for Crashlytics (com.crashlytics.android, not served): a Fabric kit whose breadcrumbs go
 * to logcat only (the app reads nothing back, and no crash report is sent anywhere).
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }
}
