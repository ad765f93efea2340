/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served): starts the kits it is given, in order.
 * Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart();
        }
        return new Fabric();
    }
}
