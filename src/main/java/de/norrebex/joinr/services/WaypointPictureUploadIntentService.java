/*
 * Uploads one waypoint picture per intent on an IntentService worker thread. The intent carries
 * the image Uri and an optional ResultReceiver. The service acquires a wake lock, enters the
 * foreground with a notification, and posts the image as multipart through OkHttpUploader. It then
 * blocks on a latch until the upload reports. The receiver gets 200 with the server's response
 * text under "response", or 400 for any failure.
 */
package de.norrebex.joinr.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.CountDownLatch;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.ApiConstants;
import de.norrebex.joinr.services.helper.OkHttpUploader;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import io.reactivex.Single;

public class WaypointPictureUploadIntentService extends IntentService {

	private static final String TAG = "WaypointPictureUpload";
	private Uri mImageUri;
	private ResultReceiver mRequestCallback;
	private PowerManager.WakeLock mWakeLock;

	public WaypointPictureUploadIntentService() {
		super("WaypointPictureUploadIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		try {
			mImageUri = intent.getParcelableExtra("data");
			mRequestCallback = intent.getParcelableExtra("callback");

			if (mImageUri == null) {
				// Only the Uri is checked here; a missing Uri is reported as 400 through the catch
				// below.
				throw new Exception("Bitmap null or recycled!");
			}

			// The upload runs asynchronously, so without this latch onHandleIntent would return
			// and the service could stop mid-upload.
			final CountDownLatch uploadDone = new CountDownLatch(1);

			//1. upload image
			uploadProfileImage(mImageUri, new OkHttpUploader.UploadCallback() {
				@Override
				public void onSuccess(String responseString) {
					Logr.d(TAG, "successfully uploaded waypoint picture");

					if (mRequestCallback != null) {
						Bundle resultData = new Bundle();
						resultData.putString("response", responseString);
						// Code 200 carries the raw response body.
						mRequestCallback.send(200, resultData);
					}

					//2. finish service
					releaseWakeLock();
					uploadDone.countDown();
				}

				@Override
				public void onFailure() {
					if (mRequestCallback != null) {
						mRequestCallback.send(400, null);
					}

					releaseWakeLock();
					uploadDone.countDown();
				}
			});

			// The upload callbacks are posted to the UI thread by OkHttpUploader, so this worker
			// thread can wait here without blocking them.
			uploadDone.await();

		} catch (Exception ex) {
			Logr.e(TAG, "Upload failed: " + ex.getLocalizedMessage());

			if (mRequestCallback != null) {
				mRequestCallback.send(400, null);
			}

			// Also covers exceptions thrown while starting the upload, before any callback exists.
			releaseWakeLock();
		}
	}

	/**
	 * Besides releasing the wake lock, this also leaves the foreground. IntentService stops itself
	 * once the last queued intent has been handled.
	 */
	private void releaseWakeLock() {
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
			}

		} catch (Throwable th) {
			//ignore
		}

		stopForeground(true);
	}

	private Notification createNotification() {
		Bitmap currentProfileBitmap = null;

		try {
			// Tries a 128-pixel square crop of the uploaded image for the large icon; on failure
			// the round launcher icon is used instead.
			currentProfileBitmap = PicassoImageLoader.getImageSquareCropped(getApplicationContext(), 128, mImageUri.toString());
		} catch (Exception ex) {
			Logr.e(TAG, "failed to get large icon: " + ex.getLocalizedMessage());
		}

		return new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_TRACKING")
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_upload_service_content_text))
				.setSmallIcon(R.drawable.joinr_logo)
				.setLargeIcon(currentProfileBitmap == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round) : currentProfileBitmap)
				.setProgress(100, 10, true)
				.build();
	}

	/**
	 * Single.fromCallable is subscribed without a scheduler, so the notification is built
	 * synchronously on this worker thread. The image is posted to the API base URL plus the latest
	 * version plus "/waypointupload".
	 */
	private void uploadProfileImage(Uri mImageUri, OkHttpUploader.UploadCallback uploadCallback) {
		if(uploadCallback == null) {
			return;
		}

		try {
			PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A new wake lock replaces the field on every call, so releaseWakeLock releases only
			// the latest one.
			mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
		}
		catch(Exception ignored) {}

		//run the service in the foreground while uploading
		Single
				.fromCallable(this::createNotification)
				.subscribe((userNotification) -> startForeground(102, userNotification));

		OkHttpUploader.postMultiPartImageUploadWithJoinrAuth(mImageUri, ApiConstants.getAPI_URL() + ApiConstants.getLatestApiVersion() + "/waypointupload", uploadCallback);
	}
}
