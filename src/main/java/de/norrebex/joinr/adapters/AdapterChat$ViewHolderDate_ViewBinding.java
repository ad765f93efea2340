/*
 * Binds the date header holder's text view from its inflated layout and clears it again on unbind,
 * following ButterKnife's Unbinder contract. The constructor runs first, and unbind may run only
 * once per instance.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class AdapterChat$ViewHolderDate_ViewBinding implements Unbinder {
  private AdapterChat.ViewHolderDate target;

  @UiThread
  public AdapterChat$ViewHolderDate_ViewBinding(AdapterChat.ViewHolderDate target, View source) {
    this.target = target;

    target.dateText = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'dateText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdapterChat.ViewHolderDate target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateText = null;
  }
}
