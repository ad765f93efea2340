/*
 * Gets an image from the gallery or the camera, shows it in a crop view and finishes with the
 * saved JPEG's Uri as its result. The launch-type extra chooses the gallery, the camera or a
 * chooser dialog. Each permission check requests the missing runtime permission and returns false;
 * mNextActionAfterPermissionSuccess records which step to resume when onRequestPermissionsResult
 * reports a grant, and a denial discards. onActivityResult receives the image, which is decoded
 * and scaled off the main thread. Discard deletes any camera output file and finishes cancelled;
 * save writes the crop to a timestamped file and finishes with RESULT_OK.
 */
package de.norrebex.joinr.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.isseiaoki.simplecropview.CropImageView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("CanBeFinal")
public class CropImageActivity extends EasyContextActivity {

    /**
     * Intent extra key holding a LaunchType; when the extra is missing, onCreate falls back to
     * SHOW_DIALOG.
     */
    public static final String LAUNCH_TYPE = "launchType";

    public enum LaunchType {
        PICK_IMAGE,
        TAKE_PHOTO,
        SHOW_DIALOG
    }

    @BindView(R.id.activity_crop_image_image_view) CropImageView cropImageView;

    @BindView(R.id.activity_crop_image_action_discard) View actionDiscard;
    @BindView(R.id.activity_crop_image_action_save) View actionSave;
    @BindView(R.id.activity_crop_image_action_rotate) View actionRotate;

    private LaunchType mLaunchType;
    private AlertDialog mDialog;
    /**
     * Read from the "fromGroup" intent boolean; it fixes the crop ratio at 54:30 and makes
     * setCropImage always scale by width.
     */
    private boolean fromGroup;

    private final int ACTION_INIT = 0;
    private final int ACTION_PICK_IMAGE = 1;
    private final int ACTION_TAKE_PHOTO = 2;
    private final int ACTION_SAVE = 3;

    /**
     * Permission request codes share their values with the ACTION_ constants, but they are only
     * compared in onRequestPermissionsResult, a separate namespace from the activity request codes
     * below.
     */
    private final int REQUEST_PERMISSION_STORAGE = 1;
    private final int REQUEST_PERMISSION_CAMERA = 2;

    private final int REQUEST_CODE_PICK_FROM_GALLERY = 100;
    private final int REQUEST_CODE_TAKE_PICTURE = 101;

    /**
     * Each step that may need a permission sets this before checking. ACTION_INIT remains when the
     * first check in onCreate fails, so a grant then runs init().
     */
    private int mNextActionAfterPermissionSuccess = ACTION_INIT;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);
        ButterKnife.bind(this);
        mLaunchType = (LaunchType) getIntent().getSerializableExtra(LAUNCH_TYPE);
        if (mLaunchType == null)
            mLaunchType = LaunchType.SHOW_DIALOG;
        fromGroup = getIntent().getBooleanExtra("fromGroup", false);
        // Locks the crop frame to a 54:30 aspect ratio.
        if (fromGroup)
            cropImageView.setCustomRatio(54, 30);

        // When a permission is missing, the request is already in flight and init() runs later
        // through onPermissionSuccess.
        if (checkPermissions()) {
            init();
        }


    }

    private void init() {
        // set buttons UI
        ViewUtils.setOnClickBackgroundColorAnimation(actionDiscard, actionSave, actionRotate);

        // depending on launchtype do action
        switch (mLaunchType) {
            case PICK_IMAGE:
                pickFromGallery();
                break;
            case TAKE_PHOTO:
                takePhoto();
                break;
            case SHOW_DIALOG:
            default:
                showDialog();
                break;
        }
    }

    private void showDialog() {
        // Item index 0 opens the gallery and 1 the camera; any other index only dismisses.
        // Cancelling the dialog discards and finishes the activity.
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(null)
                .setItems(R.array.crop_image_dialog_pick_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                pickFromGallery();
                                break;
                            case 1:
                                takePhoto();
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDiscardClick();
                    }
                })
                .create();
        // If show() throws, mDialog is cleared so the later dismiss checks skip it.
        try {
            mDialog.show();
        } catch (Exception e) {
            mDialog = null;
        }
    }

    private void pickFromGallery() {
        // Recorded before the check so that a storage grant re-enters pickFromGallery.
        mNextActionAfterPermissionSuccess = ACTION_PICK_IMAGE;

        if (!checkPermissionsStorage()) {
            return;
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        try {
            // Cleared so that a discard after a gallery pick deletes no earlier camera file; the
            // picked image itself is never deleted.
            fileUri = null;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
        } catch (Exception e) {
            Logr.e(CropImageActivity.class.getSimpleName(), "Exception thrown while trying to start gallery intent: " + e.getLocalizedMessage());
            Toast.makeText(mContext, R.string.toast_crop_image_error_gallery, Toast.LENGTH_LONG).show();
            onDiscardClick();
        }
    }

    private void takePhoto() {
        mNextActionAfterPermissionSuccess = ACTION_TAKE_PHOTO;

        // Camera is checked before storage. Each missing permission ends this call, and a grant
        // re-enters takePhoto, so both permissions can take two request rounds.
        if (!checkPermissionsCamera()) {
            return;
        }
        if (!checkPermissionsStorage()) {
            return;
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // action
            // The read and write grants let the camera app write to the FileProvider Uri passed as
            // EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // flags

            File file = null;
            try {
                file = generateFile();
            } catch (Exception e) {
                printDebug(getClass().getName(), "error creating file: " + e.getLocalizedMessage());
            }

            if (file != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws and the catch below discards.
                fileUri = FileProvider.getUriForFile(mContext, "de.norrebex.joinr.FileProvider", file);
            } else {
                // Thrown to reach the outer catch, which shows the no-camera toast and discards.
                throw new Exception("File is null!");
            }

            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // additional data
            }
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (Exception e) {
            Logr.e(CropImageActivity.class.getSimpleName(), "Exception thrown while trying to start photo intent: " + e.getLocalizedMessage());
            Toast.makeText(mContext, R.string.toast_crop_image_no_camera_found, Toast.LENGTH_LONG).show();
            onDiscardClick();
        }
    }


    /**
     * For TAKE_PHOTO only the camera is checked here; storage is checked later inside takePhoto.
     */
    private boolean checkPermissions() {
        switch (mLaunchType) {
            case PICK_IMAGE:
                return checkPermissionsStorage();
            case TAKE_PHOTO:
                return checkPermissionsCamera();
            case SHOW_DIALOG:
                return true;
        }
        return true;
    }

    private boolean checkPermissionsStorage() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {


            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_STORAGE);
            return false;
        }
        return true;
    }

    private boolean checkPermissionsCamera() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {


            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_CAMERA);
            return false;
        }
        return true;
    }

    /**
     * Resumes the step recorded in mNextActionAfterPermissionSuccess; each resumed step re-runs
     * its own checks.
     */
    private void onPermissionSuccess() {
        switch (mNextActionAfterPermissionSuccess) {
            case ACTION_INIT:
                init();
                break;
            case ACTION_PICK_IMAGE:
                pickFromGallery();
                break;
            case ACTION_TAKE_PHOTO:
                takePhoto();
                break;
            case ACTION_SAVE:
                onSaveClick();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0
                        && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // When the request is cancelled the arrays are empty, which counts as a denial
                    // and finishes the activity through onDiscardClick.
                    onPermissionSuccess();

                } else {

                    onDiscardClick();

                }
                return;
            }
            case REQUEST_PERMISSION_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0
                        && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onPermissionSuccess();

                } else {

                    onDiscardClick();

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * FileProvider Uri of the pending camera output file; null after a gallery pick.
     */
    private Uri fileUri = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_FROM_GALLERY:
                // image picked
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the chosen image's Uri in the result intent.
                    setCropImage(data.getData());
                } else {
                    onDiscardClick();
                }
                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // image taken
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to the Uri passed as EXTRA_OUTPUT, so the stored fileUri is
                    // used instead of the result data.
                    setCropImage(fileUri);
                } else {
                    onDiscardClick();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void setCropImage(final Uri uri) {
        // Decoding and scaling run on the thread pool; onPostExecute then updates the view on the
        // main thread.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    if (bitmap == null || bitmap.isRecycled()) {
                        throw new Exception("Bitmap null or recycled.");
                    }
                } catch (Exception e) {
                    printDebug(getClass().getName(), "error getting bitmap from uri: " + e.getLocalizedMessage());
                    return null;
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                float ratio = ((float) width / (float) height);
                int outWidth = 0;
                int outHeight = 0;

                // The longer side is scaled to 1000 px and the aspect ratio kept. Example:
                // 4000x3000 (ratio 1.333) gives 1000x750, 3000x4000 (ratio 0.75) gives 750x1000,
                // and a square image takes the else branch and gives 1000x1000. Smaller images are
                // enlarged: 500x400 gives 1000x800.
                if (!fromGroup){
                    if (width > height) {
                        outWidth = 1000;
                        outHeight = (int) (outWidth / ratio);
                    } else {
                        outHeight = 1000;
                        outWidth = (int) (outHeight * ratio);
                    }
                } else {
                    // Group images are always 1000 px wide, so 3000x4000 becomes 1000x1333.
                    outWidth = 1000;
                    outHeight = (int) (outWidth / ratio);
                }


                // The filter flag false selects unfiltered (nearest-neighbour) scaling.
                return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    cropImageView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap means decoding failed, so the activity discards and finishes.
                    onDiscardClick();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @OnClick(R.id.activity_crop_image_action_discard)
    protected void onDiscardClick() {
        // Only a camera output file is deleted, through the content resolver, using the
        // FileProvider Uri.
        if (fileUri != null) {
            boolean deleted = getContentResolver().delete(fileUri, null, null) > 0;
            printDebug(getClass().getName(), (deleted) ? "Deleted file " + fileUri.getPath() + "." : "Couldn't delete file " + fileUri.getPath() + ".");
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.activity_crop_image_action_save)
    protected void onSaveClick() {
        // check size
        if (cropImageView.getWidth() <= 0 || cropImageView.getHeight() <= 0
                || cropImageView.getActualCropRect() == null || cropImageView.getActualCropRect().width() <= 0 || cropImageView.getActualCropRect().height() <= 0) {
            DialogUtils.createAlertDialog(mContext, getString(R.string.toast_crop_image_error_getting_image), false);
            return;
        }

        // Recorded before the check so that a storage grant re-enters onSaveClick.
        mNextActionAfterPermissionSuccess = ACTION_SAVE;
        if (!checkPermissionsStorage()) {
            return;
        }

        try {
            Bitmap croppedBitmap = cropImageView.getCroppedBitmap();


            if (croppedBitmap == null || croppedBitmap.isRecycled()) {
                throw new Exception("Bitmap null or recycled.");
            }

            // A failed write yields a null Uri, which is reported like any other save error.
            Uri uri = processImageOutput(croppedBitmap);
            if (uri == null) {
                throw new Exception("Failed to write image.");
            }

            Intent intent = new Intent();
            intent.setData(uri);

            // The result carries a file Uri built by Uri.fromFile, not a content Uri.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            DialogUtils.createAlertDialog(mContext, getString(R.string.toast_crop_image_error_getting_image), false);
            return;
        }
    }

    @OnClick(R.id.activity_crop_image_action_rotate)
    protected void onRotateClick() {
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }

    private File generateFile() {
        String root;

        root = Environment.getExternalStorageDirectory().toString();

        // The folder sits under the external storage root; the mkdirs() result is ignored, so a
        // failure only shows up when the stream is opened.
        File file = new File(root + "/joinr Profile Images");
        file.mkdirs();

        // The timestamp has one-second resolution, for example "Img" plus 12 digits plus ".jpg". A
        // second file made within the same second gets the same name, and the existing file is
        // deleted first.
        String timeStamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
        String imageName = "Img" + timeStamp + ".jpg";
        File outFile = new File(file, imageName);
        if (outFile.exists()) {
            outFile.delete();
        }
        return outFile;
    }

    private Uri processImageOutput(Bitmap bitmap) {
        File outFile = generateFile();

        // write to output file
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            // JPEG at quality 100; any exception while opening or writing returns null, which
            // onSaveClick turns into an error alert.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            printDebug(getClass().getName(), "Failed to save file: " + e.getMessage());
            return null;
        }

        // return Uri
        return Uri.fromFile(outFile);
    }
}
