/*
 * Connects DashradioAdvertiseActivity's three view fields to the matching views found by id, and
 * clears them again on unbind.
 */
package de.norrebex.joinr.activities.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class DashradioAdvertiseActivity_ViewBinding implements Unbinder {
  private DashradioAdvertiseActivity target;

  @UiThread
  public DashradioAdvertiseActivity_ViewBinding(DashradioAdvertiseActivity target) {
    // Uses the window's decor view as the search root, so the lookup covers the whole inflated
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DashradioAdvertiseActivity_ViewBinding(DashradioAdvertiseActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name is used in that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.advertiseImg = Utils.findRequiredViewAsType(source, R.id.activity_dashradio_advertise_img, "field 'advertiseImg'", ImageView.class);
    target.advertiseTextClickToGet = Utils.findRequiredViewAsType(source, R.id.activity_dashradio_text_click_to_get, "field 'advertiseTextClickToGet'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DashradioAdvertiseActivity target = this.target;
    // A second unbind call throws. The target is set to null before its fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.advertiseImg = null;
    target.advertiseTextClickToGet = null;
  }
}
