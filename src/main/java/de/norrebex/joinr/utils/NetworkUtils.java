package de.norrebex.joinr.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Network information for the device data sent to the server.
 */
public class NetworkUtils {

    /**
     * The name of the registered mobile network operator; empty when there is none (no SIM, Wi-Fi
     * only device).
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getNetworkOperatorName() == null) {
            return "";
        }
        return manager.getNetworkOperatorName();
    }
}
