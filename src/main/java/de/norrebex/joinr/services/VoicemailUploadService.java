/*
 * Uploads a voicemail audio file for a group from a started service. Each start intent supplies a
 * file Uri, a group id and an optional ResultReceiver, and gets code 0 once the upload starts. The
 * service then asks MessagesAPI for an upload URL and PUTs the file there as audio/mpeg. A
 * notification built off the main thread moves the service to the foreground while uploads run.
 * activeUploads counts uploads in flight, and one wake lock is shared by all of them. Each outcome
 * reports 100 or 101 and calls finishService, which releases the lock and stops the service once
 * the count reaches zero.
 */
package de.norrebex.joinr.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.MessagesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VoicemailUploadService extends Service {

	private PowerManager.WakeLock mWakeLock;
	private Uri fileUri;
	private String groupID;
	private ResultReceiver resultReceiver;
	private int activeUploads;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service stops only when this intent was rejected and no earlier upload is still
		// running; a rejected intent during a running upload leaves the service alive.
		if (!onHandleIntent(intent) && activeUploads == 0) {
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used only through start
		// intents.
		return null;
	}

	/**
	 * Returns true only when an upload was started; missing extras, Uri or group id return false.
	 */
	protected boolean onHandleIntent(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			// These fields are overwritten by every intent, and uploadVoicemail reads groupID from
			// the field when it requests the URL.
			fileUri = (Uri) intent.getExtras().get("data");
			groupID = intent.getStringExtra("_id");
			resultReceiver = intent.getParcelableExtra("receiver");
			// Captured in a local so that this upload's outcome goes to this intent's receiver
			// even after a later intent replaces the field.
			final ResultReceiver receiver = resultReceiver;

			if (fileUri == null) {
				Logr.e("VoicemailUplService", "no uri provided, finishing service.");
				if (resultReceiver != null) {
					// Code 1 means no Uri and code 2 means no group id; in both cases no upload or
					// wake lock is started.
					resultReceiver.send(1, null);
				}

				return false;
			}

			if (groupID == null) {
				Logr.e("VoicemailUplService", "no group id provided, finishing service.");
				if (resultReceiver != null) {
					resultReceiver.send(2, null);
				}

				return false;
			}

			//run the service in the foreground while uploading
			new AsyncTask<Void, Void, Notification>() {
				@Override
				protected Notification doInBackground(Void... voids) {
					return createNotification();
				}

				@Override
				protected void onPostExecute(Notification userNotification) {
					// Every upload may have ended while the notification was built.
					if (activeUploads > 0) {
						// Uses notification id 102.
						startForeground(102, userNotification);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			//notify caller that the upload has started
			if (resultReceiver != null) {
				// Code 0 only signals the start; the final result arrives later as 100 for success
				// or 101 for failure.
				resultReceiver.send(0, null);
			}

			// Both outcomes end in finishService, which stops the service once every upload has
			// reported exactly one result.
			activeUploads++;
			uploadVoicemail(fileUri, new UploadCallback() {
				@Override
				public void onSuccess() {
					Logr.e("VoicemailUplService", "successfully uploaded");

					if (receiver != null) {
						receiver.send(100, null);
					}

					finishService();
				}

				@Override
				public void onFailure() {
					Logr.e("VoicemailUplService", "stopped service");

					if (receiver != null) {
						receiver.send(101, null);
					}

					finishService();
				}
			});

			return true;
		}

		Logr.e("VoicemailUplService", "extras are null");
		return false;
	}

	/**
	 * Each upload calls this once. For example, two uploads raise the count to 2; the first call
	 * drops it to 1 and returns, and the second drops it to 0 and stops the service.
	 */
	private void finishService() {
		try {
			if (mWakeLock != null) {
				// The lock is shared across uploads and acquired once per upload, so each call
				// releases one acquisition; errors from releasing, for example when the acquire
				// had failed, are swallowed.
				mWakeLock.release();
			}

		} catch (Throwable th) {
			//ignore
		}

		activeUploads--;
		if (activeUploads > 0) {
			return;
		}

		// Passing true also removes the foreground notification.
		stopForeground(true);
		stopSelf();
	}

	private Notification createNotification() {
		// The progress bar is indeterminate, so the 100 and 10 values are not shown as a fraction.
		return new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_TRACKING")
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_voicemail_upload_service_content_text))
				.setSmallIcon(R.drawable.joinr_logo)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setProgress(100, 10, true)
				.build();
	}

	//-- Upload logic --
	private void uploadVoicemail(Uri fileUri, UploadCallback listener) {
		// Without a listener nothing is uploaded and no outcome is reported.
		if (listener == null) {
			return;
		}

		try {
			PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The wake lock is created once and reused by later uploads in the same service
			// instance.
			if (mWakeLock == null) {
				mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			}
			mWakeLock.acquire();
		} catch (Exception ignored) {
		}

		// This is step one of two: fetch an upload URL using the session token and the group id,
		// then PUT the file to that URL.
		MessagesAPI.requestMessagesGetVoicemailUploadUrl(SessionCompat.getAuthToken(), groupID, new API.ApiStringCallback() {
			@Override
			public void onSuccess(String uploadUrl) {
				OkHttpClient httpClient = new OkHttpClient();

				// Only the Uri's path is used, so the Uri must name a local file; the file is read
				// when the request is sent.
				RequestBody requestBody = RequestBody.create(MediaType.parse("audio/mpeg"), new File(fileUri.getPath()));

				// Keeps a reference to this callback so that HTTP failures go through its
				// onFailure, which logs and calls listener.onFailure.
				final API.ApiStringCallback callbacks = this;

				Request putRequest = new Request.Builder()
						.addHeader("Content-Type", "audio/mpeg")
						.addHeader("Charset", "UTF-8")
						.url(uploadUrl)
						.put(requestBody)
						.build();

				httpClient
						.newCall(putRequest)
						.enqueue(
								new Callback() {
									@Override
									public void onFailure(Call call, IOException e) {
										AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ApiErrorType error = ApiErrorType.ERROR_UNKNOWN;

												//update GUI
												callbacks.onFailure(error);
											}
										});
									}

									@Override
									public void onResponse(Call call, Response response) throws IOException {
										try {
											// The body is read only to surface read errors, which
											// then take the same path as a network failure; its
											// content is discarded.
											response.body().string();
										} catch (IOException e) {
											onFailure(call, e);
											return;
										}

										AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													if (!response.isSuccessful()) {
														// A non-2xx status is thrown so that it lands in the
														// catch below and reports failure.
														throw new Exception("Response not successful " + response.code());
													}

													listener.onSuccess();
												} catch (Exception ex) {
													ApiErrorType error = ApiErrorType.ERROR_UNKNOWN;
													callbacks.onFailure(error);
												}
											}
										});
									}
								});
			}

			@Override
			public void onFailure(ApiErrorType error) {
				Logr.e("VoicemailUplService", "upload failed: "+error);

				listener.onFailure();
			}
		});
	}

	private interface UploadCallback {
		void onSuccess();
		void onFailure();
	}
}
