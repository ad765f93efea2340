/*
 * Connects SecretDialogFragment to its layout. The constructor looks up the title and the two
 * buttons in the given root view, stores them in the fragment's fields and routes button clicks to
 * clickCancelBtn and clickCopyBtn. unbind reverses all of this and may run only once per instance.
 */
package de.norrebex.joinr.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class SecretDialogFragment_ViewBinding implements Unbinder {
  private SecretDialogFragment target;

  private View cancelBtnView;
  private View copyBtnView;

  @UiThread
  public SecretDialogFragment_ViewBinding(SecretDialogFragment target, View source) {
    this.target = target;

    // The findRequired lookups throw if an id is missing from the layout or has another view type,
    // naming the field in the message.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'mCancelBtn' and method 'clickCancelBtn'");
    target.mCancelBtn = Utils.castView(view, R.id.cancel_btn, "field 'mCancelBtn'", TextView.class);
    cancelBtnView = view;
    // The debouncing listener ignores clicks that follow the first one within the same frame, so a
    // fast double tap cannot dismiss or copy twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickCancelBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.copy_btn, "field 'mCopyBtn' and method 'clickCopyBtn'");
    target.mCopyBtn = Utils.castView(view, R.id.copy_btn, "field 'mCopyBtn'", TextView.class);
    copyBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickCopyBtn();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SecretDialogFragment target = this.target;
    // The first unbind nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mCancelBtn = null;
    target.mCopyBtn = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // anonymous listeners, which capture target.
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    copyBtnView.setOnClickListener(null);
    copyBtnView = null;
  }
}
