/*
 * Base for tiles with a text input. Subclasses supply the EditText, an optional counter TextView
 * and a maximum length, and bindView wires them together. Each bind disposes the earlier
 * text-change subscription, fetches the views again and subscribes to RxTextView.textChanges.
 * Every change is then reported to the optional TextTileCallback, and the counter shows the
 * remaining characters. setText and getText act on the input fetched at the last bind; before any
 * bind, setText does nothing and getText returns an empty string.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.disposables.Disposable;

import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.base.EnabledSupport;
import de.norrebex.joinr.utils.ViewUtils;

public abstract class TextTileView extends TileView<TileModel>
    implements EnabledSupport {

  private EditText mEdit = null;
  private TextView mCounterText = null;

  private TextTileCallback mTextTileCallback = null;
  private Disposable mTextDisposable = null;

  public TextTileView(Context context) {
    super(context);
  }

  public TextTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public TextTileView(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setSmartEnabled(boolean enabled) {
    ViewUtils.setButtonEnabled(this, enabled);

    ViewUtils.setButtonEnabled(mEdit, enabled);
  }

  @Override
  public void bindView(TileModel tile) {
    bindView(tile, null);
  }

  public void bindView(TileModel tile, TextTileCallback textTileCallback) {
    mTextTileCallback = textTileCallback;

    // Disposing first keeps a single subscription alive, so each edit fires the callback and
    // counter update once rather than once per bind.
    if(mTextDisposable != null) {
      mTextDisposable.dispose();
      mTextDisposable = null;
    }

    mEdit = getTextInputView();
    mCounterText = getTextInputCounterView();

    if(mEdit != null) {
      mTextDisposable = RxTextView.textChanges(mEdit)
          .map(charSequence -> {
            return charSequence.length() > 0;
          })
          .subscribe((existText) -> {
            if(mTextTileCallback != null) {
              mTextTileCallback.textChanged(mEdit.getText().toString());
            }

            if(mCounterText != null) {
              if(getTextInputMaxInputLength() > 0) {
                // With a max of 140 and 25 characters typed, the counter shows 115.
                mCounterText.setText(String.valueOf(getTextInputMaxInputLength() - mEdit.length()));
                mCounterText.setVisibility(View.VISIBLE);
              }
              else {
                // A max of zero or less hides the counter.
                mCounterText.setVisibility(View.GONE);
              }
            }
          });
    }
  }

  public void setText(@Nullable String text) {
    if(mEdit != null)
      mEdit.setText(text);
  }

  @NonNull
  public String getText() {
    if(mEdit != null) {
      return mEdit.getText().toString();
    }

    return "";
  }

  protected abstract int getTextInputMaxInputLength();
  @Nullable
  protected abstract TextView getTextInputCounterView();
  protected abstract EditText getTextInputView();

  public interface TextTileCallback {
    void textChanged(String text);
  }
}
