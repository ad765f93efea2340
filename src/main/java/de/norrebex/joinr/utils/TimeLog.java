/*
 * Measures wall-clock milliseconds between logStart and logFinished for the same tag, using one
 * static map shared by the whole process.
 */
package de.norrebex.joinr.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple time log to measure consumed time for specific methods, functions etc.
 */

public class TimeLog {

    private static Map<String, Long> sTimeLogs = new HashMap<>();

    public static void logStart(@NonNull String tag) {
        if (!TextUtils.isEmpty(tag)) {
            sTimeLogs.put(tag, System.currentTimeMillis());
        }
    }

    public static void logFinished(@NonNull String tag) {
        if (!TextUtils.isEmpty(tag)) {
            // With no stored start the call does nothing. A repeated logStart overwrites the
            // earlier time, and the removal below means a second finish logs nothing.
            Long startTime = sTimeLogs.get(tag);
            if (startTime != null) {
                Logr.e(tag, "time consumed: " + (System.currentTimeMillis() - startTime));
                sTimeLogs.remove(tag);
            }
        }
    }
}
