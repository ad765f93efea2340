/*
 * Tile that toggles between checked and unchecked on each click and draws both states from the
 * last model it received. applyState stores the model and takes the initial checked value from
 * SimpleTilesFactory only on first use, unless setChecked came earlier. applyCheckedState then
 * rebinds the whole tile with a binder built from the inverted flag and swaps the title
 * background. Clicks go through interceptOnClick, which flips the state and reports it to the
 * callback before the caller's listener runs.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.SimpleTilesFactory;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.base.CheckedStateSupport;

public class CheckableTileView extends CallbackTileView<Boolean>
    implements CheckedStateSupport {

  private boolean mChecked = false;
  /**
   * Set by setChecked or by the first applyState; once true, later models no longer reset
   * mChecked.
   */
  private boolean mStateInitialized = false;

  private TileModel mCurrentState = null;

  public CheckableTileView(Context context) {
    super(context);
  }

  public CheckableTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckableTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean isChecked() {
    return mChecked;
  }

  @Override
  public void setChecked(boolean checked) {
    mStateInitialized = true;
    mChecked = checked;

    applyCheckedState();
  }

  @Override
  public void setOnClickListener(@Nullable final View.OnClickListener l) {
    // Wrapping the listener makes the toggle happen on every click, even when l is null.
    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(!interceptOnClick()) {
          if(l != null)
            l.onClick(v);
        }
      }
    });
  }

  protected boolean interceptOnClick() {
    // A disabled tile neither flips nor notifies, but the supplied listener still runs.
    if(isEnabled()) {
      mChecked = !mChecked;
      applyCheckedState();

      if(mCallback != null) {
        mCallback.onAction(mChecked);
      }
    }

    // Always false, so a supplied listener is always called after the toggle.
    return false;
  }

  @Override
  protected void applyState(TileModel tile) {
    if(!mStateInitialized) {
      mStateInitialized = true;
      mChecked = SimpleTilesFactory.isTileCheckedInitial(tile);
    }

    mCurrentState = tile;

    applyCheckedState();
  }

  protected void applyCheckedState() {
    // Before the first applyState there is no model, so setChecked only records the flag.
    if(mCurrentState != null) {
      TileDataBinder binder = new TileDataBinder(mCurrentState, !mChecked);

      bindState(mCurrentState, binder);

      mTitle.setBackgroundResource(mChecked ? R.drawable.ic_background_title_text :
          R.drawable.ic_background_title_text_off);
    }
  }
}
