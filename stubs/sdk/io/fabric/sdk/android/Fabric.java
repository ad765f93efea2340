/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served): starts the kits it is given, in order,
 * with the application context, and keeps them. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = Collections.unmodifiableList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        List<Kit> started = new ArrayList<>(Arrays.asList(kits));
        for (Kit kit : started) {
            kit.start(application);
        }
        sInstance = new Fabric(started);
        return sInstance;
    }

    public List<Kit> getKits() {
        return mKits;
    }
}
