/*
 * Runs a dialog-styled screen where the signed-in user edits display name, status, phone number,
 * home location and pictures. onCreate binds the views, copies the session user into mCurrentUser,
 * fills the fields, and registers two listeners: one for upload events and one that rebuilds the
 * gallery on user changes. onDestroy removes both. Picked pictures are uploaded as soon as
 * onActivityResult receives them, while a picked Waypoint is kept until save. Saving builds an
 * edited User copy and sends it with UsersAPI; if the returned phone number does not match the
 * entered one, EnterCodeDialog is shown before the screen closes.
 */
package de.norrebex.joinr.activities.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.activities.profile.helpers.UserEditProfileGalleryHelper;
import de.norrebex.joinr.activities.profile.helpers.UserPicturesUploader;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.ProfileCache;
import de.norrebex.joinr.callbacks.CurrentUserChangedCallback;
import de.norrebex.joinr.dialogs.EnterCodeDialog;
import de.norrebex.joinr.dialogs.SetLocationDialog;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.PhoneNumberUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.CustomViewPager;

import org.json.JSONObject;

/**
 * Shows the edit profile dialog and lets the user pick profile and gallery images
 */
public class EditProfileDialogActivity extends EasyContextActivity {

	//region Fields

    @BindView(R.id.profile_gallery_image)
    public ImageView backgroundImage;

	@BindView(R.id.profile_user_image)
	public ImageView userImage;

    @BindView(R.id.edit_profile_image_progress)
    public ProgressBar userImageProgress;

    @BindView(R.id.pager)
    public CustomViewPager galleryPager;

    @BindView(R.id.indicator)
    public TabLayout galleryPagerIndicator;

    @BindView(R.id.indicator_background)
    public View galleryPagerIndicatorBackground;

	@BindView(R.id.edit_profile_username)
	EditText editUsername;

	@BindView(R.id.edit_location)
	TextView editHomeLocation;

    @BindView(R.id.edit_profile_phone)
    EditText editPhoneNumber;

    @BindView(R.id.edit_profile_status)
    EditText editStatus;

	@BindView(R.id.edit_profile_location)
	View editLocationView;

    @BindView(R.id.add_profile_image)
    View addProfileImageView;

    @BindView(R.id.delete_profile_image)
    View deleteProfileImageView;

    @BindView(R.id.edit_profile_image)
    View editProfileImageView;

	@BindView(R.id.save_profile_btn)
	View saveButton;

	@BindView(R.id.option_button_discard)
	View discardButton;

	/** holds the temp picture for the user */
	private Uri fileUriProfilePicture;

	/**
	 * Location returned by the set-location dialog; it stays null until one is returned and is
	 * passed as the home location on save whatever its value.
	 */
	private Waypoint mWaypoint;

	/**
	 * Session user copied in init and replaced by CURRENT_USER_CHANGED_LISTENER; while it is null
	 * the text fields stay empty and the gallery is not built.
	 */
	public User mCurrentUser;

    private UserEditProfileGalleryHelper galleryHelper;

	/**
	 * Created in init before onCreate registers it with UserPicturesUploader; onDestroy must
	 * unregister this same instance.
	 */
	public UserEditProfileGalleryHelper.OnGalleryItemListener mGalleryItemListener;


	/**
	 * While true, the next initGallery call only clears it instead of rebuilding the gallery, so
	 * exactly one rebuild is skipped.
	 */
	public boolean mShowingFullscreenGallery = false;

	//endregion

	// region OnCreate/OnDestroy

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_dialog);
		// Binding must come before init, because the gallery helper and the click animation there
		// work on the bound views.
		ButterKnife.bind(this);

		// init variables, field and views
		init();
		// initUser reads mCurrentUser and galleryHelper, which init sets, so these two calls
		// cannot be swapped.
		initUser();

		// register for uploading callbacks to update UI
		UserPicturesUploader.registerCallback(mGalleryItemListener);

		// register for user changes and refresh UI
		CurrentUserChangedCallback.getInstance().register(CURRENT_USER_CHANGED_LISTENER);
	}

	@Override
	protected void onDestroy() {
		// Removes the listeners added in onCreate, passing the same instances that were
		// registered.
		CurrentUserChangedCallback.getInstance().unregisterCallback(CURRENT_USER_CHANGED_LISTENER);
		UserPicturesUploader.unregisterCallback(mGalleryItemListener);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// trigger tutorial
		TutorialTrigger.handleTrigger(mContext, "profile_edit");
	}

	private void init() {
		// Set current user
		mCurrentUser = SessionCompat.getCurrentUser();

        // The helper must exist before initGallery or deleteImage use it, so init has to run
        // first.
        galleryHelper = UserEditProfileGalleryHelper.with(this);
        galleryHelper.initGalleryViews();

		// set click background animation
		ViewUtils.setOnClickBackgroundColorAnimation(new View[]{editProfileImageView,addProfileImageView, deleteProfileImageView, editLocationView});

		// init gallery listener
		mGalleryItemListener = new UserEditProfileGalleryHelper.OnGalleryItemListener(EditProfileDialogActivity.this);
	}

	/**
	 * initializes the gallery and fills the text fields with the current user's data
	 */
	public void initUser() {
        initGallery();
		// Without a session user every text field is left empty.
		if (mCurrentUser != null) {
			editUsername.setText(mCurrentUser.getDisplayname());
			editHomeLocation.setText(mCurrentUser.getHomeLocationF(getResources().getString(R.string.profile_placeholder_location)));
            editPhoneNumber.setText(mCurrentUser.getPhoneNumber());
            editStatus.setText(mCurrentUser.getStatus());
        }
    }

    /**
     * Initialize the gallery
     */
    private void initGallery() {
		// Undoes the disabled button and visible spinner set when a profile picture is picked, so
		// each refresh returns the image controls to idle.
		ViewUtils.setButtonEnabled(editProfileImageView, true);
		userImageProgress.setVisibility(View.GONE);

        if (mCurrentUser != null) {
            // The flag is cleared here, so only this call skips the rebuild and the next one
            // rebuilds again.
            if(mShowingFullscreenGallery) {
                mShowingFullscreenGallery = false;
            } else {
                galleryHelper.initGallery();
            }
        }
    }

	@OnClick(R.id.add_profile_image)
    protected void onAddImageClick() {
        addGalleryImage();
    }

	@OnClick(R.id.delete_profile_image)
	protected void onDeleteImageClick() {
		Context c = mContext;
		new AlertDialog.Builder(c)
				.setTitle(null)
				.setMessage(R.string.profile_edit_confirmation_gallery_delete_image)

				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The helper's current image is deleted only after the user confirms with
						// yes; no just closes the dialog.
						deleteImage();
						dialog.dismiss();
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

	@OnClick(R.id.edit_profile_image)
    protected void onEditProfileImageClick() {
        addProfileImage();
    }

	@OnClick(R.id.edit_profile_location)
	protected void onEditLocationClick() {
		editLocation();
	}

	/**
	 * Opens the set location dialog once location permission is granted and GPS is enabled
	 */
	private void editLocation() {
		// reset queue until the permissions are granted
		mActionChangeLocationQueued = false;

		// There are three outcomes. Without location permission, a request with code 0 is sent,
		// which onRequestPermissionsResult handles. Without GPS, the GPS dialog is shown.
		// Otherwise the dialog opens unless it is already showing. The first two outcomes leave
		// the action queued for a later retry.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);

			// queue action to resume after permissions are granted
			mActionChangeLocationQueued = true;
		} else if (!isGPSEnabled()) {
			showGPSDialog();

			// queue action to resume after gps is enabled
			mActionChangeLocationQueued = true;
		} else if (!mShowingSetLocationDialog) {
			// Set before showing so a second tap cannot open another dialog; onActivityResult
			// clears it for every result.
			mShowingSetLocationDialog = true;
			SetLocationDialog.showSetLocationDialog(this, REQUEST_CODE_SET_LOCATION);
		}
	}

    @OnClick(R.id.save_profile_btn)
    protected void onSaveProfileClick() {
        hideKeyboard();
        // When offline, only an alert is shown and nothing is sent.
        if (!isConnected()) {
            DialogUtils.createAlertDialog(mContext, getString(R.string.toast_not_connected_to_the_internet), true);
        }
        else {
            // Read before the request so the success callback can compare it with the number the
            // server returns.
            User user = saveProfilePreferences();
            final String updatePhoneNumber = user.getPhoneNumber();

            // Both buttons stay disabled during the request so it cannot be sent twice or the
            // screen left mid-save; onFailure enables them again.
            ViewUtils.setButtonEnabled(saveButton, false);
            ViewUtils.setButtonEnabled(discardButton, false);

            UsersAPI.requestUsersUpdateMe(SessionCompat.getAuthToken(), user, new API.UserCallback2() {
                @Override
                public void onSuccess(@NonNull User savedUser) {
                    // cache profile picture
                    ProfileCache.getInstance().setProfilePicture(fileUriProfilePicture);

                    // Verification is needed when a number was entered and the returned user has
                    // none or a different one. For example, entering +4915112 and getting back an
                    // empty number or +4915199 opens the code dialog, while a matching number
                    // closes at once.
                    boolean verifyPhoneNumber = !TextUtils.isEmpty(updatePhoneNumber) &&
							(
								TextUtils.isEmpty(savedUser.getPhoneNumber()) ||
										!savedUser.getPhoneNumber().equals(updatePhoneNumber)
							);

                    if (verifyPhoneNumber) {
						// Entering a code and cancelling both just close the screen; the entered
						// code is not used here.
						EnterCodeDialog.show(EditProfileDialogActivity.this.mContext).withPhoneNumber(updatePhoneNumber).withListener(new EnterCodeDialog.OnEnterCodeListener() {
                            @Override
                            public void onCodeEntered(String smsCode) {
                                finishDialog();
                            }

                            @Override
                            public void onCancel() {
                                finishDialog();
                            }
                        });
                    }

                    else finishDialog();
                }

                @Override
                public void onFailure(ApiErrorType errorType, int errorCode) {
                    ViewUtils.setButtonEnabled(saveButton, true);
                    ViewUtils.setButtonEnabled(discardButton, true);

                    // Only ERROR_INVALID_PARAMS gets its own message, shown as a wrong phone
                    // format; every other error type, and null, falls through to the default
                    // alert.
                    if (errorType != null) {
                        switch (errorType) {
                            case ERROR_INVALID_PARAMS:
                                DialogUtils.showAlertDialog(mContext, R.string.error_user_phone_wrong_format);
                                return;
                        }
                    }

                    DialogUtils.showDefaultAlertDialog(mContext);             }
            });
        }
    }



	/**
	 * @return a copy of the current user with the edited values applied
	 */
	private User saveProfilePreferences() {
		User user;
		// Starts from a JSON copy of the session user so fields not edited here are kept. If
		// copying throws, including when there is no session user, an empty User is used instead.
		try {
			user = new User(SessionCompat.getCurrentUser().toJSONObject());
		} catch (Exception e) {
			user = new User(new JSONObject());
		}
		String username = editUsername.getText().toString().trim();
		String status = editStatus.getText().toString().trim();
		String phone = editPhoneNumber.getText().toString().trim();

        // Empty numbers and numbers that already pass validation are kept as entered. Otherwise a
        // leading 00 becomes +, so 00441234 gives +441234. A single leading 0 is replaced by the
        // default country code when one exists, so 0151 with +49 gives +49151. Numbers starting
        // with + or another digit are left unchanged, and the result is not validated again.
        if (!TextUtils.isEmpty(phone) && !PhoneNumberUtils.isPhoneNumberValid(phone)) {
            if (!phone.startsWith("+")) {
                if (phone.startsWith("00")) {
                    phone = "+"+phone.substring(2);
                }

                else if (phone.startsWith("0")) {
                    String countryCode = PhoneNumberUtils.getDefaultCountryCode();

                    if (!TextUtils.isEmpty(countryCode)) {
                        phone = countryCode+phone.substring(1);
                    }
                }
            }
        }

		user.setDisplayname(username);
		user.setStatus(status);
        user.setPhoneNumber(phone);
        // Holds the last location picked on this screen, or null if none was picked.
        user.setHomeLocation(mWaypoint);

		return user;
	}

    private void finishDialog() {
        // Any exception from finish is caught and ignored, since this runs from network and dialog
        // callbacks.
        try {
            finish();
        } catch (Exception e) {
        }
    }

	@OnClick(R.id.background)
	protected void onBackgroundClick() {
		// A tap on the background view counts as discard, so edits are dropped without saving.
		onDiscardClick();
	}

	@OnClick(R.id.option_button_discard)
	protected void onDiscardClick() {
		try {
			// Leaving goes through onBackPressed and sends nothing; pictures already uploaded when
			// they were picked are not undone.
			onBackPressed();
		} catch (Exception e) {
		}
	}

	// endregion

	// region ==== Image functions ====

	/**
	 * Add a new gallery image
	 */
	public void addGalleryImage() {
        // The request code tells onActivityResult whether the picked picture is uploaded as a
        // gallery image or as the profile image.
        UserPicturesUploader.with(this).pickUserPicture(REQUEST_CODE_PICK_GALLERY_IMAGE);
    }

	/**
	 * Add the user profile image
	 */
	public void addProfileImage() {
        // Uses the profile request code, so onActivityResult previews the result as a circle
        // before uploading it.
        UserPicturesUploader.with(this).pickUserPicture(REQUEST_CODE_PICK_PROFILE_IMAGE);
    }

	/**
	 * Deletes the currently selected image
	 */
	public void deleteImage() {
        galleryHelper.deleteCurrentImage();
    }

	//endregion

	//region Final fields

	private final int REQUEST_CODE_SET_LOCATION = 1;
	/**
	 * These fields are final with constant initializers, which makes them constant variables that
	 * can serve as case labels in onActivityResult.
	 */
	private final int REQUEST_CODE_PICK_PROFILE_IMAGE = 2;
	private final int REQUEST_CODE_PICK_GALLERY_IMAGE = 3;

	//endregion

	//region Final classes

	private CurrentUserChangedCallback.CurrentUserChangedListener CURRENT_USER_CHANGED_LISTENER = new CurrentUserChangedCallback.CurrentUserChangedListener() {
		@Override
		public void onChange(User user) {
			// Replaces the cached user and rebuilds the gallery, which also hides the profile
			// picture spinner and enables its button again.
			mCurrentUser = user;
            initGallery();

            Logr.e("TEST", "init gallery");
        }
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_SET_LOCATION: {

				boolean ok = resultCode == Activity.RESULT_OK;
				printDebug(this.getClass().getName(), "Result: " + ok);

				if (resultCode == Activity.RESULT_OK) {
					// Without data the previous waypoint, if any, is kept and the location label
					// is left unchanged.
					if (data != null) {
						mWaypoint = (Waypoint) data.getSerializableExtra("SetLocationDialog.EXTRA_WAYPOINT");
					}

					if (mWaypoint != null) {
						editHomeLocation.setText(User.formatLoaction(mWaypoint, null));
					}
				}
				// Cleared for every result, including cancel, so editLocation can open the dialog
				// again.
				mShowingSetLocationDialog = false;
				break;
			}

			case REQUEST_CODE_PICK_PROFILE_IMAGE: {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					// Kept so ProfileCache receives it once the profile save succeeds.
					fileUriProfilePicture = data.getData();

					// The button stays disabled and the spinner visible until initGallery resets
					// them. Meanwhile a circular preview of the local file is shown right away and
					// the upload starts.
					ViewUtils.setButtonEnabled(editProfileImageView, false);
					userImageProgress.setVisibility(View.VISIBLE);

					PicassoImageLoader.getInstance(mContext)
							.loadImageCircle(fileUriProfilePicture.toString(), userImage);

                    UserPicturesUploader.with(this)
                            .doUserPictureGalleryUpload(fileUriProfilePicture, true);
				}
				break;
			}

			case REQUEST_CODE_PICK_GALLERY_IMAGE: {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					// Gallery picks are uploaded at once with no local preview; progress reaches
					// the screen through the listener registered in onCreate.
					UserPicturesUploader.with(this)
							.doUserPictureGalleryUpload(data.getData());
				}
				break;
			}

			default:
				// Any other request code is passed to the parent class.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 0:
				// Case 0 is the code editLocation uses, and only the first result is checked
				// because a single permission is requested. After a grant, GPS is checked again,
				// and the queued action runs only once GPS is on. A denial leaves the action
				// queued without a retry.
				if (permissions.length > 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (!isGPSEnabled()) {
						showGPSDialog();
					} else if (mActionChangeLocationQueued) {
						editLocation();
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** queue for continue actions after location permissions are granted */
	private boolean mActionChangeLocationQueued = false;

	/**
	 * True while the set-location dialog is open; it keeps editLocation from opening the dialog
	 * twice.
	 */
	private boolean mShowingSetLocationDialog = false;

	@Override
	public void onGPSEnabledStateChanged(boolean isEnabled) {
		// A queued location edit resumes when GPS turns on; editLocation then checks the
		// permission and GPS again.
		if (isEnabled) {
			if (mActionChangeLocationQueued) {
				editLocation();
			}
		}
	}

    //endregion
}
