/*
 * Pages a gallery of images in a ViewPager, one fragment per image, with an extra trailing page
 * for adding an image in edit mode. The adapter is configured through chained setters. getItem
 * then packs the current settings and the image at an index into fragment arguments and attaches
 * listeners that route page clicks back to the adapter's list and on to the caller's listeners.
 * Each PictureFragment rebuilds its state from those arguments when its view is created, loads its
 * image with Picasso, and listens for a preview-changed broadcast to refresh its set-as-preview
 * button. Adding or removing images calls notifyDataSetChanged, and because getItemPosition
 * returns POSITION_NONE every page is then rebuilt.
 */
package de.norrebex.joinr.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.LocalGalleryImage;
import de.norrebex.joinr.api.models.UploadedLocalGalleryImage;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.dialogs.GalleryFullScreenDialog;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MultiplePicturesPagerAdapter extends FragmentStatePagerAdapter {


    public interface OnAddImageListener  {
        void onAddImage();
    }

    public interface OnCloseListener  {
        void onClose();
    }

    /**
     * Receives both the confirmed delete of an image and the request to make an image the preview,
     * each with the image's id.
     */
    public interface OnDeleteImageListener  {
        void onDeleteImage(@NonNull String imageId);
        void onSetAsPreview(@NonNull String imageId);
    }

    public interface OnShowFullscreenListener  {
        void onShowFullscreen();
    }

    /**
     * Called once per page when its image finishes loading or fails to load, and with a null id
     * and false for an empty add page.
     */
    public interface OnImageLoadedListener  {
        void onImageLoaded(String imageId, boolean isPreviewImage);
    }

    /**
     * Page-to-adapter callbacks. The index is the page position fixed when getItem built the page.
     */
    private interface OnImageClickListener  {
        void onImageClicked(int index);
        void onImageSelectedAsPreview(int index);
        void onDeleteButtonClicked(int index);
    }

    /**
     * Every PictureFragment registers for this action; the extra named preview_image carries the
     * new preview id.
     */
    public static final String ACTION_PREVIEW_IMAGE_CHANGED = "de.norrebex.joinr.BROADCASTS.MultiplePicturesPagerAdapter.PREVIEW_IMAGE_CHANGED";

    /**
     * One pager page. All its settings arrive as arguments so the page can be rebuilt from saved
     * state, while its listeners are attached separately by the adapter.
     */
    public static class PictureFragment extends Fragment {

        private final static String TAG = "GALLERY_PAGER_FRAGMENT";
        /**
         * Argument keys that getItem writes and init reads back.
         */
        private final static String ARG_IMAGE_INDEX = "imageIndex";
        private final static String ARG_FULLSCREEN = "fullscreen";
        private final static String ARG_GALLERY_IMAGE = "galleryImage";
        private final static String ARG_EDIT_MODE = "editMode";
        private final static String ARG_BACKGROUND_IMAGE = "backgroundImageURL";
        private final static String ARG_PREVIEW_IMAGE_ID = "previewImageId";
        private final static String ARG_ADAPTER_TYPE = "adapterType";
        private final static String ARG_LIMIT_REACHED = "limitReached";
        /**
         * Bound in onCreateView; these stay null until then.
         */
        @BindView(R.id.picture)
        ImageView picture;
        @BindView(R.id.picture_progress)
        View pictureProgress;
        @BindView(R.id.background)
        View background;
        @BindView(R.id.background_white)
        View backgroundWhite;
        @BindView(R.id.add_image_img)
        ImageView addImageButton;
        @BindView(R.id.picture_overlay)
        View pictureOverlay;
        @BindView(R.id.delete_button)
        View deleteButton;
        @BindView(R.id.delete_button_img)
        ImageView deleteButtonImg;
        @BindView(R.id.home_button)
        View homeButton;
        @BindView(R.id.home_button_img)
        ImageView homeButtonImg;
        @BindView(R.id.home_button_progress)
        ProgressBar homeButtonProgress;
        @BindView(R.id.hint)
        TextView hintText;
        @BindView(R.id.uploading_indicator)
        View uploadingIndicator;

        private View rootView;

        /**
         * Copies of the arguments taken in init. IMAGE_IS_LOCAL and IMAGE_IS_LOCAL_ONLY are
         * derived from the image's class rather than read from the arguments.
         */
        private int IMAGE_INDEX;
        private boolean IMAGE_IS_LOCAL;
        private boolean IMAGE_IS_LOCAL_ONLY;
        private GalleryImage GALLERY_IMAGE;
        private boolean EDIT_MODE;
        private boolean FULLSCREEN;
        private String BACKGROUND_IMAGE_URL;
        private String PREVIEW_IMAGE_ID;
        private AdapterType ADAPTER_TYPE;
        private boolean LIMIT_REACHED;

        /**
         * Set by the adapter after instantiation. Each use checks for null because a restored page
         * has none until instantiateItem supplies them.
         */
        private OnImageClickListener mOnImageClickListener;
        private OnImageLoadedListener mOnImageLoadedListener;

        public PictureFragment() {

        }

        public PictureFragment setOnImageClickListener(OnImageClickListener listener) {
            mOnImageClickListener = listener;
            return this;
        }

        public PictureFragment setOnImageLoadedListener(OnImageLoadedListener listener) {
            mOnImageLoadedListener = listener;
            return this;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // Registered per fragment instance and paired with the unregister in onDestroy. A
                // failure, such as a null context, is only logged so the fragment is still
                // created.
                getContext().registerReceiver(RECEIVER_PREVIEW_IMAGE_CHANGED, new IntentFilter(ACTION_PREVIEW_IMAGE_CHANGED));
            }catch (Exception e) {
                Logr.e(TAG, e.getLocalizedMessage());
            }
        }


        @Override
        public void onDestroy() {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which this catch absorbs.
                getContext().unregisterReceiver(RECEIVER_PREVIEW_IMAGE_CHANGED);
            }catch (Exception e) {
                Logr.e(TAG, e.getLocalizedMessage());
            }
            super.onDestroy();
        }

        /**
         * Lets a page react when a new preview image is announced, by storing the new id and
         * redrawing the home button.
         */
        private final BroadcastReceiver RECEIVER_PREVIEW_IMAGE_CHANGED = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && ACTION_PREVIEW_IMAGE_CHANGED.equals(intent.getAction())) {
                    String newPreviewId = intent.getStringExtra("preview_image");
                    if (newPreviewId != null) {
                        //write preview image to arguments, s.t. it persists
                        if (getArguments() != null) {
                            // Writing the id into the arguments keeps it when the view is rebuilt,
                            // because init reads PREVIEW_IMAGE_ID back from the arguments.
                            getArguments().putString(ARG_PREVIEW_IMAGE_ID, newPreviewId);
                        }
                        PREVIEW_IMAGE_ID = newPreviewId;
                    }
                    //update current home button
                    checkHomeButton();
                }
            }
        };

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the page view itself.
            rootView = inflater.inflate(R.layout.item_picture_viewpager, container, false);
            // Must run before init, which uses the bound views.
            ButterKnife.bind(this, rootView);

            init();
            return rootView;
        }

        /**
         * Reads the arguments and wires the clicks. It then takes one of two paths: a real image
         * is loaded into picture, or the page becomes the add page, or a limit hint, over a
         * background.
         */
        private void init() {

            ViewUtils.setOnClickBackgroundColorAnimation(deleteButton, homeButton);

            Bundle args = getArguments();
            // The arguments must be present; getItem always passes a bundle through
            // Fragment.instantiate.
            IMAGE_INDEX = args.getInt(ARG_IMAGE_INDEX, 0);
            FULLSCREEN = args.getBoolean(ARG_FULLSCREEN, false);
            GALLERY_IMAGE = (GalleryImage) args.getSerializable(ARG_GALLERY_IMAGE);
            EDIT_MODE = args.getBoolean(ARG_EDIT_MODE, false);
            BACKGROUND_IMAGE_URL = args.getString(ARG_BACKGROUND_IMAGE, null);
            PREVIEW_IMAGE_ID = args.getString(ARG_PREVIEW_IMAGE_ID, null);
            ADAPTER_TYPE = (AdapterType) args.getSerializable(ARG_ADAPTER_TYPE);
            LIMIT_REACHED = args.getBoolean(ARG_LIMIT_REACHED, false);


            // Example: a LocalGalleryImage that is not an UploadedLocalGalleryImage is local only
            // and gets the uploading indicator below. An UploadedLocalGalleryImage is local but
            // not local only.
            IMAGE_IS_LOCAL = GALLERY_IMAGE != null && GALLERY_IMAGE instanceof LocalGalleryImage;
            IMAGE_IS_LOCAL_ONLY  = (IMAGE_IS_LOCAL && !(GALLERY_IMAGE instanceof UploadedLocalGalleryImage));

            // Fullscreen fits the whole image and drops the white backdrop, while inline pages
            // crop the image to fill.
            if (FULLSCREEN) {
                picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                backgroundWhite.setVisibility(View.GONE);
            }else {
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                backgroundWhite.setVisibility(View.VISIBLE);
            }

            // The listeners report IMAGE_INDEX, the position fixed when the page was built, not
            // the pager's current position.
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnImageClickListener != null) mOnImageClickListener.onImageClicked(IMAGE_INDEX);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnImageClickListener != null) mOnImageClickListener.onDeleteButtonClicked(IMAGE_INDEX);
                }
            });

            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner and dimming stay until checkHomeButton resets them, which
                    // happens when the preview-changed broadcast arrives.
                    if (mOnImageClickListener != null) {
                        mOnImageClickListener.onImageSelectedAsPreview(IMAGE_INDEX);
                        //progress bar indication
                        homeButtonProgress.setVisibility(View.VISIBLE);
                        homeButton.setAlpha(0.5f);
                    }
                }
            });

            //check home button
            checkHomeButton();

            // A missing or invalid image falls through to the add-page branch.
            if (GALLERY_IMAGE != null && GALLERY_IMAGE.isValid()) {
                String imageUrl = null;
                try {
                    // Local images load from their uri, remote ones from the full resource URL
                    // with a null size argument. If anything in this block throws, imageUrl is
                    // reset to null and the button setup that follows is skipped.
                    imageUrl = IMAGE_IS_LOCAL ? ((LocalGalleryImage) GALLERY_IMAGE).getImageUri().toString() : GALLERY_IMAGE.getFullResourceURL(null);

                    // Local-only images are dimmed and their delete and preview buttons are
                    // disabled.
                    if (IMAGE_IS_LOCAL_ONLY) {
                        deleteButton.setEnabled(false);
                        homeButton.setEnabled(false);
                        uploadingIndicator.setVisibility(View.VISIBLE);
                        pictureOverlay.setVisibility(View.VISIBLE);
                        pictureOverlay.setAlpha(0.5f);
                    }else {
                        deleteButton.setEnabled(true);
                        homeButton.setEnabled(true);
                        uploadingIndicator.setVisibility(View.GONE);
                        pictureOverlay.setVisibility(View.GONE);
                    }

                    // Delete shows only in edit mode and only for images that are not local only.
                    deleteButton.setVisibility((EDIT_MODE && !IMAGE_IS_LOCAL_ONLY) ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    imageUrl = null;
                }

                final String imageID = GALLERY_IMAGE.getId();

                // Uses equals on the stored preview id, so a null preview id never matches.
                final boolean isPreviewImage = (PREVIEW_IMAGE_ID != null && PREVIEW_IMAGE_ID.equals(GALLERY_IMAGE.getId()));
                // The preview image starts without a spinner; other images show one until the load
                // finishes.
                pictureProgress.setVisibility(isPreviewImage ? View.GONE : View.VISIBLE);
                hintText.setVisibility(View.GONE);
                hintText.setTextColor(ContextCompat.getColor(getContext(), FULLSCREEN ? R.color.white : R.color.blue));
                // Both outcomes report the same id and preview flag to the load listener, so a
                // caller waiting on the preview image is told even when loading fails.
                PicassoImageLoader.getInstance(getContext()).loadImage(imageUrl, picture, new Callback() {
                    @Override
                    public void onSuccess() {
                        picture.setVisibility(View.VISIBLE);
                        pictureProgress.setVisibility(View.GONE);
                        if (mOnImageLoadedListener != null) {
                            mOnImageLoadedListener.onImageLoaded(imageID, isPreviewImage);
                        }
                    }

                    @Override
                    public void onError() {
                        picture.setVisibility(View.GONE);
                        pictureProgress.setVisibility(View.GONE);
                        Logr.e("GALLERY_ADAPTER", "error loading image");
                        hintText.setText(R.string.gallery_hint_error_loading_image);
                        hintText.setVisibility(View.VISIBLE);
                        if (mOnImageLoadedListener != null) {
                            mOnImageLoadedListener.onImageLoaded(imageID, isPreviewImage);
                        }
                    }
                });
            } else {
                // Empty slot: the picture is cleared to transparent and the load listener gets a
                // null id, so callers still see one callback for this page.
                picture.setVisibility(View.VISIBLE);
                picture.setImageResource(android.R.color.transparent);
                pictureProgress.setVisibility(View.GONE);
                if (mOnImageLoadedListener != null) {
                    mOnImageLoadedListener.onImageLoaded(null, false);
                }

                //check if the gallery limit has been reached, before showing buttons that allow to add an image
                if (LIMIT_REACHED) {
                    // At the limit the add button is hidden and a hint states the limit instead.
                    addImageButton.setVisibility(View.GONE);
                    pictureOverlay.setAlpha(0.5f);
                    int limit = 0;
                    int resId = R.string.gallery_hint_limit_reached;
                    try {

                        // Switching on a null ADAPTER_TYPE throws NullPointerException, which the
                        // catch turns into a hidden hint. The values 15 and 5 repeat those in
                        // isGalleryLimitReached and must stay in step with them.
                        switch (ADAPTER_TYPE) {
                            case ADAPTER_TYPE_GROUP:
                                resId = R.string.gallery_hint_limit_reached_group;
                                limit = 15;
                                break;
                            case ADAPTER_TYPE_USER:
                                resId = R.string.gallery_hint_limit_reached_user;
                                limit = 5;
                                break;
                        }

                        // Example: a group page formats gallery_hint_limit_reached_group with 15.
                        hintText.setText(String.format(Locale.getDefault(),getResources().getString(resId), limit));
                        hintText.setVisibility(View.VISIBLE);
                    }catch (Exception e) {
                        hintText.setVisibility(View.GONE);
                    }
                }else {
                    addImageButton.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);
                    // Tints the add icon white in fullscreen and blue inline, matching the hint
                    // colour set for images.
                    addImageButton.setColorFilter(ContextCompat.getColor(getContext(), FULLSCREEN ? R.color.white : R.color.blue));
                }


                //lets try to fetch the appropriate image, if none is set
                if (!TextUtils.isEmpty(BACKGROUND_IMAGE_URL) && !FULLSCREEN){
                    // Inline add pages show a blurred copy of the background image. Any failure
                    // here is ignored, leaving the transparent picture set above.
                    try {
                        PicassoImageLoader.getInstance(getContext()).loadBitmapBlurry(BACKGROUND_IMAGE_URL, new PicassoImageLoader.OnBitmapListener() {

                            @Override
                            public void onBitmap(@NonNull Bitmap bitmap) {
                                try {
                                    picture.setImageBitmap(bitmap);
                                    pictureOverlay.setVisibility(View.VISIBLE);
                                }catch (Exception e) {

                                }
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }catch (Exception e) {

                    }
                }else {
                    try {
                        // Otherwise, and always in fullscreen, the theme's group placeholder is
                        // shown under the overlay.
                        picture.setImageResource(JoinrThemeManager.getGroupBackgroundPlaceholderId(getActivity()));
                        pictureOverlay.setVisibility(View.VISIBLE);
                    }catch (Exception e) {

                    }
                }
            }
        }

        /**
         * Clears the pending state left by a home-button click, then shows the button only in edit
         * mode for a real image, with the active icon when this image is the current preview.
         * Local-only images keep the button but hide its icon. Any failure hides the button.
         */
        private void checkHomeButton() {
            try {
                homeButtonProgress.setVisibility(View.GONE);
                homeButton.setAlpha(1.0f);
                if (EDIT_MODE && GALLERY_IMAGE != null) {
                    homeButton.setVisibility(View.VISIBLE);
                    // Unlike init, this also treats an empty preview id as no preview.
                    boolean isPreviewImage = !TextUtils.isEmpty(PREVIEW_IMAGE_ID) && PREVIEW_IMAGE_ID.equals(GALLERY_IMAGE.getId());
                    homeButtonImg.setImageResource(isPreviewImage ? R.drawable.gallery_icon_set_as_preview_active : R.drawable.gallery_icon_set_as_preview_inactive);
                    if (IMAGE_IS_LOCAL_ONLY) {
                        homeButtonImg.setVisibility(View.GONE);
                    }
                } else{
                    homeButton.setVisibility(View.GONE);
                }
            }catch (Exception e) {
                Logr.e(TAG, "unable to set home button icon: " + e.getLocalizedMessage());
                homeButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Selects the gallery limit, 15 for groups and 5 for users, and the wording of the hints and
     * the delete confirmation.
     */
    public enum AdapterType {ADAPTER_TYPE_GROUP, ADAPTER_TYPE_USER}

    private Context mContext;
    private List<GalleryImage> mGalleryImages;
    private OnAddImageListener mOnAddImageListener;
    private OnCloseListener mOnCloseListener;
    private OnDeleteImageListener mOnDeleteImageListener;
    private OnShowFullscreenListener mOnShowFullscreenListener;
    private OnImageLoadedListener mOnImageLoadedListener;

    /**
     * Settings copied into every page's arguments by getItem. Changes reach pages that already
     * exist only when those pages are rebuilt.
     */
    private boolean mFullScreenMode = false;
    private boolean mEditMode = false;
    private String mBackgroundImageUrl = null;
    private String mPreviewImageId = null;
    private AdapterType mAdapterType = AdapterType.ADAPTER_TYPE_GROUP;

    /**
     * Private; instances come from create and are configured through the chained setters.
     */
    private MultiplePicturesPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    public static MultiplePicturesPagerAdapter create(Context context, FragmentManager fm) {
        return new MultiplePicturesPagerAdapter(context, fm);
    }

    public MultiplePicturesPagerAdapter setAdapterTypeGroup() {
        mAdapterType = AdapterType.ADAPTER_TYPE_GROUP;
        return this;
    }

    public MultiplePicturesPagerAdapter setAdapterTypeUser() {
        mAdapterType = AdapterType.ADAPTER_TYPE_USER;
        return this;
    }

    public MultiplePicturesPagerAdapter setAdapterType( @NonNull AdapterType type) {
        mAdapterType = type;
        return this;
    }

    /**
     * Turns on the fullscreen layout in pages, and makes a picture click close the view instead of
     * opening the fullscreen dialog.
     */
    public MultiplePicturesPagerAdapter setBackgroundForFullscreenMode() {
        mFullScreenMode = true;
        return this;
    }

    public MultiplePicturesPagerAdapter setEditMode(boolean editModeEnabled) {
        mEditMode = editModeEnabled;
        return this;
    }


    public MultiplePicturesPagerAdapter setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
        return this;
    }

    public MultiplePicturesPagerAdapter setOnAddImageListener(OnAddImageListener listener) {
        mOnAddImageListener = listener;
        return this;
    }

    public MultiplePicturesPagerAdapter setOnDeleteImageListener(OnDeleteImageListener listener) {
        mOnDeleteImageListener = listener;
        return this;
    }

    public MultiplePicturesPagerAdapter setOnShowFullscreenListener(OnShowFullscreenListener listener) {
        mOnShowFullscreenListener = listener;
        return this;
    }


    public MultiplePicturesPagerAdapter setOnImageLoadedListener(OnImageLoadedListener listener) {
        mOnImageLoadedListener = listener;
        return this;
    }

    /**
     * Keeps the caller's list object itself, so sort and the add and remove methods change that
     * same list. It does not notify, so call notifyDataSetChanged after it on an adapter already
     * in use.
     */
    public MultiplePicturesPagerAdapter setData(@Nullable List<GalleryImage> galleryImages) {
        mGalleryImages = galleryImages;
       return this;
    }

    /**
     * Uses mPreviewImageId as it is set at this moment, so call setPreviewImageId before sort.
     */
    public MultiplePicturesPagerAdapter sort() {
        mGalleryImages = sortGalleryImages(mPreviewImageId, mGalleryImages);
        return this;
    }

    /**
     * Sorts in place and returns the same list: the preview image first, then the newest updatedAt
     * first. Example: with preview id B and A updated later than C, the order is B, A, C. An
     * exception in a comparison, such as from a null element or date, makes that pair compare as
     * equal. Null lists and lists of size 0 or 1 are returned untouched.
     */
    public static List<GalleryImage> sortGalleryImages(@Nullable final String previewImageId, List<GalleryImage> galleryImages) {
        if (galleryImages != null && galleryImages.size() > 1) {
            Collections.sort(galleryImages, new Comparator<GalleryImage>() {
                @Override
                public int compare(GalleryImage lhs, GalleryImage rhs) {
                    try {

                        if (lhs.isValid() && (previewImageId != null && previewImageId.equals(lhs.getId()))) {
                            return -1;
                        } else if (rhs.isValid() && (previewImageId != null && previewImageId.equals(rhs.getId()))) {
                            return 1;
                        }

                        // The operands are reversed so that later dates sort first.
                        return rhs.getUpdatedAtDate().compareTo(lhs.getUpdatedAtDate());
                    } catch (Exception e) {
                        return 0;
                    }

                }
            });
        }
        return galleryImages;
    }

    public MultiplePicturesPagerAdapter setBackgroundImageUrl(@Nullable String backgroundImageUrl) {
        mBackgroundImageUrl = backgroundImageUrl;
        return this;
    }

    public MultiplePicturesPagerAdapter setPreviewImageId(@Nullable String previewImageId) {
        mPreviewImageId = previewImageId;
        return this;
    }

    /**
     * Adds or replaces an image, using the image's own id as the id to match.
     */
    private void addGalleryImage(@NonNull GalleryImage galleryImage) {
        addGalleryImage(galleryImage, galleryImage.getId());
    }

    /**
     * Replaces the last entry whose id equals oldId, or inserts the image at the front when none
     * matches. A caller can therefore swap in an entry whose id changed by passing the old id.
     */
    public synchronized void addGalleryImage(@NonNull GalleryImage galleryImage, @NonNull String oldId) {
        if (mGalleryImages == null) mGalleryImages = new ArrayList<>();
        boolean foundEntry = false;
        for (int i=mGalleryImages.size()-1; i>=0; i--) {
            GalleryImage candidate = mGalleryImages.get(i);
            if (candidate != null && candidate.getId() != null && candidate.getId().equals(oldId)) {
                mGalleryImages.set(i, galleryImage);
                foundEntry = true;
                break;
            }
        }
        if (!foundEntry) {
            mGalleryImages.add(0, galleryImage);
        }
        try {
            //check if a cached image should be refreshed
            String cachedUrl;
            // An entry keyed by the image's uploader is set to null when it equals this image's
            // URL for size 512x.jpg. Errors from this check are ignored.
            cachedUrl = API.sUserFirstGalleryImages.get(galleryImage.getUploader());
            String newUrl = galleryImage.getFullResourceURL("512x.jpg");
            if (newUrl != null && newUrl.equals(cachedUrl)) {
                //delete value from cache
                API.sUserFirstGalleryImages.put(galleryImage.getUploader(), null);
            }
        }catch (Exception e) {

        }
        // Notifies even when the cache step failed.
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with this id, first clearing the same cache entry that
     * addGalleryImage checks. A null list or an unknown id does nothing.
     */
    public synchronized void removeGalleryImage(@NonNull String imageId) {
        if (mGalleryImages != null) {
            for (int i = 0; i < mGalleryImages.size(); i++) {
                GalleryImage galleryImage = mGalleryImages.get(i);
                if (galleryImage != null && galleryImage.getId() != null && galleryImage.getId().equals(imageId)) {
                    try {
                        //check if a cached image should be refreshed
                        String cachedUrl;
                        cachedUrl = API.sUserFirstGalleryImages.get(galleryImage.getUploader());
                        String currentImageUrl = galleryImage.getFullResourceURL("512x.jpg");
                        if (currentImageUrl != null && currentImageUrl.equals(cachedUrl)) {
                            //delete value from cache
                            API.sUserFirstGalleryImages.put(galleryImage.getUploader(), null);
                        }
                    }catch (Exception e) {

                    }
                    // The index overload does the notify; the break stops the loop over the now
                    // shifted list.
                    removeGalleryImage(i);
                    break;
                }
            }
        }
    }

    /**
     * Relies on GalleryImage equality and notifies only when something was removed.
     */
    public void removeGalleryImage(@NonNull GalleryImage galleryImage) {
        if (mGalleryImages != null) {
            if (mGalleryImages.remove(galleryImage)) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public void removeGalleryImage(int index) {
        if (mGalleryImages != null) {
            if (mGalleryImages.remove(index) != null) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a new page from the adapter's current settings and the image at index. An index equal
     * to the list size leaves ARG_GALLERY_IMAGE out, so that page becomes the add page.
     */
    @Override
    public Fragment getItem(int index) {
        Bundle args = new Bundle();
        args.putBoolean(PictureFragment.ARG_FULLSCREEN, mFullScreenMode);
        args.putBoolean(PictureFragment.ARG_EDIT_MODE, mEditMode);
        args.putInt(PictureFragment.ARG_IMAGE_INDEX, index);
        args.putString(PictureFragment.ARG_BACKGROUND_IMAGE, mBackgroundImageUrl);
        args.putString(PictureFragment.ARG_PREVIEW_IMAGE_ID, mPreviewImageId);
        args.putSerializable(PictureFragment.ARG_ADAPTER_TYPE, mAdapterType);
        args.putBoolean(PictureFragment.ARG_LIMIT_REACHED, isGalleryLimitReached());

        if (mGalleryImages != null && mGalleryImages.size() > index) {
            GalleryImage galleryImage = mGalleryImages.get(index);
            if (galleryImage != null) {
                args.putSerializable(PictureFragment.ARG_GALLERY_IMAGE, galleryImage);
                // Images without an id get edit mode switched off, which hides their delete and
                // home buttons.
                if (TextUtils.isEmpty(galleryImage.getId())) {
                    args.putBoolean(PictureFragment.ARG_EDIT_MODE, false);
                }
            }
        }

        // The listeners are set on the instance, not in the arguments, so a page the pager
        // restores from state comes back without them.
        Fragment fragment = Fragment.instantiate(mContext, PictureFragment.class.getName(), args);
        ((PictureFragment)fragment).setOnImageLoadedListener(new OnImageLoadedListener() {
            @Override
            public void onImageLoaded(String imageId, boolean isPreviewImage) {
                if (mOnImageLoadedListener != null) {
                    mOnImageLoadedListener.onImageLoaded(imageId, isPreviewImage);
                }
            }
        });
        ((PictureFragment)fragment).setOnImageClickListener(new OnImageClickListener() {
            @Override
            public void onImageClicked(int index) {
                // A click on a real image; a click on the trailing add page goes to the else
                // branch.
                if (mGalleryImages != null && mGalleryImages.size() > index) {
                    //in fullscreen mode a click closes, otherwise the fullscreen gallery is opened
                    if (mFullScreenMode) {
                        if (mOnCloseListener != null) {
                            mOnCloseListener.onClose();
                        }
                    }else {
                        try {
                            // The list is cast to Serializable for the extra. If that cast or
                            // starting the dialog throws, the catch skips both the dialog and the
                            // fullscreen listener.
                            mContext.startActivity(new Intent(mContext, GalleryFullScreenDialog.class)
                                    .putExtra("index", index)
                                    .putExtra("data", (Serializable) mGalleryImages)
                                    .putExtra("editMode", mEditMode)
                                    .putExtra("adapterType", mAdapterType)
                            );

                            if (mOnShowFullscreenListener != null) {
                                mOnShowFullscreenListener.onShowFullscreen();
                            }
                        }catch (Exception e) {
                        }
                    }
                }else {
                    // Example: with 3 images in edit mode the add page has index 3, so only that
                    // index triggers onAddImage, and only while below the limit.
                    if (((mGalleryImages != null) ? mGalleryImages.size() : 0) == index && mOnAddImageListener != null && !isGalleryLimitReached()) {
                        mOnAddImageListener.onAddImage();
                    }
                }
            }

            @Override
            public void onImageSelectedAsPreview(int index) {
                if (mGalleryImages != null && mGalleryImages.size() > index) {
                    GalleryImage galleryImage = mGalleryImages.get(index);
                    // Only valid images can become the preview.
                    if (galleryImage != null && galleryImage.isValid() && mOnDeleteImageListener != null) {
                        mOnDeleteImageListener.onSetAsPreview(galleryImage.getId());
                    }
                }
            }

            @Override
            public void onDeleteButtonClicked(final int index) {
                if (mGalleryImages != null && mGalleryImages.size() > index) {
                    final String imageId = mGalleryImages.get(index).getId();
                    Logr.e("GROUP_GALLERY", "delete img with id: " + imageId);
                    int messageId = R.string.confirmation_gallery_delete_image;
                    // The later assignment wins: the user type picks the profile text, the group
                    // type the group text, and anything else keeps the generic text.
                    messageId = (mAdapterType == AdapterType.ADAPTER_TYPE_GROUP) ? R.string.group_edit_confirmation_gallery_delete_image : messageId;
                    messageId = (mAdapterType == AdapterType.ADAPTER_TYPE_USER) ? R.string.profile_edit_confirmation_gallery_delete_image : messageId;
                    // A yes only forwards the id to the delete listener; the list itself is not
                    // changed here.
                    new AlertDialog.Builder(mContext)
                            .setTitle(null)
                            .setMessage(messageId)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mOnDeleteImageListener != null) {
                                        mOnDeleteImageListener.onDeleteImage(imageId);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

            }
        });

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Pages restored from saved state were not built by getItem and carry no listeners.
        if (item instanceof PictureFragment && ((PictureFragment) item).mOnImageClickListener == null) {
            PictureFragment source = (PictureFragment) getItem(position);
            ((PictureFragment) item).setOnImageClickListener(source.mOnImageClickListener)
                    .setOnImageLoadedListener(source.mOnImageLoadedListener);
        }
        return item;
    }

    /**
     * One page per image, plus the add page in edit mode; the add page is dropped only in
     * fullscreen at the limit. Example: 15 group images inline in edit mode give 16 pages, the
     * last showing the limit hint, while fullscreen in edit mode gives 15.
     */
    @Override
    public int getCount() {
        int numberImages= ((mGalleryImages != null) ? mGalleryImages.size() : 0);
        return ((!mEditMode) || (mFullScreenMode && isGalleryLimitReached())) ? numberImages : numberImages+1;
    }

    /**
     * POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged, so
     * each page gets fresh arguments and indexes.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Example: a user gallery with 5 images is at its limit, while a group gallery reaches it at
     * 15. A null mAdapterType throws NullPointerException in the switch.
     */
    public boolean isGalleryLimitReached() {
        int numberImages= ((mGalleryImages != null) ? mGalleryImages.size() : 0);
        int limit = 0;
        switch (mAdapterType) {
            case ADAPTER_TYPE_GROUP:
                limit = 15;
                break;
            case ADAPTER_TYPE_USER:
                limit = 5;
                break;
        }

        return (numberImages >= limit);
    }

    /**
     * Returns null for a null list or an out-of-range position, which includes the add page's
     * position.
     */
    @Nullable
    public GalleryImage getGalleryImage(int pos) {
        if (mGalleryImages != null && pos >= 0 && pos < mGalleryImages.size()) {
            return mGalleryImages.get(pos);
        }
        return null;
    }
}
