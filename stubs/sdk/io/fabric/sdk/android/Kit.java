/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, not served): the common type of the kits that
 * Fabric.with starts (here Crashlytics and Twitter). Fabric hands each kit the context and calls
 * onStart once.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context mContext;

    void start(Context context) {
        mContext = context;
        onStart();
    }

    public Context getContext() {
        return mContext;
    }

    protected void onStart() {
    }
}
