/*
 * Scans a QR code with the camera and returns the first non-empty text it reads, parsed as a Uri,
 * to the caller with RESULT_OK. The caller gets RESULT_CANCELED if the camera permission is
 * refused or the user presses back. mResumed links the permission flow to the activity's
 * lifecycle. Once the permission has been granted, the camera starts either right away, if the
 * activity is already resumed, or in the next onResume.
 */
package de.norrebex.joinr.activities.groups.join;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.utils.Logr;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQRCodeActivity extends EasyContextActivity implements ZXingScannerView.ResultHandler {

  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.scanner_view) ZXingScannerView mScannerView;
  private boolean mResumed;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_scan_qr_code);
    ButterKnife.bind(this);

    setBar(toolbar);

    // Request code 0 is the one that onRequestPermissionsResult checks for.
    if (!hasCameraPermission()) {
      ActivityCompat
        .requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
    }
  }

  private boolean hasCameraPermission() {
    return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case 0: {
        // Only the first entry of the result is checked. An empty or denied result ends the
        // activity with RESULT_CANCELED.
        if (permissions.length > 0 && grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Starts the camera if already resumed; otherwise onResume starts it.
          if (mResumed) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
          }
        } else {
          setResult(RESULT_CANCELED);
          finish();
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override protected void onResume() {
    super.onResume();
    mResumed = true;
    if (hasCameraPermission()) {
      mScannerView.setResultHandler(this);
      mScannerView.startCamera();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    mResumed = false;
    // The camera is only stopped when the permission is held, because that is the only case in
    // which it was started.
    if (hasCameraPermission()) {
      mScannerView.stopCamera();
    }
  }

  private boolean processResult(String result) {
    if (!TextUtils.isEmpty(result)) {
      Uri uri = null;
      try {
        // Uri.parse accepts almost any string. Plain text such as "hello" gives a Uri with a null
        // scheme, so nearly every non-empty code ends the scan, and the link checks are left to
        // the caller.
        uri = Uri.parse(result);
      } catch (Exception e) {
        Logr.e("SCAN_QR_CODE", e.getLocalizedMessage());
      }
      if (uri != null) {
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
        return true;
      }
    }
    return false;
  }

  @Override public void handleResult(Result result) {
    // A code that was accepted triggers a haptic tick, and a failure there is only logged. Empty
    // or rejected codes resume the preview, which the scanner view pauses after each result it
    // delivers.
    if (result != null && processResult(result.getText())) {
      try {
        mScannerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      } catch (Exception e) {
        Logr.e("SCAN_QR_CODE", e.getLocalizedMessage());
      }
    } else {
      mScannerView.resumeCameraPreview(this);
    }
  }

  @Override public void onBackPressed() {
    // Back always reports RESULT_CANCELED, so the caller's request-code-1 branch does nothing.
    setResult(RESULT_CANCELED);
    finish();
  }
}
