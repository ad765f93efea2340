/*
 * A fragment with no behaviour of its own: both the constructor and onCreateView only delegate to
 * the support Fragment defaults.
 */
package de.norrebex.joinr.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GroupFragment extends Fragment {
    /**
     * The framework needs this public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public GroupFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
