/*
 * Binds the ping cell's title, warning icon and GradientView background, all as required views, so
 * a layout missing any of them fails in the constructor rather than later when the holder is
 * bound. unbind clears the three fields and rejects a second call.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.GradientView;

public class AdapterChat$ViewHolderPing_ViewBinding implements Unbinder {
  private AdapterChat.ViewHolderPing target;

  @UiThread
  public AdapterChat$ViewHolderPing_ViewBinding(AdapterChat.ViewHolderPing target, View source) {
    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleText'", TextView.class);
    target.typeWarningImage = Utils.findRequiredViewAsType(source, R.id.type_warning_image, "field 'typeWarningImage'", ImageView.class);
    // The cast to GradientView is checked here, so the background view in the ping layout has to
    // be that class.
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", GradientView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdapterChat.ViewHolderPing target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.typeWarningImage = null;
    target.background = null;
  }
}
