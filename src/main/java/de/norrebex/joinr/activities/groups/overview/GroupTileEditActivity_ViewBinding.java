/*
 * Wires GroupTileEditActivity's views after the base bindings. The constructor finds the toolbar
 * and the done button, stores them in the activity's fields, and routes done-button clicks through
 * a debouncing listener to onDoneClick. unbind reverses this and throws if called twice.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.tile_implementation.base.TilesActivity_ViewBinding;

public class GroupTileEditActivity_ViewBinding extends TilesActivity_ViewBinding {
    private GroupTileEditActivity target;

    private View doneBtnView;

    @UiThread
    public GroupTileEditActivity_ViewBinding(GroupTileEditActivity target) {
        // Uses the window's decor view as the root for the view lookups.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GroupTileEditActivity_ViewBinding(final GroupTileEditActivity target, View source) {
        super(target, source);

        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        View view;
        view = Utils.findRequiredView(source, R.id.group_edit_action_done, "field 'doneBtn' and method 'onDoneClick'");
        target.doneBtn = view;
        doneBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDoneClick();
            }
        });
    }

    @Override
    public void unbind() {
        GroupTileEditActivity target = this.target;
        // target is nulled on the first unbind, so a second unbind fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.doneBtn = null;

        doneBtnView.setOnClickListener(null);
        doneBtnView = null;

        super.unbind();
    }
}
