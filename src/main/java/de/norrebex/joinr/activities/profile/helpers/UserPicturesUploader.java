/*
 * Starts image picking and profile image uploads and deletions, and reports their results to a
 * static set of OnGalleryImagesListener shared by every instance. Uploads go to a foreground
 * service with the callback wrapped into the intent. For a Uri upload, listeners first get a
 * pending local image keyed by the upload request id, then either the uploaded image under the
 * same id, or a deletion of that id if fetching the server image fails. Deletions and preview
 * changes call the users API and turn failures into onImageActionWithError with an action code.
 * Listeners receive nothing unless added through registerCallback.
 */
package de.norrebex.joinr.activities.profile.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import de.norrebex.joinr.activities.CropImageActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.LocalGalleryImage;
import de.norrebex.joinr.api.models.UploadedLocalGalleryImage;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.ImageUploadRequestQueue;
import de.norrebex.joinr.services.ProfilePictureUploadIntentService;
import de.norrebex.joinr.services.ProfilePictureUploadService;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class UserPicturesUploader {

    /**
     * Action: add uploaded image to gallery
     */
    public static final String BROADCAST_ACTION_USER_GALLERY_IMAGE_ADDED = "de.norrebex.joinr.BROADCASTS.GROUP_GALLERY.USER.IMAGE_ADDED";
    /**
     * Action: remove deleted image from gallery
     */
    public static final String BROADCAST_ACTION_USER_GALLERY_IMAGE_DELETED = "de.norrebex.joinr.BROADCASTS.GROUP_GALLERY.USER.IMAGE_DELETED";

    /**
     * Action codes sent as the third argument of onImageActionWithError, telling listeners which
     * operation failed.
     */
    public static final int ERROR_CODE_SET_AS_PREVIEW = 0;
    public static final int ERROR_CODE_DELETE_IMAGE = 1;

    private static final String TAG = "USER_PIC_UPLOAD";

    /**
     * Static and shared by all instances, so a listener stays registered until unregisterCallback
     * removes it; as a HashSet, adding the same listener twice keeps one entry.
     */
    private static Set<OnGalleryImagesListener> sGalleryImagesListeners = new HashSet<>();

    /**
     * Activity used to start the picker activity and the upload services, and to send broadcasts.
     */
    private Activity mContext;

    private UserPicturesUploader(Activity context) {
        mContext = context;
    }

    /**
     * Each call wraps the given activity in a new instance, while results still go to the static
     * listener set.
     */
    public static UserPicturesUploader with(Activity context) {
        return new UserPicturesUploader(context);
    }

    /**
     * @param requestCode with which to start the activity
     */
    public void pickUserPicture(int requestCode) {
        // Launches CropImageActivity for a result, so the picked picture comes back through the
        // activity's result handling under requestCode; launch failures are only logged.
        try {
            Intent pictureChooserIntent = new Intent(mContext, CropImageActivity.class);
            mContext.startActivityForResult(pictureChooserIntent, requestCode);
        } catch (Exception e) {
            Logr.e(TAG, "failed to start pick picture intent: " + e.getLocalizedMessage());
        }
    }

    /**
     * @param requestCode with which to start the activity
     */
    public void pickUserPicture(int requestCode, CropImageActivity.LaunchType type) {
        try {
            Intent pictureChooserIntent = new Intent(mContext, CropImageActivity.class);
            // The launch type extra is the only difference from the one-argument overload.
            pictureChooserIntent.putExtra("launchType", type);
            mContext.startActivityForResult(pictureChooserIntent, requestCode);
        } catch (Exception e) {
            Logr.e(TAG, "failed to start pick picture intent: " + e.getLocalizedMessage());
        }
    }

    /**
     * Start upload service for file.
     * <br><br>
     * Notifies the registered listeners when the upload was queued and when the uploaded image is available.
     *
     * @param data Uri: of image file to upload.
     * @see #registerCallback(OnGalleryImagesListener)
     */
    public void doUserPictureGalleryUpload(@NonNull Uri data) {
        // A plain gallery upload never asks to become the preview.
        doUserPictureGalleryUpload(data, false);
    }

    public void doUserPictureGalleryUpload(@NonNull final Uri data, boolean setAsPreview) {
        // The upload is always marked as a gallery image, and setAsPreview reaches the service as
        // should_become_preview.
        startUserPictureUpload(data, true, setAsPreview, new API.ImageUploadRequestCallback() {
            @Override
            public void onSuccess(@NonNull ImageUploadRequest request) {
                // Runs once the request is queued. Listeners are told about the pending image,
                // then a single-use completion listener waits for the request to finish.
                Logr.e(TAG, "image upload request queued: " + request);

                // Each listener gets a pending LocalGalleryImage for the Uri keyed by the request
                // id; a throwing listener is skipped so the rest are still notified.
                for (OnGalleryImagesListener listener : sGalleryImagesListeners) {
                    try {
                        listener.onImageAdded(new LocalGalleryImage(data, request), request.getId());
                    } catch (Exception e) {
                        //ignore
                    }
                }

                //register on request completed callback
                ImageUploadRequestQueue.registerRequestCompletedSingleListener(request, new ImageUploadRequestQueue.RequestCompletedListener() {
                    // When the upload finishes, the resulting gallery image is fetched by the
                    // request id.
                    @Override
                    public void onRequestCompleted(@NonNull ImageUploadRequest request) {
                        Logr.e(TAG, "image upload request completed: " + request);
                        API.requestGetGalleryImageFromImageUploadRequest(request.getId(), new API.GalleryImageCallback() {
                            @Override
                            public void onSuccess(@NonNull GalleryImage galleryImage) {
                                // Invalid images are dropped without notifying anyone, so the
                                // pending local image remains. Valid ones are reported under the
                                // same request id as the pending image, letting listeners match
                                // the two.
                                if (galleryImage.isValid()) {
                                    for (OnGalleryImagesListener listener : sGalleryImagesListeners) {
                                        try {
                                            //the local image will definitely be added
                                            //-> pass the request id

                                            listener.onImageAdded(new UploadedLocalGalleryImage(galleryImage, data, request), request.getId());
                                        } catch (Exception e) {
                                            //ignore
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull ApiErrorType errorType, int errorCode) {
                                // the pending local image is removed from the gallery
                                for (OnGalleryImagesListener listener : sGalleryImagesListeners) {
                                    try {
                                        // Reporting the request id as deleted lets listeners drop
                                        // the entry they added under that id when the request was
                                        // queued.
                                        listener.onImageDeleted(request.getId());
                                    } catch (Exception e) {
                                        //ignore
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onRequestUpdated(@NonNull ImageUploadRequest request) {
                    }
                });
            }

            @Override
            public void onFailure(@NonNull ApiErrorType errorType, int errorCode) {
                // Queueing failures are only logged; listeners hear nothing and no pending image
                // exists.
                Logr.e(TAG, errorType + " " + errorCode);
            }
        });
    }

    /**
     * Bitmap upload through the intent service. No pending image is shown, and listeners hear only
     * of a valid result, keyed by the server image id rather than the request id. A failed fetch
     * is ignored.
     */
    public void doUserPictureGalleryDefaultUpload(@NonNull final Bitmap bitmap) {
        //start image upload request
        doUserPictureGalleryDefaultUpload(bitmap, new API.ImageUploadRequestCallback() {
            @Override
            public void onSuccess(@NonNull ImageUploadRequest request) {
                //register on request completed callback
                ImageUploadRequestQueue.registerRequestCompletedSingleListener(request, new ImageUploadRequestQueue.RequestCompletedListener() {
                    @Override
                    public void onRequestCompleted(@NonNull ImageUploadRequest request) {
                        Logr.e(TAG, "image upload request completed: " + request);
                        API.requestGetGalleryImageFromImageUploadRequest(request.getId(), new API.GalleryImageCallback() {
                            @Override
                            public void onSuccess(@NonNull GalleryImage galleryImage) {
                                if (galleryImage.isValid()) {
                                    for (OnGalleryImagesListener listener : sGalleryImagesListeners) {
                                        try {
                                            listener.onImageAdded(galleryImage, galleryImage.getId());
                                        } catch (Exception e) {
                                            //ignore
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull ApiErrorType errorType, int errorCode) {

                            }
                        });
                    }

                    @Override
                    public void onRequestUpdated(@NonNull ImageUploadRequest request) {
                    }
                });
            }

            @Override
            public void onFailure(@NonNull ApiErrorType errorType, int errorCode) {
                Logr.e(TAG, errorType + " " + errorCode);
            }
        });
    }

    /**
     * Passes the bitmap as an intent extra and, when given, the callback wrapped in
     * ImageUploadRequestCallbackX, then starts the service as a foreground service. Start failures
     * are logged and the callback is not called.
     */
    private void doUserPictureGalleryDefaultUpload(@NonNull final Bitmap data, API.ImageUploadRequestCallback callback) {
        try {
            Intent intent = new Intent(mContext, ProfilePictureUploadIntentService.class);
            intent.putExtra("data", data);
            if (callback != null) {
                intent.putExtra("callback", new API.ImageUploadRequestCallbackX(callback));
            }
            ContextCompat.startForegroundService(mContext, intent);
        } catch (Exception e) {
            Logr.e(TAG, "failed to start upload service: " + e.getLocalizedMessage());
        }
    }

    /**
     * Start upload service for file.
     *
     * @param data Uri: of image file to upload.
     */
    private void startUserPictureUpload(@NonNull final Uri data,
                                        boolean setAsGalleryImage, boolean setAsPreview,
                                        API.ImageUploadRequestCallback callback) {
        try {
            // Extras handed to the upload service are the gallery flag, the image Uri,
            // should_become_preview and the optional wrapped callback.
            Intent intent = new Intent(mContext, ProfilePictureUploadService.class);
            intent.putExtra("gallery", setAsGalleryImage);
            intent.putExtra("data", data);
            intent.putExtra("should_become_preview", setAsPreview);
            if (callback != null) {
                intent.putExtra("callback", new API.ImageUploadRequestCallbackX(callback));
            }
            ContextCompat.startForegroundService(mContext, intent);
        } catch (Exception e) {
            Logr.e(TAG, "failed to start upload service: " + e.getLocalizedMessage());
        }
    }

    /**
     * Delete a gallery image remotely.
     * <br><br>
     * Notifies the registered listeners of the result.
     */
    public void deleteUserGalleryImage(@NonNull final String imageId) {
        // On success every listener gets onImageDeleted with the same id, and a failure goes out
        // as an error with ERROR_CODE_DELETE_IMAGE.
        UsersAPI.requestUserDeleteGalleryImage(SessionCompat.getAuthToken(), imageId, new API.ApiCallback2() {
            @Override
            public void onSuccess() {
                try {
                    // Per-listener exceptions are swallowed so every listener is tried, and the
                    // outer catch only logs errors from the iteration itself.
                    for (OnGalleryImagesListener listener : sGalleryImagesListeners) {
                        try {
                            listener.onImageDeleted(imageId);
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                } catch (Exception e) {
                    Logr.e(TAG, "failed to send broadcast: " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                broadcastApiError(errorType, errorCode, ERROR_CODE_DELETE_IMAGE);
            }
        });
    }

    private void broadcastApiError(@Nullable ApiErrorType errorType, int errorCode, int actionCode) {
        // Listeners declare the type as non-null, so a missing type is reported as ERROR_UNKNOWN.
        if (errorType == null) {
            errorType = ApiErrorType.ERROR_UNKNOWN;
        }

        try {
            for (OnGalleryImagesListener listener : sGalleryImagesListeners) {
                try {
                    // The server error code goes in the second slot and the action code in the
                    // third.
                    listener.onImageActionWithError(errorType, errorCode, actionCode);
                } catch (Exception e) {
                    //ignore
                }
            }
        } catch (Exception e) {
            Logr.e(TAG, "failed to send broadcast: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends {"preview_image": id} as an update of the current user. Success broadcasts
     * PREVIEW_IMAGE_CHANGED with the new id. A failure, or a broadcast that throws, reaches
     * listeners with ERROR_CODE_SET_AS_PREVIEW.
     */
    public void setGalleryImageAsPreview(@NonNull final String newPreviewImageId) {
        //build request body
        JSONObject userJSON = new JSONObject();
        try {
            userJSON.put("preview_image", newPreviewImageId);
        } catch (Exception e) {
            // If building the body fails, the error is only logged and the update is still sent.
            Logr.e(TAG, "failed to set up json user object: " + e.getLocalizedMessage());
        }
        UsersAPI.requestUsersUpdateMe(SessionCompat.getAuthToken(), userJSON, new API.UserCallback2() {
            @Override
            public void onSuccess(@NonNull User user) {
                try {
                    mContext.sendBroadcast(new Intent("de.norrebex.joinr.BROADCASTS.MultiplePicturesPagerAdapter.PREVIEW_IMAGE_CHANGED")
                            .putExtra("preview_image", newPreviewImageId));
                } catch (Exception e) {
                    Logr.e(TAG, "error sending broadcast: " + e.getLocalizedMessage());
                    // A failed broadcast is reported to listeners as an unknown error with code 0,
                    // through the same path as a server failure.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                broadcastApiError(errorType, errorCode, ERROR_CODE_SET_AS_PREVIEW);
            }
        });
    }

    /**
     * Each registered listener receives the callbacks from every instance's operations until it is
     * unregistered.
     */
    public static void registerCallback(@NonNull OnGalleryImagesListener listener) {
        sGalleryImagesListeners.add(listener);
    }

    public static void unregisterCallback(@NonNull OnGalleryImagesListener listener) {
        sGalleryImagesListeners.remove(listener);
    }

    /**
     * Ids passed to onImageAdded and onImageDeleted are upload request ids or server image ids,
     * depending on which operation produced the call.
     */
    public interface OnGalleryImagesListener {

        void onImageAdded(@NonNull GalleryImage galleryImage, @NonNull String requestId);

        void onImageDeleted(@NonNull String deletedImageId);

        /**
         * errorCode carries the server error code, and errorAction carries one of the ERROR_CODE
         * constants.
         */
        void onImageActionWithError(@NonNull ApiErrorType errorType, int errorCode, int errorAction);

    }

}
