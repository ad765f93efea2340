/*
 * Connects the five views of an address row to the fields of an
 * AdapterSearchLocation.ViewHolderAddress, and clears them again. The constructor finds each view
 * in the inflated row by its id and assigns it to the matching holder field. unbind sets the same
 * fields to null and can succeed only once for each binding.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.DividerView;

/**
 * @see AdapterSearchLocation
 */
public class AdapterSearchLocation$ViewHolderAddress_ViewBinding implements Unbinder {
    /**
     * The holder whose fields are filled. unbind sets it to null, and that null marks the binding
     * as cleared.
     */
    private AdapterSearchLocation.ViewHolderAddress target;

    @UiThread
    public AdapterSearchLocation$ViewHolderAddress_ViewBinding(AdapterSearchLocation.ViewHolderAddress target,
            View source) {
        this.target = target;

        // Each lookup fails with an error that names the quoted field if the row lacks the id or
        // the view there has a different type.
        target.mTitleText = Utils
                .findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
        target.mLocationText = Utils
                .findRequiredViewAsType(source, R.id.location_text, "field 'mLocationText'", TextView.class);
        target.mMarkerImage = Utils
                .findRequiredViewAsType(source, R.id.marker_icon, "field 'mMarkerImage'", ImageView.class);
        target.mDashLineTop = Utils
                .findRequiredViewAsType(source, R.id.ic_dash_line_top, "field 'mDashLineTop'",
                        DividerView.class);
        target.mDashLineBottom = Utils
                .findRequiredViewAsType(source, R.id.ic_dash_line_bottom, "field 'mDashLineBottom'",
                        DividerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AdapterSearchLocation.ViewHolderAddress target = this.target;
        // On a second call the target is already null, so unbind throws rather than clearing the
        // fields again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mTitleText = null;
        target.mLocationText = null;
        target.mMarkerImage = null;
        target.mDashLineTop = null;
        target.mDashLineBottom = null;
    }
}
