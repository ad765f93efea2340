/*
 * Assigns the fragment's five view fields from the given root by ID, failing if a view is missing
 * or has the wrong type. unbind clears them again and throws if called twice. Unlike the tile's
 * binding, it sets no click listener, because the fragment wires its own in init.
 */
package de.norrebex.joinr.dashradio.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class DashradioButtonFragment_ViewBinding implements Unbinder {
    private DashradioButtonFragment target;

    @UiThread
    public DashradioButtonFragment_ViewBinding(DashradioButtonFragment target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.dashradio_button_title, "field 'title'", TextView.class);
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.dashradio_button_subtitle, "field 'subtitle'", TextView.class);
        // Declared as a plain View, so only presence is checked, not type.
        target.playpauseButton = Utils.findRequiredView(source, R.id.dashradio_button_playpause_layout, "field 'playpauseButton'");
        target.playpauseImg = Utils.findRequiredViewAsType(source, R.id.dashradio_button_playpause_img, "field 'playpauseImg'", ImageView.class);
        target.playpauseProgress = Utils.findRequiredViewAsType(source, R.id.dashradio_button_playpause_progress, "field 'playpauseProgress'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DashradioButtonFragment target = this.target;
        // target is nulled on the first call, so any later call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields lets the old views be collected while the fragment itself lives on.
        target.title = null;
        target.subtitle = null;
        target.playpauseButton = null;
        target.playpauseImg = null;
        target.playpauseProgress = null;
    }
}
