/*
 * Drives the gallery area of a GalleryTileView by switching it between a single group picture and
 * a paged gallery. It fetches the group's gallery images from the server and installs a pager
 * adapter whose add, delete and set-as-preview actions go to GroupPicturesUploader. In initGallery
 * the fallback picture is shown first, then the images are requested. On success or failure, one
 * list is built, with the group's profile image at the front when no valid preview image exists,
 * and the pager is revealed only after the adapter reports that the first image has loaded.
 * OnGalleryItemListener takes the uploader's results and applies them to the same adapter, and it
 * shares a loading dialog field that the delete action fills.
 */
package de.norrebex.joinr.tiles.views.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.tiles.views.local.GalleryTileView;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * helper class for all things Group Gallery related
 */
public class GroupGalleryHelper {
    private static final String TAG = "GROUP_EDIT_GALLERY";

    /**
     * The tile whose child views this helper shows, hides and fills; UI changes are posted through
     * it to its message queue instead of being applied directly.
     */
    GalleryTileView mTileView;

    private GroupGalleryHelper(@NonNull GalleryTileView tileView) {
        this.mTileView = tileView;
    }

    /**
     * Static factory that wraps the given tile in a new helper; the tile reference is the helper's
     * only state.
     */
    public static GroupGalleryHelper with(@NonNull GalleryTileView tileView) {
        return new GroupGalleryHelper(tileView);
    }

    /**
     * Only toggles visibility; it neither requests images nor touches the pager adapter.
     */
    public void showGallery(boolean shouldShow) {
        initGalleryViews(shouldShow);
    }

    /**
     * inits all the gallery related views
     */
    final void initGalleryViews(final boolean showGallery) {
        // A null tile makes this a no-op. The gallery branch hides the single picture and title
        // and shows the pager and indicator, and the other branch does the reverse. The delete
        // button stays hidden in both branches.
        if (mTileView != null) {
            mTileView.post(() -> {
                if (showGallery) {
                    mTileView.groupPicture.setVisibility(View.GONE);
                    mTileView.defaultPictureBtn.setVisibility(View.GONE);

                    mTileView.galleryPager.setVisibility(View.VISIBLE);
                    mTileView.galleryPagerIndicator.setVisibility(View.VISIBLE);
                    mTileView.titleText.setVisibility(View.GONE);
                    mTileView.deleteButton.setVisibility(View.GONE);
                } else { // hide the pager and show the simple pic
                    mTileView.groupPicture.setVisibility(View.VISIBLE);
                    mTileView.defaultPictureBtn.setVisibility(View.VISIBLE);

                    mTileView.galleryPager.setVisibility(View.GONE);
                    mTileView.galleryPagerIndicator.setVisibility(View.GONE);
                    mTileView.titleText.setVisibility(View.VISIBLE);
                    mTileView.deleteButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Always takes the loading path of initGallery, so calling it triggers a network request for
     * the group's images.
     */
    public void initGallery() {
        initGallery(true);
    }

    /**
     * Makes the single group picture visible and loads the 512 profile URL through Picasso when
     * that URL is non-empty; otherwise it sets the theme's group placeholder resource.
     */
    private void setGroupPictureFallback() {
        if (mTileView != null) {
            mTileView.post(() -> {
                try {
                    mTileView.groupPicture.setVisibility(View.VISIBLE);

                    String imageUrl = API.getProfileImageUrlx512(mTileView.getGroup());
                    if (!TextUtils.isEmpty(imageUrl)) {
                        PicassoImageLoader.getInstance(mTileView.getActivity()).loadImage(imageUrl, mTileView.groupPicture);
                    } else {
                        mTileView.groupPicture.setImageResource(JoinrThemeManager.getGroupBackgroundPlaceholderId(mTileView.getActivity()));
                    }

                } catch (Exception e) {
                    // Any failure while resolving or loading the picture hides it, so the
                    // exception never leaves the posted runnable.
                    mTileView.groupPicture.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * initializes the logic for the gallery. including an API call to get the backend data.
     */
    private void initGallery(final boolean showGallery) {
        // Without a tile or a group there is no id to request, so the method returns before any
        // visibility change.
        if (mTileView == null || mTileView.getGroup() == null) {
            return;
        }

        if (showGallery) {
            // The fallback picture is shown before the request so the tile has content during the
            // network call and after a failure.
            setGroupPictureFallback();

            // load group's gallery images from server.
            GroupsAPI.requestGetGroupGalleryImages(SessionCompat.getAuthToken(), mTileView.getGroup().getId(), new API.GalleryImagesCallback() {
                @Override
                public void onSuccess(@NonNull List<GalleryImage> galleryImages) {
                    setupGallery(galleryImages);
                }

                // Shared by both success and failure paths; on failure it receives null, so the
                // list it builds holds at most the generated profile image.
                private void setupGallery(@Nullable List<GalleryImage> galleryImages) {

                    if (galleryImages == null) {
                        galleryImages = new ArrayList<>();
                    }

                    // add the group's profile picture to the gallery items if no valid preview image is set.
                    if (mTileView.getGroup().getPreviewImage() == null
                            || !mTileView.getGroup().getPreviewImage().isValid()) {

                        // The profile image is inserted at index 0 only when the created image
                        // reports itself valid, so a group without a usable profile link gets no
                        // generated entry.
                        GalleryImage generatedImage = GalleryImage.createFromImageLink(mTileView.getGroup().getProfileImageLink(), "512x");
                        if (generatedImage.isValid()) {
                            galleryImages.add(0, generatedImage);
                        }
                    }


                    // The id of the first entry is the image that must finish loading before the
                    // pager is revealed; for example, when the profile image was prepended, its id
                    // is the one awaited.
                    final String previewImageId = galleryImages.size() > 0 ? galleryImages.get(0).getId() : "";

                    // This is a separate local because galleryImages is reassigned above, which
                    // keeps it from being captured by the posted lambda.
                    List<GalleryImage> finalGalleryImages = galleryImages;
                    mTileView.post(() -> {
                        try {
                            // The adapter is built in edit mode; its preview id comes from the
                            // group and is separate from previewImageId, which only decides when
                            // the pager is revealed.
                            mTileView.galleryPager.setAdapter(MultiplePicturesPagerAdapter.create(mTileView.getActivity(),
                                    mTileView.getActivity().getSupportFragmentManager())
                                    .setEditMode(true)
                                    .setBackgroundImageUrl(API.getProfileImageUrlx512(mTileView.getGroup()))
                                    .setAdapterTypeGroup()
                                    .setPreviewImageId(mTileView.getGroup().getPreviewImage() != null ? mTileView.getGroup().getPreviewImage().getId() : null)
                                    .setOnAddImageListener(() -> {
                                        // adds a new picture.
                                        try {
                                            // Errors while starting an add are swallowed, so a
                                            // failing tap cannot break the pager callback.
                                            mTileView.addGalleryImage();
                                        } catch (Exception ignored) {
                                        }
                                    })
                                    .setOnDeleteImageListener(new MultiplePicturesPagerAdapter.OnDeleteImageListener() {
                                        @Override
                                        public void onDeleteImage(@NonNull String imageId) {
                                            // delete the picture with the given id while showing a loading dialog.
                                            try {
                                                // The dialog is stored on the tile's
                                                // OnGalleryItemListener so that the listener can
                                                // dismiss it when the delete result or an error
                                                // arrives.
                                                mTileView.getGalleryItemListener().mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mTileView.getActivity());
                                                GroupPicturesUploader.with(mTileView.getActivity()).deleteGroupGalleryImage(mTileView.getGroup().getId(), imageId);
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        @Override
                                        public void onSetAsPreview(@NonNull String imageId) {
                                            try {
                                                // No loading dialog is shown here; a failure comes
                                                // back through onImageActionWithError with action 0.
                                                GroupPicturesUploader.with(mTileView.getActivity()).setGalleryImageAsPreview(mTileView.getGroup().getId(), imageId);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }).setOnImageLoadedListener(new MultiplePicturesPagerAdapter.OnImageLoadedListener() {
                                        @Override
                                        public void onImageLoaded(String currentImageId, boolean replaceablePic) {
                                            // show the gallery once the preview image is loaded.
                                            if (TextUtils.isEmpty(currentImageId) || currentImageId.equals(previewImageId)) {
                                                // The reveal runs 500 ms after the load report and
                                                // is posted on the group picture view; exceptions
                                                // inside it are swallowed.
                                                mTileView.groupPicture.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            initGalleryViews(true);
                                                        } catch (Exception ignored) {

                                                        }
                                                    }
                                                }, 500);
                                            }
                                        }
                                    }).setData(finalGalleryImages).sort());

                            // ViewPager keeps up to 15 pages on each side of the current one, so
                            // swiping within that range reuses pages instead of rebuilding them.
                            mTileView.galleryPager.setOffscreenPageLimit(15);
                            mTileView.galleryPagerIndicator.setupWithViewPager(mTileView.galleryPager, true);

                            // With no items, the indicator has nothing to show, so it is hidden
                            // even though the pager may still display the adapter's own content.
                            if (finalGalleryImages.size() == 0) {
                                mTileView.galleryPagerIndicator.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logr.e(TAG, "failed to set mAdapter: " + e.getLocalizedMessage());
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull ApiErrorType errorType, int responseCode) {
                    // Only responses with code 500 are logged to Crashlytics with the group id;
                    // every failure still shows the toast and builds the fallback gallery.
                    switch (responseCode) {

                        case 500:
                            Crashlytics.log("GET group's gallery images failed with 500: group id: " + mTileView.getGroup().getId());
                            break;
                        default:
                            break;
                    }

                    mTileView.post(() -> AndroidUtils.showLongToast(mTileView.getActivity(),
                            mTileView.getActivity().getString(R.string.toast_error_loading_gallery)));

                    // The fallback still installs an adapter, so the pager exists even when the
                    // request failed.
                    setupGallery(null); // adds group's profile picture to gallery items.
                }
            });
        } else {
            // Shows the single picture and hides the pager without making any request.
            initGalleryViews(false);
            setGroupPictureFallback();
        }

    }

    /**
     * Receives GroupPicturesUploader results for one tile and applies them to that tile's pager
     * adapter through the view's message queue. Results for a group other than the tile's current
     * group are ignored.
     */
    public static class OnGalleryItemListener implements GroupPicturesUploader.OnGalleryImagesListener {

        /**
         * Filled by the helper's delete action and dismissed here when a delete result or any
         * error arrives; it is not cleared afterwards.
         */
        ProgressDialog mLoadingDialog = null;

        private GalleryTileView mTileView;

        public OnGalleryItemListener(GalleryTileView tileView) {
            this.mTileView = tileView;
        }

        /**
         * called after successfully adding a new gallery image to the backend.
         *
         * @param createdImage the new Gallery Image created
         */
        @Override
        public void onImageAdded(@NonNull GalleryImage createdImage, @NonNull String formerImgUrl, @NonNull String groupId) {
            mTileView.post(() -> {
                try {
                    // The group id check drops callbacks that belong to another group, for example
                    // when the tile now shows a different group than the one the upload started
                    // for.
                    if (mTileView != null && mTileView.getGroup() != null
                            && groupId.equals(mTileView.getGroup().getId())) { // triggered for current group

                        // swap local image data with remote created data.
                        MultiplePicturesPagerAdapter adapter = (MultiplePicturesPagerAdapter) mTileView.galleryPager.getAdapter();
                        // A pager without an adapter, such as before the gallery request has
                        // finished, makes this a no-op.
                        if (adapter != null) {
                            adapter.addGalleryImage(createdImage, formerImgUrl);
                        }
                    }
                } catch (Exception e) {
                    Logr.e(TAG, "received callback but failed to load local gallery image: " + e.getLocalizedMessage());
                }
            });
        }

        /**
         * called after removing a selected picture from the gallery.
         *
         * @param removedImageId the image removed from the backend.
         * @param groupId        the group's id in which the image was removed.
         */
        @Override
        public void onImageDeleted(@NonNull String removedImageId, @NonNull String groupId) {
            mTileView.post(() -> {
                // The dialog is dismissed before the group check, so it closes even when the
                // result belongs to another group.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }

                try {
                    if (mTileView != null && mTileView.getGroup() != null
                            && groupId.equals(mTileView.getGroup().getId())) { // triggered for current group

                        MultiplePicturesPagerAdapter adapter = (MultiplePicturesPagerAdapter) mTileView.galleryPager.getAdapter();
                        if (adapter != null) {
                            // Removal is done by id in the adapter, and the group check above
                            // keeps it from touching another group's images.
                            adapter.removeGalleryImage(removedImageId);
                        }
                    }
                } catch (Exception e) {
                    Logr.e(TAG, "received callback but failed to remove gallery item: " + e.getLocalizedMessage());
                }
            });
        }

        @Override
        public void onImageActionWithError(@NonNull ApiErrorType apiErrorType, int responseCode, int action) {
            mTileView.post(() -> {

                // The dialog is dismissed first so that every error path, including the early
                // returns, closes it.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }

                // No-connection and timeout errors get their own dialog and end handling, whatever
                // the action was.
                switch (apiErrorType) {
                    case ERROR_NO_CONNECTION:
                        DialogUtils.showNoConnectionAlertDialog(mTileView.getActivity());
                        return;
                    case ERROR_TIMEOUT:
                        DialogUtils.showTimeoutAlertDialog(mTileView.getActivity());
                        return;
                }

                // Action 0 is a failed preview change: a broadcast announces the preview change
                // and then the generic alert follows. Action 1 is a failed delete: three error
                // types get specific messages and return, and other types fall through to the
                // generic alert. Any other action goes straight to the generic alert.
                switch (action) {

                    case 0: // preview image action
                        try {
                            mTileView.getActivity().sendBroadcast(new Intent("de.norrebex.joinr.BROADCASTS.MultiplePicturesPagerAdapter.PREVIEW_IMAGE_CHANGED"));
                        } catch (Exception e) {
                            Logr.e(TAG, "error sending broadcast: " + e.getLocalizedMessage());
                        }
                        break;

                    case 1: // Delete action error
                        switch (apiErrorType) {
                            case ERROR_NOT_PERMITTED:
                                DialogUtils.createAlertDialog(
                                        mTileView.getActivity(),
                                        mTileView.getActivity().getString(R.string.error_gallery_delete_img_not_allowed),
                                        false
                                );
                                return;
                            case ERROR_LEADER_PERMISSION_NEEDED:
                                DialogUtils.createAlertDialog(
                                        mTileView.getActivity(),
                                        mTileView.getActivity().getString(R.string.error_gallery_delete_img_not_the_leadr),
                                        false
                                );
                                return;
                            case ERROR_NOT_FOUND:
                                DialogUtils.createAlertDialog(
                                        mTileView.getActivity(),
                                        mTileView.getActivity().getString(R.string.error_gallery_delete_img_not_found),
                                        false
                                );
                                return;
                        }

                        break;
                }
                // Reached by every error the cases above did not handle with a return.
                DialogUtils.createDefaultAlertDialog(mTileView.getActivity(), false);
            });
        }
    }
}
