/*
 * Assigns MapUserBottomSheet's five view fields from its child views by id and clears them again
 * on unbind. The one-argument constructor uses the sheet itself as the root for the lookups.
 * unbind may run only once; a second call throws.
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

public class MapUserBottomSheet_ViewBinding implements Unbinder {
    private MapUserBottomSheet target;

    @UiThread
    public MapUserBottomSheet_ViewBinding(MapUserBottomSheet target) {
        this(target, target);
    }

    @UiThread
    public MapUserBottomSheet_ViewBinding(MapUserBottomSheet target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view is not of
        // the given class; the quoted field name goes into that message.
        target.userBackgroundImage = Utils.findRequiredViewAsType(source, R.id.user_background_image, "field 'userBackgroundImage'", ImageView.class);
        target.userProfileImage = Utils.findRequiredViewAsType(source, R.id.user_profile_image, "field 'userProfileImage'", ImageView.class);
        target.userNameTxt = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userNameTxt'", TextView.class);
        target.userSpeedTxt = Utils.findRequiredViewAsType(source, R.id.user_speed, "field 'userSpeedTxt'", TextView.class);
        target.userDescriptionTxt = Utils.findRequiredViewAsType(source, R.id.user_description, "field 'userDescriptionTxt'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MapUserBottomSheet target = this.target;
        // target is nulled on the first unbind, which is how a repeated call is detected.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.userBackgroundImage = null;
        target.userProfileImage = null;
        target.userNameTxt = null;
        target.userSpeedTxt = null;
        target.userDescriptionTxt = null;
    }
}
