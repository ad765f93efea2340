/*
 * Contract for views that receive an enabled flag through setSmartEnabled.
 */
package de.norrebex.joinr.tiles.views.base;

public interface EnabledSupport {

    void setSmartEnabled(boolean enabled);
}
