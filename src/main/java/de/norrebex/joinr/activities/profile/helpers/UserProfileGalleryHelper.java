/*
 * Builds the header of a user's profile screen in ProfileActivity by writing directly to that
 * activity's views and reading its mCurrentUser. initGallery first shows a themed placeholder
 * background, then loads the background image and the circular avatar. After that it requests the
 * user's gallery images, drops the one that matches the preview image, and installs a sorted pager
 * adapter on the UI thread. Each image the pager loads hides the static background again, so the
 * pager replaces the placeholder. The helper keeps no state of its own beyond the activity
 * reference.
 */
package de.norrebex.joinr.activities.profile.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserProfileGalleryHelper {

    /**
     * Every method reads and writes the views and user of this activity, which is why each method
     * checks it for null first.
     */
    ProfileActivity mActivity;

    private UserProfileGalleryHelper(@NonNull ProfileActivity activity) {
        mActivity = activity;

    }

    /**
     * Creates a new, independent helper on each call; no instance is cached.
     */
    public static UserProfileGalleryHelper with(@NonNull ProfileActivity activity) {
        return new UserProfileGalleryHelper(activity);
    }


    public void initGalleryViews() {
        initGalleryViews(true);
    }

    /**
     * With true, the static background is hidden and the pager and its indicator are shown; with
     * false, the reverse happens.
     */
    private void initGalleryViews(boolean show) {
        if(mActivity != null) {
            if(show) {
                mActivity.userImageBackground.setVisibility(View.GONE);
                mActivity.galleryPager.setVisibility(View.VISIBLE);
                mActivity.galleryPagerIndicator.setVisibility(View.VISIBLE);
            } else {
                mActivity.userImageBackground.setVisibility(View.VISIBLE);
                mActivity.galleryPager.setVisibility(View.GONE);
                mActivity.galleryPagerIndicator.setVisibility(View.GONE);
            }
        }
    }

    public void initGallery() {

        // Without an activity or a user, nothing is loaded and no request is made.
        if(mActivity == null || mActivity.mCurrentUser == null) return;

        String userId = mActivity.mCurrentUser.getId();
        // The signed-in user's own profile is requested as "me" rather than by id; a null id is
        // passed through unchanged.
        if (userId != null && userId.equals(SessionCompat.getCurrentUserID())) userId = "me";

        // This is captured before the requests so both callbacks compare against the same id. When
        // it is null, no gallery image matches and none is removed.
        final String previewImageId = mActivity.mCurrentUser.getPreviewImage() != null ? mActivity.mCurrentUser.getPreviewImage().getId() : null;

        String profileImage = API.getProfileImageUrlx512(mActivity.mCurrentUser);
        try {
            // The placeholder goes up first so the header is not empty while the background URL is
            // fetched. Any failure in this block is swallowed, and the gallery request below still
            // runs.
            mActivity.userImageBackground.setVisibility(View.VISIBLE);
            mActivity.userImageBackground.setImageResource(JoinrThemeManager.getAttrResourceId(mActivity, R.attr.userBackgroundPlaceholder));
            // The URL arrives asynchronously. If it fails, the placeholder set above stays in
            // place.
            API.getProfileImageBackground(mActivity.mCurrentUser, new API.OnGetProfileImageBackgroundCallback() {
                @Override
                public void onSuccess(String url) {
                    try {
                        PicassoImageLoader.getInstance(mActivity).loadImage(url, mActivity.userImageBackground);
                    } catch(Exception e) {

                    }
                }

                @Override
                public void onError() {

                }
            });


            // A null or empty URL falls back to the blank drawable, so the avatar view always gets
            // an image.
            if(!TextUtils.isEmpty(profileImage)) {
                PicassoImageLoader.getInstance(mActivity).loadImageCircle(profileImage, mActivity.userImage);
            } else {
                PicassoImageLoader.getInstance(mActivity).loadImageCircle(R.drawable.ic_blank_picture, mActivity.userImage, null);
            }
        } catch(Exception e) {

        }

        UsersAPI.requestUserGetGalleryImages(userId, SessionCompat.getAuthToken(), new API.GalleryImagesCallback() {
            @Override
            public void onSuccess(@NonNull List<GalleryImage> galleryImages) {
                setupGallery(galleryImages);
            }

            @Override
            public void onFailure(@NonNull ApiErrorType errorType, int responseCode) {

                // Only a 500 response is logged, with the user id. Every other failure is ignored,
                // leaving the placeholder background as it is.
                switch (responseCode) {
                    case 500:
                        Crashlytics.log("GET users's gallery images failed with 500: user id: " + mActivity.mCurrentUser.getId());
                        return;
                }
            }

            private void setupGallery(@Nullable List<GalleryImage> galleryImages) {

                // A null list is treated as empty, so the code below can always call size() and
                // remove().
                if(galleryImages == null) {
                    galleryImages = new ArrayList<>();
                }

                // Walking from the end means that remove(i) cannot shift entries not yet visited.
                // The break removes at most one image, the last match: for [a, p, p] with preview
                // id p, the result is [a, p].
                for(int i = galleryImages.size() - 1; i >= 0; i--) {
                    GalleryImage tImage = galleryImages.get(i);
                    if(tImage != null && tImage.getId() != null && tImage.getId().equals(previewImageId)) {
                        galleryImages.remove(i);
                        break;
                    }
                }


                if (mActivity != null) {
                    final List<GalleryImage> finalGalleryImages = galleryImages;
                    // The callback is not assumed to run on the UI thread, so all view changes are
                    // posted there.
                    mActivity.runOnUiThread(() -> {


                        // If the gallery held only the preview image, removing it leaves 0
                        // entries. The placeholder is then reapplied, and the pager keeps whatever
                        // adapter it had.
                        if (finalGalleryImages.size() < 1) {
                            mActivity.userImageBackground.setImageResource(JoinrThemeManager.getAttrResourceId(mActivity, R.attr.userBackgroundPlaceholder));
                            return;
                        }
                            try {
                                // setData comes before sort so that the sort applies to these
                                // images. The preview id is also handed to the adapter.
                                mActivity.galleryPager.setAdapter(MultiplePicturesPagerAdapter.create(mActivity, mActivity.getSupportFragmentManager())
                                        .setAdapterTypeUser()
                                        .setPreviewImageId(previewImageId)
                                        .setOnShowFullscreenListener(new MultiplePicturesPagerAdapter.OnShowFullscreenListener() {
                                            @Override
                                            public void onShowFullscreen() {
                                                try {
                                                    // Marks the activity as showing the fullscreen
                                                    // gallery; any exception while setting it is
                                                    // ignored.
                                                    mActivity.mShowingFullscreenGallery = true;
                                                } catch(Exception e) {}
                                            }
                                        })
                                        .setOnImageLoadedListener(new MultiplePicturesPagerAdapter.OnImageLoadedListener() {
                                            @Override
                                            public void onImageLoaded(String url, boolean cacheImageLoaded) {
                                                // Runs for every loaded image, not just the first
                                                // one. The 500 ms delay keeps the background visible
                                                // briefly while the pager image appears.
                                                AsyncTaskManager.getInstance().runOnUiThread(() -> mActivity.userImageBackground.setVisibility(View.GONE), 500L);
                                            }
                                        })
                                        .setData(finalGalleryImages)
                                        .sort());
                                // Keeps up to 5 pages on each side of the current one alive, so
                                // swiping through a small gallery does not reload images.
                                mActivity.galleryPager.setOffscreenPageLimit(5);
                                mActivity.galleryPagerIndicator.setupWithViewPager(mActivity.galleryPager, true);

                                // With one image there is nothing to page through, so the
                                // indicator is hidden even if initGalleryViews made it visible.
                                if(finalGalleryImages.size() <= 1) {
                                    mActivity.galleryPagerIndicator.setVisibility(View.GONE);
                                }
                            } catch(Exception e) {
                                Logr.e("USER_GALLERY", "failed to set mAdapter: " + e.getLocalizedMessage());
                            }
                        });
                }

            }

        });

    }
}
