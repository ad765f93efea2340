/*
 * Uploads an image file for a group from a started foreground service. Each start intent supplies
 * the file URI, the group ID, an optional result receiver and whether the image goes to the group
 * gallery. The service first asks the server for an upload target and then sends the file there. A
 * counter of running uploads and a shared wake lock span overlapping starts, and the service
 * leaves the foreground and stops only when the counter returns to zero. A successful upload tells
 * listeners the group changed.
 */
package de.norrebex.joinr.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.services.helper.OkHttpUploader;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.concurrent.atomic.AtomicInteger;

public class GroupPictureUploadService extends Service {

    private Uri fileUri;
    private PowerManager.WakeLock mWakeLock;
    private String groupID;
    private ResultReceiver mRequestCallback;
    private volatile boolean mStopped;
    private final AtomicInteger mActiveUploads = new AtomicInteger();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf with the start ID stops the service only when no later start has arrived.
        if (!onHandleIntent(intent)) {
            stopSelf(startId);
        }
        return super.onStartCommand(intent, flags, startId);

    }

    protected boolean onHandleIntent(Intent intent) {
        // A null intent, or one missing the URI or group ID, returns false before the counter is
        // raised, so no upload or wake lock is started for it.
        Bundle extras = intent == null ? null : intent.getExtras();
        fileUri = extras == null ? null : (Uri) extras.get("data");
        if (fileUri == null) {
            Logr.e("GroupPicUplService", "no uri provided, finishing service.");
            return false;
        }

        groupID = intent.getStringExtra("groupID");
        if (groupID == null) {
            Logr.e("GroupPicUplService", "no group id provided, finishing service.");
            return false;
        }

        // Optional; when absent, no result codes are sent for gallery uploads.
        mRequestCallback = intent.getParcelableExtra("callback");

        boolean isGroupImage = intent.getBooleanExtra("gallery", false);

        // Built off the main thread because the large icon is loaded from fileUri. onPostExecute
        // then calls startForeground on the main thread unless the upload has already ended.
        mStopped = false;
        mActiveUploads.incrementAndGet();
        // fileUri and groupID are replaced by each new start, so the success callback keeps its
        // own copy of the group ID.
        final String uploadGroupID = groupID;
        new AsyncTask<Void, Void, Notification>() {
            @Override
            protected Notification doInBackground(Void... params) {
                return createNotification();
            }

            @Override
            protected void onPostExecute(Notification notification) {
                if (!mStopped) {
                    startForeground(101, notification);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        uploadProfileImage(fileUri, groupID, isGroupImage, new OkHttpUploader.UploadCallback() {
            @Override
            public void onSuccess(String url) {
                Logr.e("GroupPicUplService", "successfully uploaded");
                ResourceUpdateCallback.getInstance().callGroupInvalidated(uploadGroupID);
                releaseWakeLockAndStopService();
            }

            @Override
            public void onFailure() {
                Logr.e("GroupPicUplService", "stopped service");
                releaseWakeLockAndStopService();
            }
        });

        return true;
    }

    /**
     * Called from both outcomes of an upload. Example: two overlapping starts raise the counter to
     * 2; the first finish drops it to 1 and returns, and the second drops it to 0 and stops the
     * service.
     */
    private void releaseWakeLockAndStopService() {
        try {
            if (mWakeLock != null) {
                // The wake lock is reference counted by default, so each release matches one
                // acquire in uploadProfileImage and the device stays awake until every upload has
                // released. Errors from release are swallowed.
                mWakeLock.release();
            }
        } catch (Throwable ignore) {
        }
        // The service stops once the last running upload has ended.
        if (mActiveUploads.decrementAndGet() > 0) return;
        // Set before leaving the foreground so that a notification task completing afterwards
        // skips startForeground.
        mStopped = true;
        stopForeground(true);
        stopSelf();
    }

    private Notification createNotification() {
        Bitmap icon = null;

        try {
            // Loads the image at the current fileUri as a 128-pixel square crop; a failure is only
            // logged.
            icon = PicassoImageLoader.getImageSquareCropped(getApplicationContext(), 128, fileUri.toString());
        } catch (Exception e) {
            Logr.e("GroupPicUplService", "failed to get large icon: " + e.getLocalizedMessage());
        }

        // The progress bar is indeterminate, so its 100 and 10 values are not shown. Without a
        // loaded icon, the launcher icon becomes the large icon.
        return new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_TRACKING")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_group_picture_upload_service_content_text))
                .setSmallIcon(R.drawable.joinr_logo)
                .setLargeIcon(icon == null
                        ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)
                        : icon
                )
                .setProgress(100, 10, true)
                .build();
    }

    private void uploadProfileImage(Uri imageFileUri, String groupID, boolean isGroupImage, OkHttpUploader.UploadCallback listener) {
        if (listener == null) return;

        final ResultReceiver requestCallback = mRequestCallback;

        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // One lock object is reused and acquired again for each upload. Failures to get or
            // take it are ignored, and the upload still proceeds.
            if (mWakeLock == null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            }
            mWakeLock.acquire();
        } catch (Exception ignore) {
        }

        // request the upload target, then upload
        if (isGroupImage) {
            // On success the receiver gets result code 0 with the upload request under "request".
            // On failure it gets code 1 with the error type and code. Either way the listener then
            // decides whether the service ends.
            GroupsAPI.requestCreateGroupGalleryImage(SessionCompat.getAuthToken(), groupID, new API.ImageUploadRequestCallback() {
                @Override
                public void onSuccess(@NonNull ImageUploadRequest imageUploadRequest) {
                    // callback
                    if (requestCallback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("request", imageUploadRequest);
                        requestCallback.send(0, bundle);
                    }

                    OkHttpUploader.doImageUpload(imageFileUri,
                            imageUploadRequest.getUploadUrl(),
                            listener);
                }

                @Override
                public void onFailure(@NonNull ApiErrorType type, int errorCode) {
                    Logr.e("GroupPicUplService", "upload failed: " + type);

                    if (requestCallback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("type", type);
                        bundle.putInt("code", errorCode);
                        requestCallback.send(1, bundle);
                    }

                    listener.onFailure();
                }
            });
        } else {
            // This path sends nothing to the result receiver; it only fetches a URL and uploads,
            // or reports failure.
            GroupsAPI.requestGroupGetPictureUploadUrl(SessionCompat.getAuthToken(), groupID, new API.ApiStringCallback() {
                @Override
                public void onSuccess(String url) {
                    OkHttpUploader.doImageUpload(imageFileUri,
                            url,
                            listener);
                }

                @Override
                public void onFailure(ApiErrorType type) {
                    Logr.e("GroupPicUplService", "upload failed: " + type);
                    listener.onFailure();
                }
            });
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
