/*
 * Binds GroupTileCreateActivity's toolbar and create button to views from the layout using
 * ButterKnife helpers, and routes debounced clicks on the button to onCreateClick. unbind reverses
 * this, and the parent binding handles the inherited tile views.
 */
package de.norrebex.joinr.activities.groups.create;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.tile_implementation.base.TilesActivity_ViewBinding;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class GroupTileCreateActivity_ViewBinding extends TilesActivity_ViewBinding {
    private GroupTileCreateActivity target;

    private View createGroupBtnView;

    @UiThread
    public GroupTileCreateActivity_ViewBinding(GroupTileCreateActivity target) {
        // Uses the window's decor view as the root for finding views.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GroupTileCreateActivity_ViewBinding(final GroupTileCreateActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        // A required view lookup fails with a message naming the field and method if the id is
        // missing from the layout.
        view = Utils.findRequiredView(source, R.id.create_group2_create, "field 'createGroupBtn' and method 'onCreateClick'");
        createGroupBtnView = view;
        target.createGroupBtn = Utils.castView(view, R.id.create_group2_create, "field 'createGroupBtn'", LoadingAnimationButton.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCreateClick();
            }
        });
    }

    @Override
    public void unbind() {
        GroupTileCreateActivity target = this.target;
        // A second unbind throws, because the target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.createGroupBtn = null;

        // Removing the listener ensures a late click can no longer reach the activity.
        createGroupBtnView.setOnClickListener(null);
        createGroupBtnView = null;

        super.unbind();
    }
}
