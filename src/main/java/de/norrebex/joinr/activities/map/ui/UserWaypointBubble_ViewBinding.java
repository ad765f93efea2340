/*
 * Butter Knife binder that assigns the bubble's imageView from the map_info_image view inside a
 * source view, and clears it again on unbind.
 */
package de.norrebex.joinr.activities.map.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class UserWaypointBubble_ViewBinding implements Unbinder {
  private UserWaypointBubble target;

  @UiThread
  public UserWaypointBubble_ViewBinding(UserWaypointBubble target) {
    this(target, target);
  }

  @UiThread
  public UserWaypointBubble_ViewBinding(UserWaypointBubble target, View source) {
    this.target = target;

    // Throws if the layout lacks map_info_image or if that view is not an ImageView.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.map_info_image, "field 'imageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserWaypointBubble target = this.target;
    // A second unbind fails because target is set to null below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
  }
}
