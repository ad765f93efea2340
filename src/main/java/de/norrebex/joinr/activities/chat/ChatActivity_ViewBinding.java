/*
 * Binds ChatActivity's annotated views and handlers. Each required view is found in the source
 * tree and assigned to the activity field, and the editor action, after-text-changed and debounced
 * click are forwarded to sendMessageAction, afterTextChanged and onSendClick. The view and watcher
 * references are kept so unbind can remove exactly those listeners and null the fields. Unbind
 * works once; a second call throws.
 */
package de.norrebex.joinr.activities.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class ChatActivity_ViewBinding implements Unbinder {
  private ChatActivity target;

  private View messageEditTextView;
  private TextWatcher messageEditTextWatcher;
  private View sendTextView;

  @UiThread
  public ChatActivity_ViewBinding(ChatActivity target) {
    // Uses the window's decor view as the root, so every id is searched in the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatActivity_ViewBinding(final ChatActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    // One lookup serves the field and both listeners; the description string only labels the error
    // raised when the view is missing.
    view = Utils.findRequiredView(source, R.id.message_edit_text, "field 'mMessageEditText', method 'sendMessageAction', and method 'afterTextChanged'");
    target.mMessageEditText = Utils.castView(view, R.id.message_edit_text, "field 'mMessageEditText'", EditText.class);
    messageEditTextView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Passes the result through unchanged, and sendMessageAction always returns false.
        return target.sendMessageAction(p1);
      }
    });
    // Only the after-change phase is forwarded; the other two callbacks are empty.
    messageEditTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.afterTextChanged(p0);
      }
    };
    ((TextView) view).addTextChangedListener(messageEditTextWatcher);
    view = Utils.findRequiredView(source, R.id.send_text, "field 'mSendText' and method 'onSendClick'");
    target.mSendText = view;
    sendTextView = view;
    // The debouncing listener drops clicks that come in quick succession, on top of the activity's
    // own send lock.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatActivity target = this.target;
    // target is nulled first, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mRecyclerView = null;
    target.mMessageEditText = null;
    target.mSendText = null;

    ((TextView) messageEditTextView).setOnEditorActionListener(null);
    ((TextView) messageEditTextView).removeTextChangedListener(messageEditTextWatcher);
    // The stored watcher instance is what removeTextChangedListener needs, so it is cleared only
    // after removal.
    messageEditTextWatcher = null;
    messageEditTextView = null;
    sendTextView.setOnClickListener(null);
    sendTextView = null;
  }
}
