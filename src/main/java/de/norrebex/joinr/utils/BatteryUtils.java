/*
 * Reads the device battery state from the sticky battery-changed broadcast. Each public method
 * fetches a fresh status Intent through getBatteryStatus and reads one or two extras from it. When
 * no status Intent is returned, each method falls back to 0 or false.
 */
package de.norrebex.joinr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;

public class BatteryUtils
{
    private static Intent getBatteryStatus(@NonNull Context context)
    {
        // Registering a null receiver subscribes to nothing; it only returns the last sticky
        // ACTION_BATTERY_CHANGED Intent, or null if there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static int getBatteryLevel(@NonNull Context context)
    {
        Intent batteryStatus = getBatteryStatus(context);
        if(batteryStatus != null)
        {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Scales level to a percentage whatever scale the device reports, e.g. level 45 with
            // scale 50 gives 90; the clamp below keeps any result, such as a negative one, within
            // 0 to 100.
            int batteryLevel = Math.round((level / (float) scale) * 100);

            return Math.max(0, Math.min(100, batteryLevel));
        }
        return 0;
    }

    public static boolean isCharging(@NonNull Context context)
    {
        Intent batteryStatus = getBatteryStatus(context);
        if(batteryStatus != null)
        {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A FULL status counts as charging here as well.
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
        return false;
    }

    public static boolean isChargingViaAC(@NonNull Context context)
    {
        Intent batteryStatus = getBatteryStatus(context);
        if(batteryStatus != null)
        {
            // Only the AC source matches; a missing extra gives -1, which never equals it.
            return (batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC);
        }
        return false;
    }

    public static boolean isChargingViaUSB(@NonNull Context context)
    {
        Intent batteryStatus = getBatteryStatus(context);
        if(batteryStatus != null)
        {

            // Only USB matches, so AC or wireless power returns false here.
            return (batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB);
        }
        return false;
    }
}
