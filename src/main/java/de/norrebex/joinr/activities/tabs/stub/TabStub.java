package de.norrebex.joinr.activities.tabs.stub;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;

import de.norrebex.joinr.R;
import de.norrebex.joinr.fragments.ForegroundFragment;

/**
 * Shows a progress layout and inflates its ViewStub only once the tab becomes visible to the user.
 */
public abstract class TabStub<T> extends ForegroundFragment {

  protected abstract int getFragmentId();

  protected abstract int getLayoutId();

  private View root;

  private ProgressBar progressBar;
  private ViewStub viewStub;

  /**
   * Keeps the stub from being inflated twice; ViewStub.inflate() throws once the stub has left its
   * parent.
   */
  private boolean mInflated = false;

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Inflate our container layout for our stub
    root = inflater.inflate(getLayoutId(), container, false);
    mInflated = false;

    // If either view is absent, its field stays null and inflateFragment() skips it.
    try {

      progressBar = root.findViewById(R.id.progress);
      viewStub = root.findViewById(R.id.stub);

    } catch (Exception ignored) {
      //NOP
    }

    return root;
  }

  public void inflateFragment() {
    try {

      // Check if the ViewStub has been inflated yet
      if (!mInflated && viewStub != null) {

        // Inflate the ViewStub
        viewStub.inflate();

        // Check if our progress bar exists
        if (progressBar != null) {

          // Remove the progress bar
          progressBar.animate()
              .setDuration(250L)
              .alpha(0f)
              .withEndAction(() -> progressBar.setVisibility(View.GONE))
              .start();
        }

        // Mark ourselves as inflated
        mInflated = true;

        // Notify our callback
        onFragmentInflated();
      }
    } catch (Exception e) {
      Log.e("TabStub", "Failed to inflate tab", e);
    }
  }

  /**
   * Callback for when our Fragment is inflated
   */
  protected void onFragmentInflated() {
    //NOP
  }

  /**
   * {@inheritDoc}
   */
  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Check if we are visible
    if (isVisibleToUser) {
      // This may run before onCreateView(); viewStub is then null and nothing happens, so
      // onViewCreated() repeats the check.
      inflateFragment();
    }

    // The tab inside, once inflated, hears the hint too.
    if (getTab() != null) {
      ((Fragment) getTab()).setUserVisibleHint(isVisibleToUser);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (getUserVisibleHint()) {
      inflateFragment();
    }
  }

  @Nullable public T getTab() {
    try {
      // Unchecked cast; returns null when no child fragment has that id, or on any exception.
      return (T) getChildFragmentManager().findFragmentById(getFragmentId());
    } catch (Exception e) {
      return null;
    }
  }
}
