/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base): this build has no
 * Play services client; the map, location and connection stand-ins in stubs/sdk do the work on
 * their own, so the services are always available and no error dialog is needed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-ins need nothing installed, so this answers SUCCESS.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * As in the real client: no dialog for SUCCESS. No other code is ever answered here.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
