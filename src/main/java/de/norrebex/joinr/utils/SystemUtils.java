/*
 * Decides whether a package is in the foreground. It asks ActivityManager for the running app
 * processes, collects the packages of every process at foreground importance, and looks for the
 * requested name among them. The one-argument form checks the app's own package.
 */
package de.norrebex.joinr.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemUtils {


    /** Check whether the application is in the foreground or not
     * @param context Any context
     * @return true if in foreground, else false */
    public static boolean isAppInForeground(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        return isAppInForeground(context, packageName);
    }

    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String[] activePackages = getActivePackages(activityManager);
        // Linear scan that returns true on the first exact match; an empty set or no match gives
        // false.
        for (int i = 0; i < activePackages.length; i++) {
            try {
                if (activePackages[i].equals(packageName))
                    return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The HashSet removes packages shared by several foreground processes, and a process that
     * hosts several packages adds all of its pkgList entries.
     */
    private static String[] getActivePackages(ActivityManager activityManager) {
        Set<String> activePackages = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }
}
