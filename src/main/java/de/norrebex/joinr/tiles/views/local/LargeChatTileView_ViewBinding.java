/*
 * Butter Knife binding for LargeChatTileView: the constructor lets the parent binding fill the
 * shared tile fields first, then finds two required TextViews by id under source and stores them
 * in the view's fields; unbind() clears them before handing over to the parent.
 */
package de.norrebex.joinr.tiles.views.local;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.views.UniversalTileView_ViewBinding;

/**
 * Binds the unread count and the message lines after the shared tile views.
 */
public class LargeChatTileView_ViewBinding extends UniversalTileView_ViewBinding {
  private LargeChatTileView target;

  @UiThread
  public LargeChatTileView_ViewBinding(LargeChatTileView target) {
    // The view is its own search root.
    this(target, target);
  }

  @UiThread
  public LargeChatTileView_ViewBinding(LargeChatTileView target, View source) {
    super(target, source);

    this.target = target;

    target.chatTileUnread = Utils.findRequiredViewAsType(source, R.id.chat_tile_unread, "field 'chatTileUnread'", TextView.class);
    target.chatTileMessages = Utils.findRequiredViewAsType(source, R.id.chat_tile_messages, "field 'chatTileMessages'", TextView.class);
  }

  @Override
  public void unbind() {
    LargeChatTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping target first makes a second unbind() fail at the check above.
    this.target = null;

    target.chatTileUnread = null;
    target.chatTileMessages = null;

    super.unbind();
  }
}
