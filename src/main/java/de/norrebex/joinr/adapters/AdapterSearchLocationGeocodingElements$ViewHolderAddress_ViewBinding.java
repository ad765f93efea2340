/*
 * Connects the title, location, marker and both dash-line views of an
 * AdapterSearchLocationGeocodingElements.ViewHolderAddress row by id, and releases them again. The
 * constructor assigns each found view to its holder field, and unbind sets all five fields back to
 * null. Only one unbind per binding is allowed.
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
 * @see AdapterSearchLocationGeocodingElements
 */
public class AdapterSearchLocationGeocodingElements$ViewHolderAddress_ViewBinding implements Unbinder {
    /**
     * The bound holder. unbind sets it to null, and that is how a later call detects that the
     * binding is already cleared.
     */
    private AdapterSearchLocationGeocodingElements.ViewHolderAddress target;

    @UiThread
    public AdapterSearchLocationGeocodingElements$ViewHolderAddress_ViewBinding(AdapterSearchLocationGeocodingElements.ViewHolderAddress target, View source) {
        this.target = target;

        // Each lookup stops with an error naming the quoted field when the id is absent or the
        // view's type does not match.
        target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
        target.mLocationText = Utils.findRequiredViewAsType(source, R.id.location_text, "field 'mLocationText'", TextView.class);
        target.mMarkerIcon = Utils.findRequiredViewAsType(source, R.id.marker_icon, "field 'mMarkerIcon'", ImageView.class);
        target.mDashLineTop = Utils.findRequiredViewAsType(source, R.id.ic_dash_line_top, "field 'mDashLineTop'", DividerView.class);
        target.mDashLineBottom = Utils.findRequiredViewAsType(source, R.id.ic_dash_line_bottom, "field 'mDashLineBottom'", DividerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AdapterSearchLocationGeocodingElements.ViewHolderAddress target = this.target;
        // Calling unbind again throws, because this field is already null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mTitleText = null;
        target.mLocationText = null;
        target.mMarkerIcon = null;
        target.mDashLineTop = null;
        target.mDashLineBottom = null;
    }
}
