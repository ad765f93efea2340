/*
 * Assigns the tile's fields from the views with matching IDs under a root view. The lookup fails
 * if any view is missing or has the wrong type. It also routes taps on the tile image to
 * onTileClick. unbind clears the fields and the click listener, and may run only once per binding.
 */
package de.norrebex.joinr.dashradio.views;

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

public class DashRadioButtonView_ViewBinding implements Unbinder {
    private DashRadioButtonView target;

    /**
     * Kept so unbind can remove the listener it set.
     */
    private View view2131296385;

    @UiThread
    public DashRadioButtonView_ViewBinding(DashRadioButtonView target) {
        // Uses the tile itself as the root to search.
        this(target, target);
    }

    @UiThread
    public DashRadioButtonView_ViewBinding(final DashRadioButtonView target, View source) {
        this.target = target;

        View view;
        target.title = Utils.findRequiredViewAsType(source, R.id.dashradio_button_title, "field 'title'", TextView.class);
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.dashradio_button_subtitle, "field 'subtitle'", TextView.class);
        target.playpauseImg = Utils.findRequiredViewAsType(source, R.id.dashradio_button_playpause_img, "field 'playpauseImg'", ImageView.class);
        target.playpauseProgress = Utils.findRequiredViewAsType(source, R.id.dashradio_button_playpause_progress, "field 'playpauseProgress'", ProgressBar.class);
        view = Utils.findRequiredView(source, R.id.bg_radio_tile_image, "method 'onTileClick'");
        view2131296385 = view;
        // ButterKnife's debouncing listener ignores taps that follow too closely on an accepted
        // one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTileClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        DashRadioButtonView target = this.target;
        // A second call throws, because the first cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.subtitle = null;
        target.playpauseImg = null;
        target.playpauseProgress = null;

        // Removing the listener drops the reference from the clicked view back to this tile.
        view2131296385.setOnClickListener(null);
        view2131296385 = null;
    }
}
