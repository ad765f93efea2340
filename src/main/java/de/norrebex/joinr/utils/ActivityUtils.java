/*
 * Switches the user to another Activity with a horizontal slide animation and then finishes the
 * current one, so it leaves the back stack. The forward pair slides the new screen in from the
 * right, and the backward pair slides it in from the left. Each Class overload wraps the target in
 * an explicit Intent and calls the matching Intent overload.
 */
package de.norrebex.joinr.utils;

import android.app.Activity;
import android.content.Intent;

import de.norrebex.joinr.R;

public class ActivityUtils {

    public static void goToNextActivity(Activity activity, Class<?> next) {
        goToNextActivity(activity, new Intent(activity, next));
    }

    public static void goToNextActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // The transition must be set right after startActivity to replace the default animation
        // for this switch.
        activity.overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_left);
        activity.finish();
    }

    public static void goToPreviousActivity(Activity activity, Class<?> previous) {
        goToPreviousActivity(activity, new Intent(activity, previous));
    }

    public static void goToPreviousActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_right);
        activity.finish();
    }

}
