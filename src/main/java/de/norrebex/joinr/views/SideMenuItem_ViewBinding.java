/*
 * Butter Knife binding for SideMenuItem: the constructor finds five required views by id under
 * source, casts each to its field's type and stores it in the item; unbind() nulls those fields,
 * so the item holds no views after it.
 */
package de.norrebex.joinr.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class SideMenuItem_ViewBinding implements Unbinder {
    private SideMenuItem target;

    @UiThread
    public SideMenuItem_ViewBinding(SideMenuItem target) {
        // Without a separate source, the item itself is searched for the ids.
        this(target, target);
    }

    @UiThread
    public SideMenuItem_ViewBinding(SideMenuItem target, View source) {
        this.target = target;

        // Each lookup fails with the quoted field name if the layout lacks the id or the view has
        // another type.
        target.backgroundGradient = Utils.findRequiredViewAsType(source, R.id.background_gradient, "field 'backgroundGradient'", GradientView.class);
        target.backgroundImage = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'backgroundImage'", ImageView.class);
        target.iconRightBig = Utils.findRequiredViewAsType(source, R.id.big_icon, "field 'iconRightBig'", ImageView.class);
        target.iconRight = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconRight'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    }

    /**
     * Subclasses that override unbind() must call this one.
     */
    @Override
    @CallSuper
    public void unbind() {
        SideMenuItem target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backgroundGradient = null;
        target.backgroundImage = null;
        target.iconRightBig = null;
        target.iconRight = null;
        target.title = null;
    }
}
