/*
 * Shows a tile for picking a group picture, with an optional gallery pager below it. bindView
 * stores the activity, reads the current group from GroupCache and hands this view to
 * GroupGalleryHelper, which shows or hides the gallery and fills it. While the gallery is shown, a
 * listener is registered with GroupPicturesUploader; it is removed again on the next bind or when
 * the view is detached. Picture picks go through GroupPicturesUploader with the stored activity,
 * and setLocalImagePreview switches the tile between its empty state and a preview of a local
 * image.
 */
package de.norrebex.joinr.tiles.views.local;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.base.GroupGalleryHelper;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.CustomViewPager;

public class GalleryTileView extends TileView<TileModel> {

    @BindView(R.id.group_edit_picture)
    public ImageView groupPicture;

    @BindView(R.id.group_edit_picture_default)
    public ImageView defaultPictureBtn;

    @BindView(R.id.delete_button_img)
    public View deleteButton;

    @BindView(R.id.title_text)
    public View titleText;

    @BindView(R.id.pager)
    public CustomViewPager galleryPager;

    @BindView(R.id.indicator)
    public TabLayout galleryPagerIndicator;

    /**
     * Group read from GroupCache on each bind and handed to helpers through getGroup.
     */
    private Group mGroup;

    private AppCompatActivity mActivity;

    /**
     * Kept so the same instance that was registered with GroupPicturesUploader can later be
     * unregistered.
     */
    private GroupGalleryHelper.OnGalleryItemListener mGalleryItemListener;

    /**
     * True only while mGalleryItemListener is registered, so each unregister call matches an
     * earlier registration.
     */
    private boolean mShowGallery = false;

    /**
     * Set as soon as a preview is requested, before Picasso finishes loading; reset to null when
     * the load fails or delete is clicked.
     */
    private Uri mLocalImage = null;

    public GalleryTileView(Context context) {
        super(context);
    }

    public GalleryTileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryTileView(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public void bindView(TileModel tileModel) {
        // Passes no activity, so getActivity() returns null after this call until the
        // three-argument form supplies one.
        bindView(tileModel, false, null);
    }

    public void bindView(TileModel tileModel, boolean showGallery, AppCompatActivity activity) {
        // Drop the listener from the previous bind before it is replaced below, otherwise the
        // uploader would keep calling the old instance.
        if (mShowGallery) {
            GroupPicturesUploader.unregisterCallback(mGalleryItemListener);
        }
        mActivity = activity;
        mShowGallery = showGallery;
        mGroup = GroupCache.getInstance().getGroup();
        mGalleryItemListener = new GroupGalleryHelper.OnGalleryItemListener(this);
        // Runs on every bind, so rebinding with showGallery false hides a gallery that was shown
        // before.
        GroupGalleryHelper.with(this).showGallery(mShowGallery);
        if (mShowGallery){
            GroupGalleryHelper.with(this).initGallery();
            GroupPicturesUploader.registerCallback(mGalleryItemListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Mirrors the registration in bindView, so a detached tile no longer receives upload
        // callbacks.
        if (mShowGallery) {
            GroupPicturesUploader.unregisterCallback(mGalleryItemListener);
        }
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    public Group getGroup() {
        return mGroup;
    }

    public GroupGalleryHelper.OnGalleryItemListener getGalleryItemListener() {
        return mGalleryItemListener;
    }

    public void addGalleryImage() {
        // 1 = gallery picture
        GroupPicturesUploader.with(getActivity()).pickGroupPicture(1);
    }

    @OnClick(R.id.group_edit_picture_default)
    protected void onPictureDefaultClick() {
        // 0 = default group picture
        GroupPicturesUploader.with(getActivity()).pickGroupPicture(0);
    }

    public void setLocalImagePreview(@Nullable Uri localImage) {
        mLocalImage = localImage;

        if (mLocalImage != null) {
            //Set Image to Picasso (no real upload will take place)
            PicassoImageLoader.getInstance(getActivity()).loadImage(localImage, groupPicture,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            try {
                                // After Picasso has drawn the image, hide the title and the
                                // default-picture button and show delete instead; exceptions here
                                // are swallowed.
                                titleText.setVisibility(View.GONE);
                                defaultPictureBtn.setVisibility(View.GONE);
                                deleteButton.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                //nop
                            }
                        }

                        @Override
                        public void onError() {
                            // A failed load falls back to the null branch, which clears
                            // mLocalImage and restores the empty tile.
                            GalleryTileView.this.setLocalImagePreview(null);
                        }
                    });
        } else {
            //Reset default view
            try {
                titleText.setVisibility(View.VISIBLE);
                defaultPictureBtn.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                // Puts the upload placeholder back in place of the preview image.
                groupPicture.setImageResource(R.drawable.bg_upload_image);
            } catch (Exception ex) {
                //nop
            }
        }
    }

    public Uri getLocalImagePreview() {
        return mLocalImage;
    }

    @OnClick(R.id.delete_button_img)
    protected void onDeleteButtonClick() {
        // Deleting only clears the local preview; nothing is sent to the uploader.
        this.setLocalImagePreview(null);
    }

    @Override
    public int getViewId() {
        return R.layout.item_tile_upload_image;
    }
}
