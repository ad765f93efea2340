/*
 * Connects GroupTileOverviewActivity's toolbar, edit button, group image and three text fields to
 * views found under a root view, and routes edit-button clicks to onEditClick. The parent binding
 * runs first in the constructor and its unbind runs last, after this class has cleared its own
 * fields and listener, so the parent and child bindings are set up and torn down as a nested pair.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.parents.GroupOverviewStartTrackingActivity_ViewBinding;

public class GroupTileOverviewActivity_ViewBinding extends GroupOverviewStartTrackingActivity_ViewBinding {
    private GroupTileOverviewActivity target;

    private View view7f0f0108;

    @UiThread
    public GroupTileOverviewActivity_ViewBinding(GroupTileOverviewActivity target) {
        // Uses the window's decor view as the root, so every id is looked up across the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GroupTileOverviewActivity_ViewBinding(final GroupTileOverviewActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = Utils.castView(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        view = Utils.findRequiredView(source, R.id.group_ov_edit, "field 'actionbarEditButton' and method 'onEditClick'");
        target.actionbarEditButton = view;
        // Kept in its own field so unbind can detach the click listener later.
        view7f0f0108 = view;
        // The debouncing listener drops further clicks until the main thread has handled the
        // current one, so a quick double tap calls onEditClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEditClick();
            }
        });
        target.groupImage = Utils.findRequiredViewAsType(source, R.id.group_image, "field 'groupImage'", ImageView.class);
        target.groupName = Utils.findRequiredViewAsType(source, R.id.group_name, "field 'groupName'", TextView.class);
        target.groupLeadr = Utils.findRequiredViewAsType(source, R.id.group_leadr, "field 'groupLeadr'", TextView.class);
        target.groupDescription = Utils.findRequiredViewAsType(source, R.id.group_description, "field 'groupDescription'", TextView.class);
    }

    @Override
    public void unbind() {
        GroupTileOverviewActivity target = this.target;
        // A second unbind call fails here, before any field that was already nulled is touched
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.actionbarEditButton = null;
        target.groupImage = null;
        target.groupName = null;
        target.groupLeadr = null;
        target.groupDescription = null;

        view7f0f0108.setOnClickListener(null);
        view7f0f0108 = null;

        super.unbind();
    }
}
