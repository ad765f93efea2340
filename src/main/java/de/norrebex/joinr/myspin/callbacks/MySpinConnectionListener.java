/*
 * Callbacks for a mySpin connection being established and being lost.
 */
package de.norrebex.joinr.myspin.callbacks;

public interface MySpinConnectionListener {

    void onMySpinConnected();

    void onMySpinDisconnected();

}
