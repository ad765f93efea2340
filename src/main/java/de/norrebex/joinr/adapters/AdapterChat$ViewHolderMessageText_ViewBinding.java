/*
 * Looks up the message body, optional sender name and avatar views for a text message holder and
 * nulls them again on unbind. The name lookup is optional, so a text layout without user_name_text
 * binds with that field left null, while a missing body or avatar view fails at bind time.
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

public class AdapterChat$ViewHolderMessageText_ViewBinding implements Unbinder {
  private AdapterChat.ViewHolderMessageText target;

  @UiThread
  public AdapterChat$ViewHolderMessageText_ViewBinding(AdapterChat.ViewHolderMessageText target,
      View source) {
    this.target = target;

    target.contentText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'contentText'", TextView.class);
    target.userNameText = Utils.findOptionalViewAsType(source, R.id.user_name_text, "field 'userNameText'", TextView.class);
    target.userImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'userImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdapterChat.ViewHolderMessageText target = this.target;
    // The first unbind clears target, so a repeated unbind is reported as an error rather than
    // ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentText = null;
    target.userNameText = null;
    target.userImage = null;
  }
}
