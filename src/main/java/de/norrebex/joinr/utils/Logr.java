/*
 * Thin wrappers over android.util.Log. Each level writes only when shouldShowLogs() allows it and
 * the message is non-empty, and a null or empty tag is replaced by "JOINR".
 */
package de.norrebex.joinr.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

public class Logr {

    private static final String FALLBACK_TAG = "JOINR";

    @NonNull
    private static String getTag(@Nullable String tag) {
        return !TextUtils.isEmpty(tag) ? tag : FALLBACK_TAG;
    }

    /**
     * Skips null and empty messages, so callers can pass possibly-null values such as exception
     * messages.
     */
    private static boolean checkShowLog(@Nullable String message) {
        return shouldShowLogs() && !TextUtils.isEmpty(message);
    }

    public static void e(String tag, String message) {
        if (checkShowLog(message)) {
            Log.e(getTag(tag), message);
        }
    }

    public static void d(String tag, String message) {
        if (checkShowLog(message)) {
            Log.d(getTag(tag), message);
        }
    }

    public static void i(String tag, String message) {
        if (checkShowLog(message)) {
            Log.i(getTag(tag), message);
        }
    }

    public static void v(String tag, String message) {
        if (checkShowLog(message)) {
            Log.v(getTag(tag), message);
        }
    }

    public static void w(String tag, String message) {
        if (checkShowLog(message)) {
            Log.w(getTag(tag), message);
        }
    }

    /**
     * Returns false, so every public method writes nothing as written; changing this one value
     * turns on all output.
     */
    private static boolean shouldShowLogs() {
        return false;
    }

}
