/*
 * Full-screen activity that pages through a list of gallery images owned by either a group or a
 * user and, in edit mode, lets the user add, delete or set a preview image. init reads the list,
 * start index, edit flag and adapter type from the intent and takes the owner from its cache,
 * finishing the activity when the owner or the images are missing. Adding starts a picture pick
 * under request code 0 or 1, which onActivityResult turns into an upload; deletes and preview
 * changes go straight to the uploader helpers. The helpers answer through callbacks registered for
 * the lifetime of the activity, and each one switches to the UI thread before touching the pager
 * adapter or the loading dialog.
 */
package de.norrebex.joinr.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.activities.profile.helpers.UserPicturesUploader;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.views.CustomViewPager;

import java.util.List;

/**
 * It shows all the images of the gallery in a ViewPager
 * <p>
 * It handles the uploading of images picked on the phone
 * It handles the deleting of images on a server and it's local view.
 */
public class GalleryFullScreenDialog extends EasyContextActivity implements GroupPicturesUploader.OnGalleryImagesListener, UserPicturesUploader.OnGalleryImagesListener {

	/**
	 * Keep the two picker results apart in onActivityResult, so the two values must stay distinct.
	 */
	public static final int REQUEST_CODE_ACTION_PICK_USER_PICTURE = 1;
	private static final int REQUEST_CODE_ACTION_PICK_GROUP_PICTURE = 0;

	/**********************************************************************************
	 * -------------------------------- PARAMS ----------------------------------------
	 * *******************************************************************************
	 */

	@BindView(R.id.pager)
	CustomViewPager pager;

	@BindView(R.id.indicator)
	TabLayout indicator;

	
	/**********************************************************************************
	 * ---------------------------- LIFECYCLE -----------------------------------------
	 * *******************************************************************************
	 */
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_multiple_images);
		ButterKnife.bind(this);
		
		init();
		// Registration goes through static helper methods, so it is undone in onDestroy to keep
		// callbacks from reaching a destroyed activity.
		GroupPicturesUploader.registerCallback(this);
		UserPicturesUploader.registerCallback(this);
	}
	
	@Override
	protected void onDestroy() {
		GroupPicturesUploader.unregisterCallback(this);
		UserPicturesUploader.unregisterCallback(this);
		super.onDestroy();
	}

	// INIT
	private ProgressDialog mLoadingDialog = null;

	/**
	 * Stays null when the extra is missing or of another type, in which case init finishes the
	 * activity.
	 */
	private List<GalleryImage> mGalleryImages = null;
	private Group mGroup;
	private User mUser;
	/**
	 * Zero-based page to open; only values from 1 to size minus 1 move the pager, any other value
	 * leaves it on the first page.
	 */
	private int mStartingIndex = 0;
	private boolean mEditMode = false;
	/**
	 * Group is the default when the intent carries no adapter type.
	 */
	private MultiplePicturesPagerAdapter.AdapterType mAdapterType = MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP;

	private void init() {
		// Any failure while reading the extras is swallowed, leaving the field defaults above in
		// place.
		try {
			mGalleryImages = (List<GalleryImage>) getIntent().getSerializableExtra("data");
			mStartingIndex = getIntent().getIntExtra("index", 0);
			mEditMode = getIntent().getBooleanExtra("editMode", false); // editMode --> images can be managed
			if (getIntent().getSerializableExtra("adapterType") != null) {
				mAdapterType = (MultiplePicturesPagerAdapter.AdapterType) getIntent().getSerializableExtra("adapterType");
			}
		} catch (Exception e) {

		}
		String previewImageId = null;
		if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
			mGroup = GroupCache.getInstance().getGroup();
			if (mGroup != null) {
				if (mGroup.getPreviewImage() != null) {
					// Passed to the adapter through setPreviewImageId; stays null when the owner
					// has no preview image.
					previewImageId = mGroup.getPreviewImage().getId();
				}
			} else {
				finish();
			}
		}
		else if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
			mUser = UserCache.getInstance().getUser();
			if (mUser == null) {
				// The user cache is tried first, with the session's current user as the fallback.
				mUser = SessionCompat.getCurrentUser();
			}
			if (mUser != null) {
				if (mUser.getPreviewImage() != null) {
					previewImageId = mUser.getPreviewImage().getId();
				}
			} else {
				finish();
			}
		}

		// A missing or empty list closes the activity instead of showing an empty pager.
		if (mGalleryImages != null && mGalleryImages.size() > 0) {
			// adapter
			pager.setAdapter(MultiplePicturesPagerAdapter.create(mContext, getSupportFragmentManager())
					.setBackgroundForFullscreenMode()
					.setEditMode(mEditMode)
					.setAdapterType(mAdapterType)
					.setPreviewImageId(previewImageId)
					.setOnCloseListener(new MultiplePicturesPagerAdapter.OnCloseListener() {
						@Override
						public void onClose() {
							finish();
						}
					})
					.setOnAddImageListener(new MultiplePicturesPagerAdapter.OnAddImageListener() {
						@Override
						public void onAddImage() {
							// The picked image returns through onActivityResult under the matching
							// request code.
							if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
								// edit: add image
								GroupPicturesUploader.with(getActivityContext()).pickGroupPicture(REQUEST_CODE_ACTION_PICK_GROUP_PICTURE);
							} else if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
								UserPicturesUploader.with(getActivityContext()).pickUserPicture(REQUEST_CODE_ACTION_PICK_USER_PICTURE);
							}
						}
					})
					.setOnDeleteImageListener(new MultiplePicturesPagerAdapter.OnDeleteImageListener() {
						@Override
						public void onDeleteImage(@NonNull String imageId) {
							// A loading dialog covers the delete request until onImageDeleted or
							// onImageActionWithError dismisses it.
							try {
								// edit: delete image
								mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);

								if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
									GroupPicturesUploader.with(getActivityContext()).deleteGroupGalleryImage(mGroup.getId(), imageId);
								} else if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
									UserPicturesUploader.with(getActivityContext()).deleteUserGalleryImage(imageId);
								} else {
									// No request is made for any other adapter type, so nothing
									// else would close the dialog.
									mLoadingDialog.dismiss();
								}
							} catch (Exception e) {

							}
						}

						@Override
						public void onSetAsPreview(@NonNull String imageId) {
							// Unlike a delete, no loading dialog is shown while the preview change
							// runs.
							try {
								// edit: set as preview image
								if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
									GroupPicturesUploader.with(getActivityContext()).setGalleryImageAsPreview(mGroup.getId(), imageId);
								} else if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
									UserPicturesUploader.with(getActivityContext()).setGalleryImageAsPreview(imageId);
								}
							} catch (Exception e) {

							}
						}
					})
					.setData(mGalleryImages));

			// indicator
			indicator.setupWithViewPager(pager, true);


			// With 4 images, index 3 jumps to the last page while index 4 is ignored and the pager
			// stays on page 0; index 0 needs no jump.
			if (mStartingIndex > 0 && mStartingIndex < mGalleryImages.size()) {
				final int startIndex = mStartingIndex;
				// Posted so the jump happens after the pager has taken the adapter, and without a
				// scroll animation.
				pager.post(new Runnable() {
					@Override
					public void run() {
						try {
							pager.setCurrentItem(startIndex, false);
						} catch (Exception e) {

						}
					}
				});
			}
		} else {
			finish();
		}
	}

	/**********************************************************************************
	 * ----------------------------- GALLERY IMAGE EDITING ----------------------------
	 * *******************************************************************************
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_ACTION_PICK_GROUP_PICTURE:
				// add image for the group gallery chosen
				if (resultCode == RESULT_OK && mGroup != null && data != null && data.getData() != null) {
					GroupPicturesUploader.with(getActivityContext()).doGroupPictureGalleryUpload(mGroup.getId(), data.getData());
				}
				break;
			case REQUEST_CODE_ACTION_PICK_USER_PICTURE:
				// add image for the user gallery chosen
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					UserPicturesUploader.with(getActivityContext()).doUserPictureGalleryUpload(data.getData());
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Called on group - add picture
	 */
	@Override
	public void onImageAdded(@NonNull final GalleryImage galleryImage, @NonNull String localPath, @NonNull final String groupId) {
		runOnUiThread(() -> {
			try { // UI Thread
				// Images added to a group other than the one shown are ignored by comparing ids.
				if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP && mGroup != null && groupId.equals(mGroup.getId())) {
					((MultiplePicturesPagerAdapter) pager.getAdapter()).addGalleryImage(galleryImage, localPath);
				}
			} catch (Exception e) {
				Logr.e("GALLERY_FULL_SCREEN", "received callback but failed to load local gallery image: " + e.getLocalizedMessage());
			}
		});
	}

	/**
	 * called on user - add picture
	 */
	@Override
	public void onImageAdded(@NonNull final GalleryImage galleryImage, @NonNull String localPath) {
		runOnUiThread(() -> {
			try { // UI Thread
				// The user overload carries no owner id, so any reported image is added whenever
				// the user adapter is shown.
				if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
					((MultiplePicturesPagerAdapter) pager.getAdapter()).addGalleryImage(galleryImage, localPath);
				}
			} catch (Exception e) {
				Logr.e("GALLERY_FULL_SCREEN", "received callback but failed to load local gallery image: " + e.getLocalizedMessage());
			}
		});
	}

	/**
	 * Called on group - delete picture
	 */
	@Override
	public void onImageDeleted(@NonNull final String imageId, @NonNull final String groupId) {
		runOnUiThread(() -> { // UI Thread
			// The loading dialog from onDeleteImage is closed first, even when the removal below
			// fails or concerns another group.
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
			try {
				if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP && mGroup != null && groupId.equals(mGroup.getId())) {
					((MultiplePicturesPagerAdapter) pager.getAdapter()).removeGalleryImage(imageId);
				}
			} catch (Exception e) {
				Logr.e("GALLERY_FULL_SCREEN", "received callback but failed to remove gallery image: " + e.getLocalizedMessage());
			}
		});
	}

	/**
	 * Called on user - delete picture
	 */
	@Override
	public void onImageDeleted(@NonNull final String imageId) {
		runOnUiThread(() -> { // UI Thread
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
			try {
				if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
					((MultiplePicturesPagerAdapter) pager.getAdapter()).removeGalleryImage(imageId);
				}
			} catch (Exception e) {
				Logr.e("GALLERY_FULL_SCREEN", "received callback but failed to remove gallery image: " + e.getLocalizedMessage());
			}
		});
	}

	/**
	 * Called on user or group - image action failed
	 */
	@Override
	public void onImageActionWithError(@NonNull final ApiErrorType apiErrorType, int statusCode, int type) {
		runOnUiThread(() -> { // UI Thread
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
			int messageId = R.string.alert_message_default_error;
			// Timeouts and lost connections get their own texts; the other cases pick a specific
			// text only for the adapter type and type value they match, and everything else keeps
			// the default. E.g. a user gallery with ERROR_NOT_FOUND and type 1 shows
			// error_gallery_user_delete_img_not_found, while the same error with type 0 shows the
			// default message.
			switch (apiErrorType) {
				case ERROR_TIMEOUT:
					messageId = R.string.toast_default_timeout;
					break;
				case ERROR_NO_CONNECTION:
					messageId = R.string.toast_not_connected_to_the_internet;
					break;
				// Only a group gallery gets a specific text here; a user gallery keeps the
				// default.
				case ERROR_LEADER_PERMISSION_NEEDED: {
					if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
						if (type == 1) { // delete
							messageId = R.string.error_gallery_delete_img_not_the_leadr;
						}
					}
					break;
				}
				case ERROR_NOT_PERMITTED:
					if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
						if (type == 1) {
							messageId = R.string.error_gallery_delete_img_not_allowed;
						}
					} else {
						if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
							if (type == 1) {
								messageId = R.string.error_gallery_user_delete_img_not_allowed;
							}
						}
					}
					break;
				case ERROR_NOT_FOUND:
					if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP) {
						if (type == 1) { // delete
							messageId = R.string.error_gallery_delete_img_not_found;
						}
					} else {
						if (mAdapterType == MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_USER) {
							if (type == 1) { // delete
								messageId = R.string.error_gallery_user_delete_img_not_found;
							}
						}
					}
					break;
			}
			// An alert is shown for every error, with either the default or the specific text.
			DialogUtils.showAlertDialog(mContext, messageId);
		});
	}
}
