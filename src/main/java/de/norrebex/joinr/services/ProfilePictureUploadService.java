/*
 * Runs one upload per start command and keeps the service alive until every counted upload has
 * ended. onHandleIntent reads the Uri and flags, counts the upload in mActiveUploads, builds the
 * notification on a pool thread, then calls uploadProfileImage. uploadProfileImage holds the
 * shared wake lock, asks UsersAPI for an upload URL and hands the file to OkHttpUploader. Both
 * upload outcomes end in releaseWakeLockAndStopService, which lowers the count and stops the
 * service at zero. The same count also decides whether the finished notification still puts the
 * service into the foreground.
 */
package de.norrebex.joinr.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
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
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.services.helper.OkHttpUploader;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads the picture whose Uri comes in the "data" extra and runs in the foreground while doing
 * so. Each start runs its own upload, and the service stops itself once every upload has
 * succeeded or failed.
 */
public class ProfilePictureUploadService extends Service {

	/**
	 * Overwritten by each start, so it holds the Uri of the latest start; createNotification reads
	 * this field rather than a parameter.
	 */
	private Uri fileUri;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only through start
		// commands.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs synchronously on the main thread. A start without an upload stops the service unless
		// another upload runs, and the default start mode is returned.
		if (!onHandleIntent(intent) && mActiveUploads.get() == 0) {
			stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Receiver from the latest start, or null when the intent has no "callback" extra, in which
	 * case no results are sent.
	 */
	private ResultReceiver mRequestCallback;

	protected boolean onHandleIntent(Intent intent) {
		// A null intent or missing extras yields no Uri. A "data" extra of another type would
		// throw ClassCastException here.
		fileUri = intent == null || intent.getExtras() == null ? null : (Uri) intent.getExtras().get("data");
		if (fileUri == null) {
			Logr.e("PicUplService", "no uri provided, finishing service.");
			return false;
		}

		mRequestCallback = intent.getParcelableExtra("callback");
		final boolean shouldSaveImage = intent.getBooleanExtra("gallery", false);
		final boolean shouldBecomePreview = intent.getBooleanExtra("should_become_preview", false);
		// Counted before the notification task and upload begin, so onPostExecute and the cleanup
		// both see this upload.
		mActiveUploads.incrementAndGet();

		// the notification (including the large icon) is built in background
		(new AsyncTask<Void, Void, Notification>() {
			@Override
			protected Notification doInBackground(Void... params) {
				return createNotification();
			}

			@Override
			protected void onPostExecute(Notification notification) {
				// Runs on the main thread once the icon has loaded, so the service enters the
				// foreground only after this background build has finished, unless every upload has
				// ended by then.
				if (mActiveUploads.get() > 0) {
					// A later start reuses id 100, so its notification replaces the shown one.
					startForeground(100, notification);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Both outcomes go through the same cleanup, so each reported outcome releases one
		// wake-lock hold and lowers the count once.
		uploadProfileImage(fileUri, shouldSaveImage, shouldBecomePreview, new OkHttpUploader.UploadCallback() {
			@Override
			public void onSuccess(String uploadUrl) {
				Logr.e("PicUplService", "successfully uploaded");
				releaseWakeLockAndStopService();
			}

			@Override
			public void onFailure() {
				Logr.e("PicUplService", "stopped service");
				releaseWakeLockAndStopService();
			}
		});

		// True tells onStartCommand that an upload is running, so it must not stop the service.
		return true;
	}

	/**
	 * Releases one wake-lock hold, then lowers the count; only the call that brings it to zero
	 * leaves the foreground and stops. With two uploads, the first finish goes 2 to 1 and returns,
	 * and the second goes 1 to 0 and stops.
	 */
	private void releaseWakeLockAndStopService() {
		try {
			if (mWakeLock != null) mWakeLock.release();
		} catch (Throwable th) {
		} // ignoring this exception, probably wakeLock was already released

		if (mActiveUploads.decrementAndGet() > 0) return;
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Created on the first upload and reused; each upload acquires it once and its cleanup
	 * releases it once.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Atomic because the count is changed from upload callbacks as well as the main thread.
	 */
	private final AtomicInteger mActiveUploads = new AtomicInteger();

	/**
	 * Runs on a pool thread because loading the 128-pixel square-cropped image of the Uri can
	 * block; any failure falls back to the launcher icon.
	 */
	private Notification createNotification() {
		Bitmap icon = null;
		try {
			icon = PicassoImageLoader.getImageSquareCropped(getApplicationContext(), 128, fileUri.toString());
		} catch (Exception e) {
			Logr.e("PicUplService", "failed to get large icon: " + e.getLocalizedMessage());
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_TRACKING")
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_picture_upload_service_content_text))
				.setSmallIcon(R.drawable.joinr_logo)
				.setLargeIcon(icon == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher) : icon)
				.setProgress(100, 10, true);
		Notification notification = builder.build();
		return notification;
	}

	private void uploadProfileImage(final Uri fileUri, final boolean shouldSaveImage, final boolean shouldBecomePreview,
									final OkHttpUploader.UploadCallback listener) {
		// Without a listener nothing is uploaded and no wake lock is taken.
		if (listener == null) return;

		// Copied so that a later start replacing mRequestCallback cannot redirect this upload's
		// results.
		final ResultReceiver requestCallback = mRequestCallback;

		// keep the CPU awake
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null) mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				this.getClass().getName());

		// Acquired without timeout; the hold lasts until the upload callback runs the cleanup.
		mWakeLock.acquire();

		// Gallery path: creates the gallery image first and sends its response with result code 0,
		// or code 1 with error type and status code on failure, then uploads to the returned URL.
		if (shouldSaveImage) {
			UsersAPI.requestUserCreateGalleryImage(shouldBecomePreview, SessionCompat.getAuthToken(), new API.ImageUploadRequestCallback() {
				@Override
				public void onSuccess(@NonNull ImageUploadRequest response) {
					if (requestCallback != null) {
						Bundle data = new Bundle();
						data.putSerializable("request", response);
						requestCallback.send(0, data);
					}

					OkHttpUploader.doImageUpload(fileUri, response.getUploadUrl(), listener);
				}

				@Override
				public void onFailure(@NonNull ApiErrorType errorType, int statusCode) {
					Logr.e("PicUplService", "upload failed: " + errorType);
					if (requestCallback != null) {
						Bundle data = new Bundle();
						data.putSerializable("type", errorType);
						data.putInt("code", statusCode);
						requestCallback.send(1, data);
					}

					listener.onFailure();
				}
			});
		} else {
			// Plain path: only fetches an upload URL; the receiver gets nothing here.
			UsersAPI.requestUserGetUploadUrl(SessionCompat.getAuthToken(), new API.ApiStringCallback2() {
				@Override
				public void onSuccess(String uploadUrl) {
					OkHttpUploader.doImageUpload(fileUri, uploadUrl, listener);
				}

				@Override
				public void onFailure(ApiErrorType errorType, int statusCode) {
					Logr.e("PicUplService", "upload failed: " + errorType);
					listener.onFailure();
				}
			});
		}
	}
}
