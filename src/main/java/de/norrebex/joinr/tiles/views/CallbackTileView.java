/*
 * Adds a typed callback slot to UniversalTileView, which subclasses fire with a value of type T;
 * CheckableTileView passes the toggled Boolean, for example. setCallback replaces any earlier
 * callback and accepts null, so users of mCallback must check it.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.norrebex.joinr.tiles.views.base.TileCallback;

public class CallbackTileView<T> extends UniversalTileView {

  protected TileCallback<T> mCallback;

  public CallbackTileView(Context context) {
    super(context);
  }

  public CallbackTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public CallbackTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setCallback(TileCallback<T> callback) {
    mCallback = callback;
  }
}
