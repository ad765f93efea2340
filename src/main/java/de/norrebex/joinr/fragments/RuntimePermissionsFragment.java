/*
 * Helpers for checking and requesting Android runtime permissions from a fragment, each working on
 * an array of permission names. A subclass checks current grants with hasPermissionsGranted and
 * asks for missing ones with requestVideoPermissions. It then passes the results from the
 * permission callback to checkPermissionsGranted.
 */
package de.norrebex.joinr.fragments;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

public class RuntimePermissionsFragment extends ForegroundFragment {


    protected final boolean hasPermissionsGranted(String[] permissions) {
        FragmentActivity activity = getActivity();
        // With no attached activity nothing is checked and true is returned, as it is for an empty
        // array.
        if (activity != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    protected final boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    protected void requestVideoPermissions(final String[] permissions, final int requestCode) {
        // Both branches send the same request, so whether a rationale is due does not change what
        // happens.
        if (shouldShowRequestPermissionRationale(permissions)) {
            requestPermissions(permissions, requestCode);
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * An empty results array, which Android delivers when the request is interrupted, counts as
     * granted here.
     */
    protected final boolean checkPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
