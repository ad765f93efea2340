/*
 * Six focus-control inputs that SimpleFocusControlCallback dispatches to every registered
 * listener.
 */
package de.norrebex.joinr.myspin.callbacks.focus_control;

public interface SimpleFocusControlListener {

    void onActionOkClick();

    void onActionBackClick();

    void onNextClick();

    void onPreviousClick();

    void onUpClick();

    void onDownClick();

}
