/*
 * Receives the adapter position of a row that was swiped away.
 */
package de.norrebex.joinr.adapters.swipe;

public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);
}
