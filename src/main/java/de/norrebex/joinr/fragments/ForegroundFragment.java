package de.norrebex.joinr.fragments;

import android.support.v4.app.Fragment;

import de.norrebex.joinr.utils.AndroidUtils;

/**
 * Base fragment with the first-start flag and the network check that EasyContextActivity gives
 * activities.
 */
public class ForegroundFragment extends Fragment {

    /**
     * Per fragment instance: true until the subclass reports its first start done.
     */
    private boolean mFirstStart = true;

    public boolean isFirstStart() {
        return mFirstStart;
    }

    public void setFirstStartSuccesful() {
        mFirstStart = false;
    }

    /**
     * True only for a connected active network. A fragment without an activity counts as not
     * connected.
     */
    public boolean isConnected() {
        return getActivity() != null && AndroidUtils.isNetworkAvailable(getActivity());
    }
}
