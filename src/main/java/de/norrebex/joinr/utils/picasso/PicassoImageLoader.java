/*
 * Loads images through one shared Picasso instance, backed by an OkHttp3 disk-cached downloader,
 * from URLs, resource ids and URIs. It can put them into ImageViews or return them as bitmaps,
 * optionally passed through CircleTransform, square-cropped or blurred. String-URL loads first try
 * the cache only with an offline policy, then retry with network access if that fails. The static
 * get* methods block the calling thread, while the loadBitmap* methods run them on an AsyncTask
 * thread pool and report through listeners on the UI thread. The invalidate* methods evict cached
 * entries so that the next load fetches them again.
 */
package de.norrebex.joinr.utils.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.commit451.nativestackblur.NativeStackBlur;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;

public class PicassoImageLoader {

	private final boolean			USE_GLIDE		= false;

	/**
	 * Created by the first getInstance call and then kept for the life of the process.
	 */
	private static PicassoImageLoader	msInstance		= null;

	private Picasso						mPicasso;
	private Context						mContext;

	private PicassoImageLoader(final Context context) {
		// The application context is held rather than the caller's context, so this long-lived
		// singleton does not keep an Activity alive.
		mContext = context.getApplicationContext();

		final Picasso.Builder builder = new Picasso.Builder(mContext);
		// The downloader's disk-cache limit is Integer.MAX_VALUE bytes (about 2 GiB), which in
		// practice leaves the cache unbounded.
		builder.downloader(new OkHttp3Downloader(mContext, Integer.MAX_VALUE));
		mPicasso = builder.build();
	}

	/**
	 * Only the context from the first call is used; contexts passed on later calls are ignored
	 * once the instance exists.
	 */
	public static PicassoImageLoader getInstance(final Context mContext) {
		if (msInstance == null) {
			msInstance = new PicassoImageLoader(mContext);
		}

		return msInstance;
	}

	/**
	 * Blocks until the bitmap is ready and returns null for a null or empty URL or when both
	 * attempts fail. Picasso's get() refuses to run on the main thread, and that exception is
	 * swallowed here, so a main-thread call also yields null.
	 */
	@SuppressWarnings("nls")
	public static Bitmap getImage(final Context mContext, final String imageUrl) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			try {
				// OFFLINE restricts the request to the caches, so a cache miss throws; the
				// exception is ignored and bitmap stays null, which triggers the network attempt
				// below.
				bitmap = getInstance(mContext).mPicasso.load(imageUrl).networkPolicy(NetworkPolicy.OFFLINE).get();
			} catch (final Exception e) {
			}

			// A recycled bitmap cannot be drawn, so it is treated like a miss and refetched.
			if (bitmap == null || bitmap.isRecycled()) {
				try {
					bitmap = getInstance(mContext).mPicasso.load(imageUrl).get();
				} catch (final Exception e) {
					bitmap = null;
				}
			}
		}

		return bitmap;
	}

	/**
	 * Like getImage, but scaled to cover size×size and then cropped around the centre. For
	 * example, 400×300 with size 100 uses scale max(100/400, 100/300) = 1/3, giving 133×100, which
	 * is then cropped to 100×100.
	 */
	@SuppressWarnings("nls")
	public static Bitmap getImageSquareCropped(final Context mContext, final int size, final String imageUrl) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			try {
				bitmap = getInstance(mContext).mPicasso.load(imageUrl).networkPolicy(NetworkPolicy.OFFLINE)
						.resize(size, size).centerCrop().get();
			} catch (final Exception e) {
			}

			if (bitmap == null || bitmap.isRecycled()) {
				try {
					bitmap = getInstance(mContext).mPicasso.load(imageUrl).resize(size, size).centerCrop().get();
				} catch (final Exception e) {
					bitmap = null;
				}
			}
		}

		return bitmap;
	}

	/**
	 * Same offline-then-network sequence as getImage, with the CircleTransform transformation
	 * applied on both attempts.
	 */
	public static Bitmap getImageCircle(final Context mContext, final String imageUrl) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			try {
				bitmap = getInstance(mContext).mPicasso.load(imageUrl).transform(CircleTransform.getInstance())
						.networkPolicy(NetworkPolicy.OFFLINE).get();
			} catch (final Exception e) {
			}

			if (bitmap == null || bitmap.isRecycled()) {
				try {
					bitmap = getInstance(mContext).mPicasso.load(imageUrl).transform(CircleTransform.getInstance())
							.get();
				} catch (final Exception e) {
					bitmap = null;
				}
			}
		}

		return bitmap;
	}

	/**
	 * Resources are local, so there is only one attempt and no offline step; a failure or a
	 * recycled result yields null.
	 */
	public static Bitmap getImageCircle(final Context context, final int imageResId) {
		Bitmap bitmap = null;
		try {
			bitmap = getInstance(context).mPicasso.load(imageResId).transform(CircleTransform.getInstance()).get();
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = null;
			}
		} catch (final Exception e) {
			bitmap = null;
		}

		return bitmap;
	}

	public void loadImage(final String path, final ImageView imageView) {
		loadImage(path, imageView, false, null);
	}

	public void loadImage(final String path, final ImageView imageView, final Callback callback) {
		loadImage(path, imageView, false, callback);
	}

	/**
	 * Asynchronous: returns at once, and the callback runs later, at most once per call. It gets
	 * onSuccess after either attempt succeeds, or onError for an empty path, a setup exception or
	 * a failed second attempt. For an empty path the view is left untouched.
	 */
	@SuppressWarnings({ "boxing", "nls" })
	public void loadImage(final String path, final ImageView imageView, final boolean noPlaceholder,
			final Callback callback) {
		if (!TextUtils.isEmpty(path)) {
			try {
				final RequestCreator requestOffline = mPicasso.load(path);
				requestOffline.networkPolicy(NetworkPolicy.OFFLINE);
				// MemoryPolicy.NO_CACHE skips both reading and writing the memory cache, so only
				// the disk cache is consulted here.
				requestOffline.memoryPolicy(MemoryPolicy.NO_CACHE);
				if (noPlaceholder) {
					requestOffline.noPlaceholder();
				}
				// fit() waits until the view has been measured and sizes the image to it; it works
				// only with into(ImageView), not with get().
				requestOffline.fit().centerCrop().into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						if (callback != null) {
							callback.onSuccess();
						}
					}

					@Override
					public void onError() {
						// Not available offline: load it again from the network
						try {
							final RequestCreator creator = mPicasso.load(path);
							// NO_CACHE skips the disk cache and forces a network fetch, so a stale
							// or unreadable cached file is not served again.
							creator.networkPolicy(NetworkPolicy.NO_CACHE);
							creator.memoryPolicy(MemoryPolicy.NO_CACHE);
							if (noPlaceholder) {
								creator.noPlaceholder();
							}
							creator.fit().centerCrop().into(imageView, new Callback() {
								@Override
								public void onSuccess() {
									if (callback != null) {
										callback.onSuccess();
									}
								}

								@Override
								public void onError() {
									if (callback != null) {
										callback.onError();
									}
								}
							});
						} catch (final Exception e) {
							if (callback != null) {
								callback.onError();
							}
						}
					}
				});
			} catch (final Exception e) {
				if (callback != null) {
					callback.onError();
				}
			}
		} else {
			if (callback != null) {
				callback.onError();
			}
		}
	}

	/**
	 * Alternative loader using Glide with a 10000 ms (10 s) timeout; the caller's Picasso Callback
	 * is adapted to Glide's listener.
	 */
	@SuppressWarnings({ "boxing", "nls" })
	public void loadImageGlide(final String path, final ImageView imageView, final boolean noPlaceholder,
			final Callback callback) {
		if (!TextUtils.isEmpty(path)) {
			try {
				Glide.with(mContext).load(path).apply(new RequestOptions().timeout(10000))
						.listener(new RequestListener<Drawable>() {

							@Override
							public boolean onResourceReady(final Drawable resource, final Object model,
									final Target<Drawable> target, final DataSource dataSource,
									final boolean isFirstResource) {
								if (callback != null) {
									callback.onSuccess();
								}

								// Returning false lets Glide go on and set the drawable into the
								// view; true would mean the listener had handled the target
								// itself.
								return false;
							}

							@Override
							public boolean onLoadFailed(@Nullable final GlideException e, final Object model,
									final Target<Drawable> target, final boolean isFirstResource) {
								if (callback != null) {
									callback.onError();
								}

								return false;
							}
						}).into(imageView);
			} catch (final Exception e) {
				if (callback != null) {
					callback.onError();
				}
			}
		} else {
			if (callback != null) {
				callback.onError();
			}
		}
	}

	/**
	 * Picasso.invalidate clears memory-cache entries for the URI; an empty path is skipped, and
	 * errors are ignored.
	 */
	public void invalidateImage(final String path) {
		try {
			if (!TextUtils.isEmpty(path)) {
				mPicasso.invalidate(path);
			}
		} catch (final Exception e) {}
	}

	/**
	 * Evicts every size variant of the group's profile image URL from the API helpers. The single
	 * try means an exception on one call skips the evictions after it.
	 */
	public void invalidateGroup(final Group group) {
		try {
			mPicasso.invalidate(API.getProfileImageUrlRaw(group));
			mPicasso.invalidate(API.getProfileImageUrlx512(group));
			mPicasso.invalidate(API.getProfileImageUrlx256(group));
			mPicasso.invalidate(API.getProfileImageUrlx128(group));
			mPicasso.invalidate(API.getProfileImageUrlx64(group));
		} catch (final Exception e) {}
	}

	/**
	 * Same five-variant eviction as invalidateGroup, for a user's profile image URLs.
	 */
	public void invalidateUser(final User user) {
		try {
			mPicasso.invalidate(API.getProfileImageUrlRaw(user));
			mPicasso.invalidate(API.getProfileImageUrlx512(user));
			mPicasso.invalidate(API.getProfileImageUrlx256(user));
			mPicasso.invalidate(API.getProfileImageUrlx128(user));
			mPicasso.invalidate(API.getProfileImageUrlx64(user));
		} catch (final Exception e) {}
	}

	public void loadImageCircle(final String imageUrl, final ImageView imageView) {
		loadImageCircle(imageUrl, imageView, null);
	}

	/**
	 * The first attempt is cache-only; the retry uses Picasso's default policies (memory, disk,
	 * then network), unlike loadImage's retry, which bypasses the disk cache. No fit() is applied,
	 * so the image is decoded at full size before the transformation.
	 */
	public void loadImageCircle(final String path, final ImageView imageView, final Callback callback) {
		if (!TextUtils.isEmpty(path)) {
			try {
				mPicasso.load(path).networkPolicy(NetworkPolicy.OFFLINE).transform(CircleTransform.getInstance())
						.into(imageView, new Callback() {
							@Override
							public void onSuccess() {
								if (callback != null) {
									callback.onSuccess();
								}
							}

							@Override
							public void onError() {
								try {
									mPicasso.load(path).transform(CircleTransform.getInstance()).into(imageView,
											new Callback() {
												@Override
												public void onSuccess() {
													if (callback != null) {
														callback.onSuccess();
													}
												}

												@Override
												public void onError() {
													if (callback != null) {
														callback.onError();
													}
												}
											});
								} catch (final Exception e) {
									if (callback != null) {
										callback.onError();
									}
								}
							}
						});
			} catch (final Exception e) {
				if (callback != null) {
					callback.onError();
				}
			}
		} else {
			if (callback != null) {
				callback.onError();
			}
		}
	}

	public void loadImage(final int resId, final ImageView imageView) {
		loadImage(resId, imageView, null);
	}

	/**
	 * Single attempt with no offline step; the wrapper lets callers pass a null callback.
	 */
	public void loadImage(final int resId, final ImageView imageView, final Callback callback) {
		mPicasso.load(resId).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	public void loadImageCircle(final int resId, final ImageView imageView, final Callback callback) {
		mPicasso.load(resId).transform(CircleTransform.getInstance()).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	public void loadImage(final Uri uri, final ImageView imageView) {
		loadImage(uri, imageView, null);
	}

	/**
	 * Same single-attempt pattern as the resource-id overload, for a content or file URI.
	 */
	public void loadImage(final Uri uri, final ImageView imageView, final Callback callback) {
		mPicasso.load(uri).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/**
	 * Adapts the simpler listener to the requestCode form by passing 0 and dropping the code on
	 * the way back.
	 */
	public void loadBitmap(final String path, @Nullable final OnBitmapListener listener) {
		loadBitmap(path, 0, new OnBitmapListener2() {
			@Override
			public void onBitmap(final int requestCode, @NonNull final Bitmap bitmap) {
				if (listener != null) {
					listener.onBitmap(bitmap);
				}
			}

			@Override
			public void onError(final int requestCode) {
				if (listener != null) {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Each call creates a new task, because an AsyncTask can be executed only once. The
	 * requestCode is returned unchanged, so one listener can tell concurrent requests apart.
	 */
	@SuppressWarnings("unchecked")
	public void loadBitmap(final String path, final int requestCode, @Nullable final OnBitmapListener2 listener) {
		new ImageLoader(mContext, requestCode).load(path, new ImageLoader.Callback() {
			@Override
			public void onLoaded(final int requestCode, @NonNull final Bitmap bitmap) {
				if (listener != null) {
					listener.onBitmap(requestCode, bitmap);
				}
			}

			@Override
			public void onFailure(final int requestCode) {
				if (listener != null) {
					listener.onError(requestCode);
				}
			}
		});
	}

	public void loadBitmapSquareCropped(final String path, final int size, @Nullable final OnBitmapListener listener) {
		loadBitmapSquareCropped(path, size, 0, new OnBitmapListener2() {
			@Override
			public void onBitmap(final int requestCode, @NonNull final Bitmap bitmap) {
				if (listener != null) {
					listener.onBitmap(bitmap);
				}
			}

			@Override
			public void onError(final int requestCode) {
				if (listener != null) {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Same flow as loadBitmap, but the task loads through getImageSquareCropped with the given
	 * size.
	 */
	@SuppressWarnings("unchecked")
	public void loadBitmapSquareCropped(final String path, final int size, final int requestCode,
			@Nullable final OnBitmapListener2 listener) {
		new SquareImageLoader(mContext, size, requestCode).load(path, new ImageLoader.Callback() {
			@Override
			public void onLoaded(final int requestCode, @NonNull final Bitmap bitmap) {
				if (listener != null) {
					listener.onBitmap(requestCode, bitmap);
				}
			}

			@Override
			public void onFailure(final int requestCode) {
				if (listener != null) {
					listener.onError(requestCode);
				}
			}
		});
	}

	public void loadBitmapBlurry(final String path, @Nullable final OnBitmapListener listener) {
		loadBitmapBlurry(path, 0, new OnBitmapListener2() {
			@Override
			public void onBitmap(final int requestCode, @NonNull final Bitmap bitmap) {
				if (listener != null) {
					listener.onBitmap(bitmap);
				}
			}

			@Override
			public void onError(final int requestCode) {
				if (listener != null) {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Same flow as loadBitmap, but the fetched bitmap is blurred on the background thread before
	 * delivery.
	 */
	@SuppressWarnings("unchecked")
	public void loadBitmapBlurry(final String path, final int requestCode, @Nullable final OnBitmapListener2 listener) {
		new BlurryImageLoader(mContext, requestCode).load(path, new ImageLoader.Callback() {
			@Override
			public void onLoaded(final int requestCode, @NonNull final Bitmap bitmap) {
				if (listener != null) {
					listener.onBitmap(requestCode, bitmap);
				}
			}

			@Override
			public void onFailure(final int requestCode) {
				if (listener != null) {
					listener.onError(requestCode);
				}
			}
		});
	}

	/**
	 * Runs the base fetch and then NativeStackBlur with radius 25 on the same worker thread. A
	 * null or recycled fetch, or any exception, ends in null, which onPostExecute reports as a
	 * failure.
	 */
	private static class BlurryImageLoader extends ImageLoader {
		public BlurryImageLoader(final Context context, final int requestCode) {
			super(context, requestCode);
		}

		@Nullable
		@Override
		protected Bitmap doInBackground(final Void... voids) {
			try {
				final Bitmap bitmap = super.doInBackground(voids);
				if (bitmap != null && !bitmap.isRecycled()) {
					return NativeStackBlur.process(bitmap, 25);
				}
			} catch (final Exception e) {}

			return null;
		}
	}

	/**
	 * Replaces only the fetch step, calling getImageSquareCropped instead of getImage; delivery is
	 * inherited from ImageLoader.
	 */
	private static class SquareImageLoader extends ImageLoader {
		private int mSize;

		public SquareImageLoader(final Context context, final int size, final int requestCode) {
			super(context, requestCode);

			mSize = size;
		}

		@Nullable
		@Override
		protected Bitmap doInBackground(final Void... voids) {
			try {
				return getImageSquareCropped(super.mContext, mSize, super.mPath);
			} catch (final Exception e) {
				return null;
			}
		}

	}

	/**
	 * One-shot background task. load stores the path and callback, then starts the task.
	 * doInBackground fetches off the main thread, which Picasso's blocking get() requires, and
	 * onPostExecute runs on the UI thread to route the result to the callback.
	 */
	private static class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

		private Context mContext;
		private String mPath;
		private int mRequestCode;
		private Callback mCallback;

		public ImageLoader(final Context context, final int requestCode) {
			mContext = context;
			mRequestCode = requestCode;
		}

		/**
		 * The path must be set before execution because doInBackground reads mPath; the no-path
		 * overload leaves it null, and getImage then returns null.
		 */
		public void load(final String path, @Nullable final Callback callback) {
			mPath = path;
			load(callback);
		}

		@SuppressWarnings("unchecked")
		protected final void load(@Nullable final Callback callback) {
			mCallback = callback;
			// The shared thread pool lets several loads run in parallel instead of queuing on
			// AsyncTask's serial default executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);

			// Null and recycled results both count as failures, so onLoaded is only called with a
			// bitmap that is not null and not recycled.
			if (bitmap != null && !bitmap.isRecycled()) {
				if (mCallback != null) {
					mCallback.onLoaded(mRequestCode, bitmap);
				}
			} else {
				if (mCallback != null) {
					mCallback.onFailure(mRequestCode);
				}
			}
		}

		@Nullable
		@Override
		protected Bitmap doInBackground(final Void... voids) {
			try {
				return getImage(mContext, mPath);
			} catch (final Exception e) {
				return null;
			}
		}

		/**
		 * Internal result channel that the public load methods convert into OnBitmapListener or
		 * OnBitmapListener2 calls.
		 */
		public interface Callback {
			void onLoaded(int requestCode, @NonNull Bitmap bitmap);

			void onFailure(int requestCode);
		}
	}

	/**
	 * Result listener for the methods without a request code; exactly one of the two methods is
	 * called per request.
	 */
	public interface OnBitmapListener {
		@SuppressWarnings("unused")
		void onBitmap(@NonNull Bitmap bitmap);

		void onError();
	}

	/**
	 * Result listener that also receives the caller's requestCode, unchanged, on both success and
	 * failure.
	 */
	public interface OnBitmapListener2 {
		@SuppressWarnings("unused")
		void onBitmap(int requestCode, @NonNull Bitmap bitmap);

		@SuppressWarnings("unused")
		void onError(int requestCode);
	}
}
