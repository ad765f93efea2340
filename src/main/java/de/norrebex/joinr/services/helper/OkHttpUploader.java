/*
 * Builds OkHttp requests for image uploads and runs them asynchronously. One public entry point
 * sends a file as a multipart POST with the app's session headers. The others send raw JPEG bytes,
 * from a file Uri or a Bitmap, as a PUT without those headers. Every path ends in
 * doImageUpload(Request, callback), which enqueues the call on a new OkHttpClient. That method
 * then posts exactly one onSuccess or onFailure to the UI thread through AsyncTaskManager.
 */
package de.norrebex.joinr.services.helper;

import android.graphics.Bitmap;
import android.net.Uri;

import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUploader {

	public interface UploadCallback {
		void onSuccess(String responseString);

		void onFailure();
	}

	public static void postMultiPartImageUploadWithJoinrAuth(Uri fileUri, String url, UploadCallback uploadCallback) {
		// Passing true adds the session and device headers to the request.
		doImageUpload(createPostRequest(createMultipartRequestBody(fileUri), url, true), uploadCallback);
	}

	public static void doImageUpload(Uri fileUri, String url, UploadCallback uploadCallback) {
		doImageUpload(createRequestBody(fileUri), url, uploadCallback);
	}

	public static void doImageUpload(Bitmap bitmap, String url, UploadCallback uploadCallback) {
		RequestBody requestBody = createRequestBody(bitmap);
		// A null or recycled bitmap yields no body; the failure is still posted to the UI thread
		// so callers see the same thread as for network outcomes.
		if(requestBody == null) {
			AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadCallback.onFailure();
				}
			});
			return;
		}
		doImageUpload(requestBody, url, uploadCallback);
	}

	private static void doImageUpload(RequestBody requestBody, String url, UploadCallback uploadCallback) {
		// Passing false leaves out the session headers.
		doImageUpload(createPutRequest(requestBody, url, false), uploadCallback);
	}

	private static Request createPutRequest(RequestBody requestBody, String URL, boolean isJoinrApi) {
		// Sets Content-Type explicitly in addition to the body's own media type.
		return createRequestBuilder(URL, isJoinrApi)
				.addHeader("Content-Type", "image/jpeg")
				.put(requestBody)
				.build();
	}

	private static Request createPostRequest(RequestBody body, String URL, boolean isJoinrApi) {
		// No explicit Content-Type here; the multipart body supplies its own type with its
		// boundary.
		return createRequestBuilder(URL, isJoinrApi)
				.post(body)
				.build();
	}

	private static RequestBody createMultipartRequestBody(Uri fileUri) {
		return new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("image", "_tmp.jpeg", createRequestBody(fileUri))
				.build();
	}

	private static RequestBody createRequestBody(Uri fileUri) {
		// Only the Uri's path is used, and the file is read when the request is sent.
		return RequestBody.create(MediaType.parse("image/jpeg"), new File(fileUri.getPath()));
	}

	private static RequestBody createRequestBody(Bitmap bitmap) {
		if(bitmap == null || bitmap.isRecycled()) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compresses the whole bitmap in memory at JPEG quality 80 on a 0 to 100 scale.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray());
	}

	private static Request.Builder createRequestBuilder(String URL, boolean isJoinrApi) {
		Request.Builder builder = new Request.Builder().addHeader("Charset", "UTF-8");

		if(isJoinrApi) {
			Map<String, String> mapped = RequestBuilder.buildHeaders(SessionCompat.getAuthToken(), JoinrApp.getDeviceId(JoinrApp.getContext()), null, false);

			for (Map.Entry<String, String> entry : mapped.entrySet()) {
				// addHeader appends, so a name already present is sent twice rather than replaced.
				builder.addHeader(entry.getKey(), entry.getValue());
			}
		}

		return builder.url(URL);
	}

	private static void doImageUpload(Request request, UploadCallback listener) {
		new OkHttpClient()
				.newCall(request)
				.enqueue(
						new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
								AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onFailure();
									}
								});
							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {
								final String responseString;
								try {
									// The body is read here on OkHttp's background thread, so no
									// network reading happens on the UI thread.
									responseString = response.body().string();
								} catch (IOException e) {
									// A failed read takes the same path as a network failure.
									onFailure(call, e);
									return;
								}

								AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// A non-2xx status discards the body and reports
											// failure.
											if (response.isSuccessful()) {
												listener.onSuccess(responseString);

											} else {
												listener.onFailure();
											}
										} catch (Exception ex) {
											// An exception thrown inside listener.onSuccess is
											// caught here and reported as onFailure.
											listener.onFailure();
										}
									}
								});
							}
						});
	}
}
