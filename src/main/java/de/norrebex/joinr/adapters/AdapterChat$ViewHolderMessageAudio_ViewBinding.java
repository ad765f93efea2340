/*
 * Wires an audio message holder to its layout. The constructor looks up the progress bar, avatar,
 * optional name label, play/pause image and time label, then attaches a debounced click listener
 * that forwards taps to the holder's onClickedPausePlay. unbind reverses this by nulling the
 * holder's fields and detaching the listener through the view kept in playPauseImageView, and it
 * throws if called a second time.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class AdapterChat$ViewHolderMessageAudio_ViewBinding implements Unbinder {
  private AdapterChat.ViewHolderMessageAudio target;

  /**
   * Kept so unbind can still reach the clicked view and remove its listener after the target
   * reference has been cleared.
   */
  private View playPauseImageView;

  @UiThread
  public AdapterChat$ViewHolderMessageAudio_ViewBinding(final AdapterChat.ViewHolderMessageAudio target,
      View source) {
    this.target = target;

    View view;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.userImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'userImage'", ImageView.class);
    // Optional lookup: a layout without user_name_text leaves this field null instead of failing,
    // which is why the holder checks it before use.
    target.userNameText = Utils.findOptionalViewAsType(source, R.id.user_name_text, "field 'userNameText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.play_pause_image, "field 'playPauseImage' and method 'onClickedPausePlay'");
    target.playPauseImage = Utils.castView(view, R.id.play_pause_image, "field 'playPauseImage'", ImageView.class);
    playPauseImageView = view;
    // The debouncing listener collapses rapid repeated taps into one call, so one tap does not
    // both start and stop playback.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickedPausePlay();
      }
    });
    target.timeText = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'timeText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdapterChat.ViewHolderMessageAudio target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.userImage = null;
    target.userNameText = null;
    target.playPauseImage = null;
    target.timeText = null;

    // Detaching the listener keeps a later tap from calling into a holder whose views are already
    // null.
    playPauseImageView.setOnClickListener(null);
    playPauseImageView = null;
  }
}
