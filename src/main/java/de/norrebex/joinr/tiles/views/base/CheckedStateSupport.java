/*
 * Contract for views that report and accept a boolean checked state.
 */
package de.norrebex.joinr.tiles.views.base;

public interface CheckedStateSupport {

    boolean isChecked();

    void setChecked(boolean isChecked);
}
