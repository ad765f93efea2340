/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, not served): the common type of the kits that
 * Fabric.with starts (here Crashlytics and Twitter). Fabric calls onStart once per kit.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    protected void onStart() {
    }
}
