package de.norrebex.joinr.activities.groups.overview.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import de.norrebex.joinr.activities.CropImageActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.LocalGalleryImage;
import de.norrebex.joinr.api.models.UploadedLocalGalleryImage;
import de.norrebex.joinr.caches.ImageUploadRequestQueue;
import de.norrebex.joinr.services.GroupPictureUploadService;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Helper class to:
 * - pick a group picture
 * - upload a picture for the group gallery (requests chained: upload pic -> wait until upload request is processed -> get gallery image from image upload request)
 * - start image upload: use {@link ImageUploadRequest} / {@link GalleryImage} and {@link de.norrebex.joinr.services.GroupPictureUploadService}
 * - delete gallery images and set a gallery image as group preview
 * - supporting a callback interface for those actions
 */
public class GroupPicturesUploader {

    /**
     * Tag shared by every log line this helper writes.
     */
    private static final String TAG = "GROUP_PIC_UPLOAD";

    public static final String BROADCAST_ACTION_GROUP_GALLERY_IMAGE_ADDED = "de.norrebex.joinr.BROADCASTS.GROUP_GALLERY.GROUP.IMAGE_ADDED";
    public static final String BROADCAST_ACTION_GROUP_GALLERY_IMAGE_DELETED = "de.norrebex.joinr.BROADCASTS.GROUP_GALLERY.GROUP.IMAGE_DELETED";

    /**
     * Error codes tell listeners which action failed. They arrive as the third argument of
     * onImageActionWithError, and the HTTP code arrives as the second.
     */
    public static final int ERROR_CODE_SET_AS_PREVIEW = 0;
    public static final int ERROR_CODE_DELETE_IMAGE = 1;

    private Activity mContext;

    /**
     * Static set shared by every instance and every activity. A listener keeps receiving calls
     * until it is unregistered. Registering the same listener twice still gives one call per
     * event.
     */
    private static Set<OnGalleryImagesListener> sGalleryImagesListeners = new HashSet<>();


    /**
     * Callback onImageAdded, onImageDeleted, onImageActionWithError
     */
    public interface OnGalleryImagesListener {

        void onImageAdded(@NonNull GalleryImage image, @NonNull String image_id, @NonNull String group_id);

        void onImageDeleted(@NonNull String image_id, @NonNull String group_id);

        void onImageActionWithError(@NonNull ApiErrorType error_type, int error_code, int error_action);
    }

    /**
     * Only reachable through with(), so each use gets a fresh instance bound to one activity.
     */
    private GroupPicturesUploader(Activity context) {
        mContext = context;
    }


    /**
     * Unified function to use this helper class functionality. Stores a reference to the activity to prevent window token issues
     * @param a given activity context (Activity, not fragment)
     */
    public static GroupPicturesUploader with(Activity a) {
        return new GroupPicturesUploader(a);
    }


    /**
     * @see #sGalleryImagesListeners
     */
    public static void registerCallback(@NonNull OnGalleryImagesListener l) {
        sGalleryImagesListeners.add(l);
    }

    public static void unregisterCallback(@NonNull OnGalleryImagesListener l) {
        sGalleryImagesListeners.remove(l);
    }



    /**
     * Start activity to request group picture
     * @param resultCode request code for activity result
     */
    public void pickGroupPicture(int resultCode) {
        try {
            // The result comes back to this activity's onActivityResult under the given request
            // code. If the start fails, the exception is only logged and no result ever arrives.
            final Intent intent = new Intent(mContext, CropImageActivity.class);
            intent.putExtra("fromGroup", true);
            mContext.startActivityForResult(intent, resultCode);

        } catch (final Exception e) {
            Logr.e(TAG, "failed to start pick picture intent: " + e.getLocalizedMessage());
        }

    }

    /**
     * Start upload for given group and image uri
     * Start image upload by hitting the service and inform registered listeners.
     * First the service creates an image upload request. When this request is finished, we request the finished gallery image and pass it to the listeners
     *
     */
    public void doGroupPictureGalleryUpload(@NonNull final String groupID, @NonNull final Uri data) {

        // The true flag marks this as a gallery upload; the single upload passes false.
        startGroupPictureUpload(groupID, data, true, new API.ImageUploadRequestCallback() {
            @Override
            public void onSuccess(@NonNull final ImageUploadRequest imageUploadRequest) {
                Logr.e(TAG, "image upload request queued: " + imageUploadRequest);

                // inform registered listeners - add 'fake' pending image to gallery
                for (OnGalleryImagesListener l : sGalleryImagesListeners) {

                    // Each listener has its own try so one throwing listener does not stop the
                    // others.
                    try {
                        l.onImageAdded(new LocalGalleryImage(data, imageUploadRequest), imageUploadRequest.getId(), groupID);
                    } catch (Exception e) {};
                }

                // register one-shot listener
                ImageUploadRequestQueue.registerRequestCompletedSingleListener(imageUploadRequest, new ImageUploadRequestQueue.RequestCompletedListener() {
                    @Override
                    public void onRequestUpdated(@NonNull ImageUploadRequest imageUploadRequest) {

                    }

                    @Override
                    public void onRequestCompleted(@NonNull final ImageUploadRequest imageUploadRequest) {
                        Logr.e(TAG, "image upload request completed: " + imageUploadRequest);

                        API.requestGetGalleryImageFromImageUploadRequest(imageUploadRequest.getId(), new API.GalleryImageCallback() {
                            @Override
                            public void onSuccess(@NonNull GalleryImage galleryImage) {

                                // An invalid gallery image triggers no second onImageAdded, so the
                                // placeholder stays as it is.
                                if (galleryImage.isValid()) {
                                    // inform registered listeners - update gallery image
                                    for (OnGalleryImagesListener l : sGalleryImagesListeners) {
                                        try {
                                            l.onImageAdded(new UploadedLocalGalleryImage(galleryImage, data, imageUploadRequest), imageUploadRequest.getId(), groupID);
                                        } catch (Exception e) {};
                                    }

                                }
                            }


                            @Override
                            public void onFailure(@NonNull final ApiErrorType error_type, int http_code) {
                                Logr.e(TAG, "" + error_type + " " + http_code);

                                // inform registered listeners - remove pending image from gallery
                                for (OnGalleryImagesListener l : sGalleryImagesListeners) {
                                    try {
                                        l.onImageDeleted(imageUploadRequest.getId(), groupID);
                                    } catch (Exception e) {};
                                }
                            }
                        });

                    }
                });

            }

            @Override
            public void onFailure(@NonNull ApiErrorType error_type, int http_code) {
                // A failure to queue is only logged, and listeners get no placeholder and no
                // error.
                Logr.e(TAG, "" + error_type + " " + http_code);

            }


        });

    }


    /**
     * Start upload for given group and image uri, without adding the image to the group gallery
     */
    public void doGroupPictureSingleUpload(@NonNull final String groupID, @NonNull final Uri data) {

        // With no callback, listeners never hear about single uploads.
        startGroupPictureUpload(groupID, data, false, null);
    }

    private void startGroupPictureUpload(@NonNull final String groupID, @NonNull final Uri data, final boolean addtoGallery, final API.ImageUploadRequestCallback callback) {

        try {
            final Intent intent = new Intent(mContext, GroupPictureUploadService.class);

            intent.putExtra("gallery", addtoGallery);
            intent.putExtra("data", data);
            intent.putExtra("groupID", groupID);

            // The callback is wrapped so it can be carried as an intent extra.
            if (callback != null)
                intent.putExtra("callback", new API.ImageUploadRequestCallbackX(callback));

            // On Android 8 and later the service must promote itself to foreground shortly after
            // starting. On older versions this is a plain startService.
            ContextCompat.startForegroundService(mContext, intent);
        } catch (final Exception e) {
            Logr.e(TAG, "failed to start upload service: " + e.getLocalizedMessage());
        }
    }


    /**
     * Start delete image request (and inform listeners either on success or failure)
     */
    public void deleteGroupGalleryImage(@NonNull final String groupID, @NonNull final String imageID) {

        GroupsAPI.requestDeleteGroupGalleryImage(SessionCompat.getAuthToken(), groupID, imageID, new API.ApiCallback2() {
            @Override
            public void onSuccess() {
                try {
                    // inform registered listeners - delete image from gallery
                    for (OnGalleryImagesListener l : sGalleryImagesListeners) {
                        try {
                            l.onImageDeleted(imageID, groupID);
                        } catch (Exception e) {};
                    }

                } catch (Exception e) {
                    Logr.e(TAG, "failed to send broadcast: " + e.getLocalizedMessage());
                }
            }


            @Override
            public void onFailure(ApiErrorType error_type, int http_code) {
                // Delete failures reach listeners through onImageActionWithError with
                // ERROR_CODE_DELETE_IMAGE.
                broadcastApiError(error_type, http_code, ERROR_CODE_DELETE_IMAGE);
            }
        });
    }

    // broadcast - error action failed caused by specific error type/code
    private void broadcastApiError(@Nullable ApiErrorType error_type, int http_code, int action_code) {

        // Replaced so listeners always get a non-null error type, as their parameter requires.
        if (null == error_type) error_type = ApiErrorType.ERROR_UNKNOWN;

        try {
            // inform registered listeners - action failed
            for (OnGalleryImagesListener l : sGalleryImagesListeners) {
                try {
                    l.onImageActionWithError(error_type, http_code, action_code);
                } catch (Exception e) {};
            }

        } catch (Exception e) {
            Logr.e(TAG, "failed to send broadcast: " + e.getLocalizedMessage());
        }
    }

    /**
     * Update given group: "preview_image": <image id>
     *
     * @param group_id specified group id
     * @param picture_id specified gallery image id
     *
     */
    public void setGalleryImageAsPreview(@NonNull final String group_id, @NonNull final String picture_id) {

        JSONObject updatedGroupJson = new JSONObject();
        try {
            // If this put fails, the update below is still sent with an empty JSON object.
            updatedGroupJson.put("preview_image", picture_id);
        } catch (Exception e){
            Logr.e(TAG, "failed to set up json group object: " + e.getLocalizedMessage());
        }

        GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), group_id, updatedGroupJson, new API.GroupSingleCallback() {
            @Override
            public void onSuccess(Group group) {

                try {
                    // A preview change goes out as a system broadcast on this action string, not
                    // through the registered listeners.
                    mContext.sendBroadcast(new Intent("de.norrebex.joinr.BROADCASTS.MultiplePicturesPagerAdapter.PREVIEW_IMAGE_CHANGED")
                            .putExtra("preview_image", picture_id));

                } catch (Exception e){
                    Logr.e(TAG, "error sending broadcast: " + e.getLocalizedMessage());
                    // A failed broadcast is reported to listeners as ERROR_UNKNOWN with HTTP code
                    // 0.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }


            @Override
            public void onFailure(ApiErrorType error_type, int http_code) {
                broadcastApiError(error_type, http_code, ERROR_CODE_SET_AS_PREVIEW);
            }
        });

    }

}
