/*
 * Uploads a profile picture bitmap taken from an intent, on the IntentService worker thread. It
 * asks the server for a gallery image upload target, passes the request or error to an optional
 * result receiver, and then uploads the bitmap to the returned URL. A partial wake lock is held
 * from the request until the upload reports success or failure.
 */
package de.norrebex.joinr.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.services.helper.OkHttpUploader;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

public class ProfilePictureUploadIntentService extends IntentService {
    private PowerManager.WakeLock mWakeLock;
    private ResultReceiver mRequestCallback;

    public ProfilePictureUploadIntentService() {
        super("ProfilePictureUploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                // The bitmap travels as a parcelable extra. A missing or recycled one is turned
                // into an exception, so the catch below logs it and skips the upload.
                Bitmap bitmap = intent.getParcelableExtra("data");
                mRequestCallback = intent.getParcelableExtra("callback");
                if (bitmap == null || bitmap.isRecycled()) {
                    throw new Exception("Bitmap null or recycled!");
                }
                uploadProfileImage(bitmap, new OkHttpUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        Logr.e("ProfilePictureUpload", "successfully uploaded profile picture");
                        releaseWakeLock();
                    }

                    @Override
                    public void onFailure() {
                        releaseWakeLock();
                    }
                });
            } catch (Exception e) {
                Logr.e("ProfilePictureUpload", "Upload failed: " + e.getLocalizedMessage());
                // The lock may not be held for this intent. releaseWakeLock swallows the error
                // that releasing an unheld lock raises.
                releaseWakeLock();
            }
        }
    }

    private void releaseWakeLock() {
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        } catch (Throwable ignore) {
        }
    }

    private void uploadProfileImage(Bitmap bitmap, OkHttpUploader.UploadCallback listener) {
        if (listener == null) return;
        // The next intent may replace the field before this upload's answers arrive.
        final ResultReceiver requestCallback = mRequestCallback;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock object is created once per service instance and acquired once per upload. Being
        // reference counted by default, each acquire is balanced by the release in the listener.
        if (mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        mWakeLock.acquire();

        // request the upload target, then upload
        UsersAPI.requestUserCreateGalleryImage(true, SessionCompat.getAuthToken(), new API.ImageUploadRequestCallback() {
            // Code 0 with the upload request under "request" reports success, and code 1 with
            // "type" and "code" reports an error. The listener is called on both paths, so the
            // wake lock is released either way.
            @Override
            public void onSuccess(@NonNull ImageUploadRequest imageUploadRequest) {
                // callback
                if (requestCallback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("request", imageUploadRequest);
                    requestCallback.send(0, bundle);
                }

                OkHttpUploader.doImageUpload(bitmap,
                        imageUploadRequest.getUploadUrl(),
                        listener);
            }

            @Override
            public void onFailure(@NonNull ApiErrorType type, int errorCode) {
                Logr.e("PicUplService", "upload failed: " + type);

                if (requestCallback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("type", type);
                    bundle.putInt("code", errorCode);
                    requestCallback.send(1, bundle);
                }

                listener.onFailure();
            }
        });
    }
}
