/*
 * Binds ImpressumActivity's toolbar field to the view with id toolbar and clears it on unbind.
 */
package de.norrebex.joinr.activities.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class ImpressumActivity_ViewBinding implements Unbinder {
  private ImpressumActivity target;

  @UiThread
  public ImpressumActivity_ViewBinding(ImpressumActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImpressumActivity_ViewBinding(ImpressumActivity target, View source) {
    this.target = target;

    // Fails with an error naming 'toolbar' if the layout lacks that id or the view there is not a
    // Toolbar.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImpressumActivity target = this.target;
    // A second unbind throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
