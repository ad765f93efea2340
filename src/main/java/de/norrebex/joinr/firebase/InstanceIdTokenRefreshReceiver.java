/*
 * When Firebase issues a new instance ID token, fetches the current token and sends it with the
 * device data through DevicesAPI. fetchToken returns null instead of throwing, and a null token is
 * passed on as it is.
 */
package de.norrebex.joinr.firebase;

import android.support.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import de.norrebex.joinr.api.DevicesAPI;
import de.norrebex.joinr.utils.Logr;

public class InstanceIdTokenRefreshReceiver extends FirebaseInstanceIdService {

    private static final String TAG = "FCM_TOKEN_REFRESH";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String token = fetchToken();
        Logr.e(TAG, "token: " + token);
        DevicesAPI.postDeviceData(getApplicationContext(), token);
    }

    @Nullable
    public static String fetchToken() {
        try {
            return FirebaseInstanceId.getInstance().getToken();
        } catch (Exception ignore) {
            return null;
        }
    }

}
