/*
 * Assigns SettingsButton's background, icon and title fields by id and nulls them on unbind.
 * Unbinding twice throws IllegalStateException.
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

public class SettingsButton_ViewBinding implements Unbinder {
    private SettingsButton target;

    @UiThread
    public SettingsButton_ViewBinding(SettingsButton target) {
        this(target, target);
    }

    @UiThread
    public SettingsButton_ViewBinding(SettingsButton target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when view_settings_button lacks the id or holds a view of
        // a different class.
        target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingsButton target = this.target;
        // target is null after the first unbind, which is how a repeated call is caught.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.background = null;
        target.icon = null;
        target.title = null;
    }
}
