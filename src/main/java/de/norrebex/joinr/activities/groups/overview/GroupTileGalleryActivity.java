package de.norrebex.joinr.activities.groups.overview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.adapters.AdGalleryTile;
import de.norrebex.joinr.adapters.MultiChoiceHelper;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.GalleryFullScreenDialog;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Shows the {@link Group Groups} gallery and lets the user delete images
 * according to the logic that was setup in {@link #getAdapterType()},
 * {@link #shouldShowActionDelete()} and {@link #onActionDeleteImages(List)},
 * but since it is not possible to add images from this activity there is no
 * functionality for this case provided here.
 */
public class GroupTileGalleryActivity extends EasyContextActivity
{
    /** Constants describing the span of items of the {@link #mRecyclerView} */
    public static final int SPAN_COUNT = 3;
    
    private static final String TAG = "GROUP_GALLERY_SCREEN";
    
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    AdGalleryTile mAdapter;

    /** counter for startLoading() setProcessFinished() - while started <= 0 the progress will be hidden */
    private int mLoadingProcesses = 0;
    private ProgressDialog mProgressDialog;

    /** the currently displayed group */
    private Group mGroup;

    private final GroupPicturesUploader.OnGalleryImagesListener GALLERY_IMAGES_LISTENER = new GroupPicturesUploader.OnGalleryImagesListener()
    {
        @Override
        public void onImageDeleted(@NonNull final String imageID, @NonNull String groupID)
        {
            // The adapter and dialog are touched only on the UI thread, so this listener may be
            // invoked from any thread.
            runOnUiThread(() -> {
                // Each callback ends one tracked process. Because the counter never stays below
                // zero, a call with no open process just dismisses the dialog.
                setProcessFinished();
                // mAdapter stays null until the gallery request has succeeded, so a deletion that
                // arrives earlier only updates the progress state.
                if (null != mAdapter)
                {
                    mAdapter.remove(imageID);
                }
            });
        }

        @Override
        public void onImageActionWithError(@NonNull final ApiErrorType errorType, final int statusCode, final
        int actionID)
        {
            runOnUiThread(() -> {
                setProcessFinished();
                switch (errorType)
                {
                    case ERROR_TIMEOUT:
                        DialogUtils.showTimeoutAlertDialog(mContext);
                        break;
                    case ERROR_NO_CONNECTION:
                        DialogUtils.showNoConnectionAlertDialog(mContext);
                        break;
                }
                // handleErrorCallback runs for every error type, after any timeout or
                // no-connection dialog has been shown above.
                handleErrorCallback(errorType, statusCode, actionID);
            });
        }

        @Override
        public void onImageAdded(@NonNull GalleryImage image, @NonNull String path, @NonNull String
                galleryImageID)
        {
            // this activity does not add image it's not necessary to check this here
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_overview_tile_gallery);
        ButterKnife.bind(this);
        setBar(toolbar);
        // init() returns false when the cache holds no group. The activity then finishes after the
        // layout has already been bound.
        if (!init())
        {
            Logr.e("GALLERY_SCREEN", "initialization failed");
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The listener is removed before super.onDestroy() so that no deletion callback reaches
        // this activity after it is destroyed.
        tidyUp();
        super.onDestroy();
    }

    /**
     * Tidy up the class - so what removing {@link #GALLERY_IMAGES_LISTENER}
     * from {@link GroupPicturesUploader}.
     */
    protected void tidyUp()
    {
        GroupPicturesUploader.unregisterCallback(GALLERY_IMAGES_LISTENER);
    }
    
    /**
     * Initializes the required content of this activity and kicks off the process of reloading
     * the {@link #mGroup Group's} gallery.
     *
     * @return {@code true} to show that initialization was successful and {@code false} when
     * there is no group to show
     */
    protected boolean init()
    {
        mGroup = GroupCache.getInstance().getGroup();
        if (null != mGroup)
        {
            // This is one process for the gallery request. Both onSuccess and onFailure end it.
            startLoading(1);
            GroupsAPI.requestGetGroupGalleryImages(SessionCompat.getAuthToken(), mGroup.getId(),
                        new API.GalleryImagesCallback()
            {
                @Override
                public void onSuccess(@NonNull List<GalleryImage>
                                              glimgs)
                {
                    setProcessFinished();
                    // The adapter is created only after a successful load. After a failure the
                    // screen stays without an adapter.
                    initRecycleViewAndAdapter(glimgs);
                }
    
                @Override
                public void onFailure(@NonNull ApiErrorType error, int statusCode)
                {
                    setProcessFinished();
                    // onFailure switches on the HTTP status and ignores the error type. Anything
                    // other than 403 or 404, including timeouts, gets the default dialog.
                    switch (statusCode)
                    {
                        // specific error cases
                        case 403:
                            DialogUtils.showAlertDialog(mContext, getResources().getString(R.string
                                    .error_gallery_group_not_a_member));
                            break;
                        case 404:
                            DialogUtils.showAlertDialog(mContext, getResources().getString(R.string
                                    .error_gallery_group_not_found));
                            break;
                        // default case
                        default:
                            DialogUtils.showDefaultAlertDialog(mContext);
                            break;
                    }
                }
            });
            
            // The listener is registered only when a group exists. tidyUp() in onDestroy removes
            // the same final instance.
            GroupPicturesUploader.registerCallback(GALLERY_IMAGES_LISTENER);
            return true;
        }
        return false;
    }

    /**
     * Initialize the {@link #mRecyclerView} and its {@link #mAdapter}.<br>
     * To do so {@link #getAdapterType()} will be used.
     */
    protected final void initRecycleViewAndAdapter(@NonNull final List<GalleryImage> items)
    {
        // The grid has three columns (SPAN_COUNT) and scrolls vertically.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(SPAN_COUNT,
                StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        
        // The cast expects the RecyclerView's default animator, which is a SimpleItemAnimator.
        // Change animations are turned off so the notifyItemChanged() calls made when a tile's
        // check state toggles redraw it without a cross-fade.
        final RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        
        // Adapter changes never resize the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);
    
        //create the adapter
        mAdapter = new AdGalleryTile(GroupTileGalleryActivity.this, items);
    
        mAdapter.setOnItemClickListener((position) ->
        {
            try
            {
                // The full list is passed as the "data" extra, so its runtime class must be
                // Serializable. If it is not, the ClassCastException is caught and logged, and no
                // full-screen view opens.
                GroupTileGalleryActivity.this.startActivity(new Intent(mContext, GalleryFullScreenDialog
                        .class)
                        .putExtra("index", position)
                        .putExtra("data", (Serializable) items)
                        .putExtra("editMode", false)
                        .putExtra("adapterType",
                                getAdapterType()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    
        mAdapter.setMultiChoiceModeListener(new MultiChoiceHelper.MultiChoiceModeListener()
        {
            @Override
            public boolean onCreateActionMode(final android.support.v7.view.ActionMode mode, final Menu
                    menu)
            {
                mode.getMenuInflater().inflate(R.menu.menu_activity_group_gallery_cab, menu);
                
                return true;
            }
            
            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
            {
                // show/hide items according to the condition that was setup in shouldShowActionDelete()
                if (null != menu)
                {
                    MenuItem item = menu.findItem(R.id.gallery_menu_delete);
                    if (null != item)
                    {
                        // Visibility is worked out again each time the action mode is prepared.
                        item.setVisible(shouldShowActionDelete());
                    }
                }
                return true;
            }
            
            /**
             * Set the title of the ActionMode according to the state of {@link
             * #mAdapter mAdapter's}
             * {@link MultiChoiceHelper MultiChoiceHelper}.
             */
            private void updateSelectedCountDisplay(android.support.v7.view
                                                                .ActionMode mode)
            {
                int checkedCount = mAdapter.getMultiChoiceHelper().getCheckedItemCount();
                // The singular string is used only when the count is exactly 1. Zero and larger
                // counts use the plural string.
                mode.setTitle(String.format(Locale.getDefault(), mContext.getResources()
                        .getString((checkedCount == 1) ? R.string.menu_gallery_cab_item_selected :
                                        R.string.menu_gallery_cab_items_selected),
                                checkedCount));
            }
            
            @Override
            public void onItemCheckedStateChanged(android.support.v7.view.ActionMode mode, int
                    position, long id,
                    boolean checked)
            {
                // The toggled tile is redrawn so that its checked state shows.
                mAdapter.notifyItemChanged(position);
                updateSelectedCountDisplay(mode);
            }
            
            @Override
            public boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, MenuItem
                    item)
            {
                switch (item.getItemId())
                {
                    case R.id.gallery_menu_delete:
                        Logr.e(TAG, "Delete " + mAdapter.getMultiChoiceHelper().getCheckedItemCount
                                () + " items!");
                        new AlertDialog.Builder(mContext)
                                .setTitle(null) // no title
                                .setMessage(getDeleteImagesConfirmationString(mAdapter
                                        .getMultiChoiceHelper()
                                        .getCheckedItemCount()))
                                .setPositiveButton(R.string.dialog_yes, (dialog, which) ->
                                {
                                    // The selection is read when "yes" is pressed, before
                                    // mode.finish() ends the selection mode.
                                    List<GalleryImage> items = mAdapter.getSelections();
                                    Logr.e(TAG, "fetched " + items.size() + " GalleryImage objects");
                                    onActionDeleteImages(items);
                                    mode.finish();
                                })
                                .setNegativeButton(R.string.dialog_no, (dialog, which) ->
                                        dialog.dismiss())
                                .create().show();
                        return true;
                    default:
                        return false;
                }
            }
            
            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
            {
                
            }
        });
    
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * This method invokes the {@link ProgressDialog#show() show()} method of {@link #mProgressDialog
     * this.mProgressDialog}, which shows that some process that was at least triggered by the user
     * and requires feedback while completion is in progress.<br>
     * <u>Note</u> thought that this method only shows the {@link #mProgressDialog
     * ProgressDialog} but doesn't ever hide it.<br>
     * To hide the {@link #mProgressDialog ProgressDialog} you must call {@link #setProcessFinished
     * setProcessFinished()} which keeps track of the executing processes to decide wether to really
     * hide the {@link #mProgressDialog ProgressDialog} or not!
     *
     * @see #setProcessFinished
     */
    protected void startLoading(int processes)
    {
        // The count goes up before the try, so a process is counted even if creating or showing
        // the dialog fails.
        mLoadingProcesses += processes;
        try
        {
            // The first call only creates the dialog. show() is called only when a dialog already
            // exists.
            if (null == mProgressDialog)
            {
                mProgressDialog = DialogUtils.createLoadingAnimationDialog(mContext);
            }
            else
            {
                mProgressDialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method should only be called when a task that was originally triggered by the
     * {@link #startLoading(int) startLoading(int)} method has finished, and will finally hide the
     * {@link #mProgressDialog ProgressDialog} if all tasks are completed.<br>
     * To keep the {@link #mProgressDialog progress dialog} from closing which has just an
     * estimation of
     * how long tasks need to take the state of the executing tasks will be tracked!
     *
     * @see #startLoading(int)
     */
    protected void setProcessFinished()
    {
        // The counter is decremented before it is tested, so the dialog is dismissed once the last
        // open process ends. Example: startLoading(1) followed by two setProcessFinished() calls
        // takes the counter to 0 and then -1. Each of those calls dismisses the dialog, and the
        // count is then put back to 0.
        if (--mLoadingProcesses > 0)
        {
            Logr.e("GALLERY_SCREEN", "one process was finished");
        }
        else
        {
            try
            {
                // If no dialog was ever created, dismiss() throws here and the empty catch
                // swallows it. Calling this method without a matching startLoading is therefore
                // harmless.
                mProgressDialog.dismiss();
            }
            catch (Exception ignore)
            {

            }
            // The counter is reset so that extra finish calls never leave it negative. A negative
            // count would swallow the next startLoading(1), which would then leave the count at 0
            // instead of 1.
            mLoadingProcesses = 0;
        }
    }

    @NonNull
    protected MultiplePicturesPagerAdapter.AdapterType getAdapterType()
    {
        // This type is forwarded to the full-screen view. Subclasses override it to show a
        // different gallery.
        return MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP;
    }

    /**
     * Decides wether or not the the action {@code delete} should be shown in the
     * {@link android.support.v7.view.ActionMode ActionMode}.<br>
     * The default implementation will return {@code true} only if the current user is the
     * owner of a valid {@link #mGroup}, which means that
     * {@link #onActionDeleteImages(List)} can be expected to be called later on!
     *
     * @return {@code true} to allow the action; {@code false} otherwise
     */
    protected boolean shouldShowActionDelete()
    {
        // Only the owner of a valid group sees the delete action.
        return (null != mGroup) && mGroup.isValid()
                && SessionCompat.getCurrentUserID().equals(mGroup.getOwnerId());
    }

    /**
     * Generates a String that will be used as a confirmation message in a AlertDialog
     * before the actual delete action will be requested.<br>
     * The default implementation will use the plural message containing the given
     * {@code numberOfItems} for more than one item and the singular message otherwise.
     */
    @NonNull
    protected String getDeleteImagesConfirmationString(final int numberOfItems)
    {
        // One item or fewer uses the singular message, which has no number. Only counts of 2 or
        // more are formatted into the plural message.
        if (numberOfItems > 1)
        {
            return String.format(Locale.getDefault(), getResources().getString(R.string
                    .group_edit_confirmation_gallery_delete_images), numberOfItems);
        }
        else
        {
            return getResources().getString(R.string
                            .group_edit_confirmation_gallery_delete_image);
        }
    }

    /**
     * This method will be called as soon as the user has completed his selection in the
     * {@link #mAdapter mAdapter's}
     * {@link MultiChoiceHelper MultiChoiceHelper} and the user has selected the delete
     * item in the group's gallery.<br>
     * The default implementation will request server side deletion of the given images.
     * The {@link GroupPicturesUploader} of the activity's context will be
     * used for that, which means that only after the activity was created the method can
     * be called.<br>
     *
     * @param images the images that should be deleted
     */
    protected void onActionDeleteImages(@NonNull final List<GalleryImage> images)
    {
        // One delete request is sent per image, and each result arrives separately through
        // GALLERY_IMAGES_LISTENER. mGroup is always set at this point, because the adapter only
        // exists after init() succeeded.
        if (!images.isEmpty())
        {
            startLoading(images.size());
        }
        for (GalleryImage img : images)
        {
            GroupPicturesUploader.with(getActivityContext()).deleteGroupGalleryImage(mGroup.getId(),
                    img.getId());
        }
    }

    /**
     * This method is used to handle the error messages after calling a delete message.
     * The default implementation of this method will just inform the user via dialog
     * depending on the given params.
     *
     * @param errType the type of the error that happened
     * @param status  the status code from the response
     * @param request the number of the requested action e.g. ADD, DELETE
     */
    protected void handleErrorCallback(@NonNull ApiErrorType errType, int status,
                                       int request)
    {
        // we only care about a failed delete request (action 1) in this class
        if (request == 1)
        {
            // handle error and decide how to inform the user
            switch (errType)
            {
                // Only these three error types produce a message. Any other type shows nothing
                // beyond the dialogs from the listener.
                case ERROR_LEADER_PERMISSION_NEEDED:
                    DialogUtils.createAlertDialog(mContext, getResources().getString(R.string
                            .error_gallery_delete_img_not_the_leadr), false);
                    break;
                case ERROR_NOT_PERMITTED:
                    DialogUtils.createAlertDialog(mContext, getResources().getString(R.string
                            .error_gallery_delete_img_not_allowed), false);
                    break;
                case ERROR_NOT_FOUND:
                    DialogUtils.createAlertDialog(mContext, getResources().getString(R.string
                            .error_gallery_delete_img_not_found), false);
                    break;
            }
        }
    }
}
