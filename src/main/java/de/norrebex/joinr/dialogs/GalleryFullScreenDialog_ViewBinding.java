/*
 * Binds the pager and indicator fields of a GalleryFullScreenDialog to views found by id, either
 * under the activity's decor view or under a given root, and clears them on unbind. A required
 * view that is missing or of the wrong type makes binding fail right away, and unbind may run only
 * once.
 */
package de.norrebex.joinr.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.CustomViewPager;

public class GalleryFullScreenDialog_ViewBinding implements Unbinder {
  private GalleryFullScreenDialog target;

  @UiThread
  public GalleryFullScreenDialog_ViewBinding(GalleryFullScreenDialog target) {
    // Uses the window's decor view as the root, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GalleryFullScreenDialog_ViewBinding(GalleryFullScreenDialog target, View source) {
    this.target = target;

    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", CustomViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GalleryFullScreenDialog target = this.target;
    // target doubles as the bound flag: it is cleared before the fields, so a second unbind
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.indicator = null;
  }
}
