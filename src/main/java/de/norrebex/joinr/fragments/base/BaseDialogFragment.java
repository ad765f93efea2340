/*
 * Base for dialog fragments that show no title bar and use the app's dialog style. Each one
 * inflates the layout a subclass names through getViewId and binds its ButterKnife fields to that
 * view until the view is destroyed.
 */
package de.norrebex.joinr.fragments.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;

public abstract class BaseDialogFragment extends DialogFragment{

    private Unbinder mUnbinder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate because the dialog itself is built only later, when the
        // fragment creates its dialog and view.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // create view bindings
        View view = inflater.inflate(getViewId(), container, false);
        if (view != null)
            mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    public abstract int getViewId();

    @Override
    public void onDestroyView() {
        // unbind all views
        mUnbinder.unbind();
        super.onDestroyView();
    }

}
