/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served): starts the kits it is given, in order,
 * with the application context. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : kits) {
            kit.start(application);
        }
        return new Fabric();
    }
}
