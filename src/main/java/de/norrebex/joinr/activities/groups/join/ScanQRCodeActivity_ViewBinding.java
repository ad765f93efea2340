/*
 * Finds the toolbar and scanner view by id and assigns them to the activity's fields, failing if
 * either view is missing. unbind clears both fields and may only be called once.
 */
package de.norrebex.joinr.activities.groups.join;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQRCodeActivity_ViewBinding implements Unbinder {
  private ScanQRCodeActivity target;

  @UiThread public ScanQRCodeActivity_ViewBinding(ScanQRCodeActivity target) {
    // Uses the window's decor view as the root for the view lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScanQRCodeActivity_ViewBinding(ScanQRCodeActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mScannerView = Utils.findRequiredViewAsType(source, R.id.scanner_view, "field 'mScannerView'", ZXingScannerView.class);
  }

  @Override @CallSuper public void unbind() {
    ScanQRCodeActivity target = this.target;
    // A second unbind call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mScannerView = null;
  }
}
