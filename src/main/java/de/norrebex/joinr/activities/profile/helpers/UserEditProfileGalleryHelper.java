/*
 * Drives the gallery part of an edit-profile dialog activity, reading and changing that activity's
 * views and current user directly. initGallery first shows a themed placeholder, background and
 * circular profile picture, then fetches the user's gallery, drops the preview image from it,
 * sorts it and feeds it into a pager adapter that is built once and only refreshed on later calls.
 * deleteCurrentImage hands the selected page's image to UserPicturesUploader. The nested
 * OnGalleryItemListener receives that uploader's add, delete and error callbacks and updates the
 * same pager, page indicator and background image on the UI thread.
 */
package de.norrebex.joinr.activities.profile.helpers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.profile.EditProfileDialogActivity;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.LocalGalleryImage;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserEditProfileGalleryHelper {

    private static final String TAG = "USER_EDIT_GALLERY";

    /**
     * Owning activity; most methods dereference its view fields and mCurrentUser directly, several
     * without a null check.
     */
    EditProfileDialogActivity mActivity;
    /**
     * Stays null until the first gallery load, successful or failed, builds it, and is reused
     * afterwards; initGallery also uses the null state to decide whether to show the loading
     * background.
     */
    MultiplePicturesPagerAdapter mPicturesAdapter = null;
    /**
     * Sorted gallery without the preview image; it is cleared and refilled in place on each load,
     * and this same list is what the adapter receives through setData when it is first created.
     */
    List<GalleryImage> mGalleryImages = new ArrayList<>();

    private UserEditProfileGalleryHelper(@NonNull EditProfileDialogActivity activity) {
        mActivity = activity;
    }

    /**
     * Each call creates a fresh helper that holds only the activity until initGallery builds the
     * adapter.
     */
    public static UserEditProfileGalleryHelper with(@NonNull EditProfileDialogActivity activity) {
        return new UserEditProfileGalleryHelper(activity);
    }

    /**
     * Switches the header to gallery mode by hiding the single background image and showing the
     * pager with its indicator and indicator background.
     */
    public void initGalleryViews() {
        initGalleryViews(true);
    }

    /**
     * true shows the pager views and hides the background image, and false does the opposite;
     * without an activity nothing happens.
     */
    private void initGalleryViews(boolean programmatically) {
        if (mActivity != null) {
            if (programmatically) {
                mActivity.backgroundImage.setVisibility(View.GONE);
                mActivity.galleryPager.setVisibility(View.VISIBLE);
                mActivity.galleryPagerIndicator.setVisibility(View.VISIBLE);
                mActivity.galleryPagerIndicatorBackground.setVisibility(View.VISIBLE);
            }
            else {
                mActivity.backgroundImage.setVisibility(View.VISIBLE);
                mActivity.galleryPager.setVisibility(View.GONE);
                mActivity.galleryPagerIndicator.setVisibility(View.GONE);
                mActivity.galleryPagerIndicatorBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without an activity or current user. The gallery request is asynchronous, so
     * the preview images appear first and the pager is filled later from the callback.
     */
    public void initGallery() {
        if (mActivity != null && mActivity.mCurrentUser != null) {
            final String uId = mActivity.mCurrentUser.getId();

            // Only on the first load is the background made visible as a loading picture; the
            // adapter's image-loaded listener hides it again.
            if (mPicturesAdapter == null) {
                //show loading picture
                mActivity.backgroundImage.setVisibility(View.VISIBLE);
            }

            loadPreviewImages();

            //load all pictures
            UsersAPI.requestUserGetGalleryImages(uId, SessionCompat.getAuthToken(), new API.GalleryImagesCallback() {
                @Override
                public void onSuccess(@NonNull List<GalleryImage> galleryImages) {
                    setupGallery(galleryImages);
                }

                @Override
                public void onFailure(@NonNull ApiErrorType errorType, int errorCode) {
                    // Every failure, 404 included, still builds an empty gallery below; only a 500
                    // is additionally logged to Crashlytics with the user id.
                    if (errorCode != 404) {
                        if (errorCode == 500) {
                            Crashlytics.log("GET users's gallery images failed with 500: user id: " + mActivity.mCurrentUser.getId());
                        }
                    }

                    setupGallery(null);
                }

                // Runs for both success and failure; a null list becomes an empty one so the
                // adapter is always created or refreshed.
                private void setupGallery(@Nullable List<GalleryImage> galleryImages) {
                    if (galleryImages == null) {
                        galleryImages = new ArrayList<>();
                    }

                    //remove preview image from list
                    final String previewImageId = mActivity.mCurrentUser.getPreviewImage() != null ? mActivity.mCurrentUser.getPreviewImage().getId() : null;
                    // Scans from the end and removes only the first match, because the preview is
                    // shown separately; for example ids [a, p, b] with preview p become [a, b].
                    // With no preview id the list is kept whole.
                    if (!TextUtils.isEmpty(previewImageId)) {
                        for(int i = galleryImages.size() - 1; i >= 0; i--) {
                            GalleryImage galleryImage = galleryImages.get(i);
                            if (galleryImage != null && previewImageId.equals(galleryImage.getId())) {
                                galleryImages.remove(i);
                                break;
                            }
                        }
                    }

                    //sort images
                    try {
                        // Replaces the contents in place rather than assigning a new list, so the
                        // list handed to the adapter on the first load is the one that changes on
                        // later loads.
                        mGalleryImages.clear();
                        mGalleryImages.addAll(MultiplePicturesPagerAdapter.sortGalleryImages(previewImageId, galleryImages));

                        // On the first load the adapter is built and the pager and indicator are
                        // wired once; later loads only update the preview id and notify the
                        // adapter.
                        if (mPicturesAdapter == null) {
                            //setup adapter
                            mPicturesAdapter = MultiplePicturesPagerAdapter
                                    .create(mActivity, mActivity.getSupportFragmentManager())
                                    .setAdapterTypeUser()
                                    .setPreviewImageId(previewImageId)
                                    .setData(mGalleryImages)
                                    .setOnImageLoadedListener((url, failure) -> {
                                        // Once an image has loaded, whether or not that load
                                        // failed, the loading background is hidden on the UI
                                        // thread after a delay of 500 as passed to
                                        // AsyncTaskManager.
                                        AsyncTaskManager.getInstance().runOnUiThread(() -> {
                                            //hide loading picture
                                            mActivity.backgroundImage.setVisibility(View.GONE);
                                        }, 500);
                                    });

                            mActivity.galleryPager.setAdapter(mPicturesAdapter);
                            // Keeps up to five pages on each side of the current one alive so
                            // swiping back and forth does not rebuild them.
                            mActivity.galleryPager.setOffscreenPageLimit(5);
                            // The true flag makes the indicator rebuild its tabs whenever the
                            // adapter's data changes.
                            mActivity.galleryPagerIndicator.setupWithViewPager(mActivity.galleryPager, true);
                        }
                        else {
                            //update previews
                            mPicturesAdapter.setPreviewImageId(previewImageId);
                            mPicturesAdapter.notifyDataSetChanged();
                            // Page bullets stay hidden while the gallery is empty.
                            mActivity.galleryPagerIndicator.setVisibility(0 < mGalleryImages.size() ? View.VISIBLE : View.GONE);
                        }
                    }
                    catch (Exception e) {
                        // A failure while sorting or building the adapter is only logged, and the
                        // pager is left as it was.
                        Logr.e(TAG, "failed to set mAdapter: " + e.getLocalizedMessage());
                    }
                }

            });
        }
    }

    /**
     * Shows the themed placeholder first and replaces it once the background URL arrives. The
     * profile picture uses the 512 URL or, when that is empty, a blank drawable. Any exception
     * here hides the background image.
     */
    private void loadPreviewImages() {
        try {
            mActivity.backgroundImage.setImageResource(JoinrThemeManager.getAttrResourceId(mActivity, R.attr.userBackgroundPlaceholder));

            //load background
            API.getProfileImageBackground(mActivity.mCurrentUser, new API.OnGetProfileImageBackgroundCallback() {

                @Override
                public void onSuccess(String url) {
                    try {
                        // Load errors are swallowed and leave the placeholder in place, and
                        // onError below likewise keeps it.
                        PicassoImageLoader.getInstance(mActivity).loadImage(url, mActivity.backgroundImage);
                    }
                    catch (Exception e) {}
                }

                @Override
                public void onError() {
                }
            });

            //load profile image
            final String imageURL = API.getProfileImageUrlx512(mActivity.mCurrentUser);
            if (!TextUtils.isEmpty(imageURL)) {
                PicassoImageLoader
                        .getInstance(mActivity)
                        .loadImageCircle(
                                imageURL,
                                mActivity.userImage
                        );
            }
            else {
                PicassoImageLoader
                        .getInstance(mActivity)
                        .loadImageCircle(
                                R.drawable.ic_blank_picture,
                                mActivity.userImage,
                                null
                        );
            }
        }
        catch (Exception e) {
            mActivity.backgroundImage.setVisibility(View.GONE);
        }
    }

    /**
     * The indicator's selected tab position is used as the adapter index of the visible page.
     * Nothing happens without an adapter or without an image at that position.
     */
    public void deleteCurrentImage() {
        MultiplePicturesPagerAdapter adapter = (MultiplePicturesPagerAdapter) mActivity.galleryPager.getAdapter();
        if (adapter != null) {
            GalleryImage galleryImage = adapter.getGalleryImage(mActivity.galleryPagerIndicator.getSelectedTabPosition());
            if (galleryImage != null) {
                // The loading dialog is stored on the activity's listener so that its
                // onImageDeleted or onImageActionWithError can dismiss it when the uploader
                // reports back.
                mActivity.mGalleryItemListener.mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mActivity);
                UserPicturesUploader.with(mActivity).deleteUserGalleryImage(galleryImage.getId());
            }
        }
    }

    /**
     * Gallery image listener: displays new and removes deleted images
     */
    public static class OnGalleryItemListener implements UserPicturesUploader.OnGalleryImagesListener {

        private EditProfileDialogActivity mActivity;
        /**
         * Set by deleteCurrentImage in the outer class and dismissed by the delete and error
         * callbacks; it stays null until a deletion starts.
         */
        private ProgressDialog mLoadingDialog = null;

        public OnGalleryItemListener(EditProfileDialogActivity activity) {
            mActivity = activity;
        }

        /**
         * Each handler posts its work with runOnUiThread before touching any view.
         */
        @Override
        public void onImageAdded(@NonNull GalleryImage galleryImage, @NonNull String requestId) {
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    try {
                        if (mActivity.galleryPager != null) {
                            // Images whose upload request asks to become the preview are not
                            // inserted into the pager; every other image, pending local or
                            // uploaded, is added under the given request id.
                            final boolean shouldBecomePreview = galleryImage instanceof LocalGalleryImage
                                    && ((LocalGalleryImage) galleryImage).getImageUploadRequest() != null
                                    && ((LocalGalleryImage) galleryImage).getImageUploadRequest().shouldBecomePreview();
                            if (!shouldBecomePreview) {
                                //insert added image
                                MultiplePicturesPagerAdapter adapter = (MultiplePicturesPagerAdapter) mActivity.galleryPager.getAdapter();
                                if (adapter != null) {
                                    // After the insert, bullets show for a non-empty gallery, and
                                    // getCount is one past the last index, which the pager clamps,
                                    // so the last page is shown.
                                    adapter.addGalleryImage(galleryImage, requestId);
                                    //show the page bullets
                                    mActivity.galleryPagerIndicator.setVisibility(0 < adapter.getCount() ? View.VISIBLE : View.GONE);
                                    //scroll to new item
                                    mActivity.galleryPager.setCurrentItem(adapter.getCount());
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Logr.e(TAG, "received callback but failed to load local gallery image: " + e.getLocalizedMessage());
                    }
                });
            }
        }

        @Override
        public void onImageDeleted(@NonNull String deletedImageId) {
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    // The dialog is dismissed on any deletion, including removal of a pending
                    // upload whose request failed.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }

                    try {
                        if (mActivity.galleryPager != null) {
                            //remove deleted image
                            MultiplePicturesPagerAdapter adapter = (MultiplePicturesPagerAdapter) mActivity.galleryPager.getAdapter();
                            if (adapter != null) {
                                // deletedImageId may be a gallery image id or, for a failed
                                // upload, the upload request id the pending image was added under.
                                // When the last image goes, the background image is shown again in
                                // place of the empty pager.
                                adapter.removeGalleryImage(deletedImageId);
                                //show the page bullets
                                mActivity.galleryPagerIndicator.setVisibility(0 < adapter.getCount() ? View.VISIBLE : View.GONE);

                                //show default user pic if this was the last image
                                mActivity.backgroundImage.setVisibility(0 < adapter.getCount() ? View.GONE : View.VISIBLE);
                            }
                        }
                    }
                    catch (Exception e) {
                        Logr.e(TAG, "received callback but failed to remove gallery item: " + e.getLocalizedMessage());
                    }
                });
            }
        }

        /**
         * The third argument holds the action code passed by
         * UserPicturesUploader.broadcastApiError, either ERROR_CODE_SET_AS_PREVIEW or
         * ERROR_CODE_DELETE_IMAGE, and not a server error code.
         */
        @Override
        public void onImageActionWithError(@NonNull ApiErrorType errorType, int httpCode, int errorCode) {
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }

                    // Connection and timeout problems get their own dialogs whatever the action
                    // was; every other error type is handled by action below.
                    switch (errorType) {
                        case ERROR_NO_CONNECTION:
                            DialogUtils.showNoConnectionAlertDialog(mActivity);
                            break;
                        case ERROR_TIMEOUT:
                            DialogUtils.showTimeoutAlertDialog(mActivity);
                            break;
                        default:
                            switch (errorCode) {
                                case UserPicturesUploader.ERROR_CODE_SET_AS_PREVIEW:
                                    try {
                                        // A failed preview change still broadcasts
                                        // PREVIEW_IMAGE_CHANGED, without a preview_image extra,
                                        // and then falls through to the generic alert dialog.
                                        mActivity.sendBroadcast(new Intent("de.norrebex.joinr.BROADCASTS.MultiplePicturesPagerAdapter.PREVIEW_IMAGE_CHANGED"));
                                    }
                                    catch (Exception e) {
                                        Logr.e(TAG, "error sending broadcast: " + e.getLocalizedMessage());
                                    }
                                    break;
                                case UserPicturesUploader.ERROR_CODE_DELETE_IMAGE:
                                    // Only not-permitted and not-found deletions get specific
                                    // messages and return early; other delete errors, like unknown
                                    // action codes, reach the generic dialog.
                                    switch (errorType) {
                                        case ERROR_NOT_PERMITTED:
                                            DialogUtils.createAlertDialog(mActivity,
                                                    mActivity.getResources().getString(R.string.error_gallery_user_delete_img_not_allowed),
                                                    false);
                                            return;
                                        case ERROR_NOT_FOUND:
                                            DialogUtils.createAlertDialog(mActivity,
                                                    mActivity.getResources().getString(R.string.error_gallery_user_delete_img_not_found),
                                                    false);
                                            return;
                                    }
                            }
                            DialogUtils.createDefaultAlertDialog(mActivity, false);
                            break;
                    }
                });
            }
        }
    }

}
