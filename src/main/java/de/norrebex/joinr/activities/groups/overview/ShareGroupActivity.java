/*
 * Shows a QR code and share buttons for the group held in GroupCache. For a public group the link
 * is built directly from its id; for a private group InvitesAPI is asked for an invitation link
 * with a chosen usage limit. Once a link is in mDeepLink, createQRCode renders it off the main
 * thread into mQRCode, and setGeneratingLink and setGeneratingLinkFinished bracket that work so
 * the share buttons are disabled while the image is being made. The share handlers read mDeepLink
 * and mGroup, the plus and minus buttons change mUsagesLimit and request a new link, and a long
 * press on the image writes mQRCode to external storage.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.InvitationLink;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.CuteR;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity to provide sharing options for the group otherwise how to invite new people to this group.
 */
public class ShareGroupActivity extends EasyContextActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.activity_share_code_img)
    ImageView imageView;

    @BindView(R.id.activity_share_code_img_progress)
    View imageProgressBar;

    @BindView(R.id.activity_share_code_title)
    TextView textTitle;

    @BindView(R.id.activity_share_code_description)
    TextView textDescription;

    @BindView(R.id.activity_share_code_link_share_generic)
    View shareLinkGeneric;

    @BindView(R.id.activity_share_code_link_share_facebook)
    View shareLinkFacebook;

    @BindView(R.id.activity_share_code_link_share_twitter)
    View shareLinkTwitter;

    @BindView(R.id.activity_share_code_usages_plus)
    View linkUsagesPlus;

    @BindView(R.id.activity_share_code_usages_minus)
    View linkUsagesMinus;

    @BindView(R.id.activity_share_code_usages_number)
    TextView linkUsagesLimit;

    @BindView(R.id.activity_share_code_usages)
    View linkUsagesLayout;

    /**
     * Read from GroupCache in init; when it is null no link, title or QR code is set and the share
     * handlers return early.
     */
    private Group mGroup;
    /**
     * Link that the QR code encodes and the share texts include; empty until init or an invitation
     * response sets it.
     */
    private String mDeepLink;
    /**
     * Last rendered QR code; null until a render finishes, and null again after a render that
     * threw.
     */
    private Bitmap mQRCode;
    /**
     * Usage count for the next private invitation link, kept between 1 and MAX_LINK_USAGES by the
     * plus and minus handlers.
     */
    private int mUsagesLimit = 1;
    private final int MAX_LINK_USAGES = 20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_code);
        // Binding must happen before setBar and init, since both use the bound views.
        ButterKnife.bind(this);
        setBar(toolbar);
        init();
    }

    /**
     * Initialize this activity with the group taken out of the cache.
     */
    private void init() {
        mGroup = GroupCache.getInstance().getGroup();
        if (mGroup != null) {
            boolean publicGroup = mGroup.isPublic();
            if (publicGroup) {
                // Public groups have no usage limit to choose, so the counter is hidden and the
                // link is built locally from the group id without a server call.
                linkUsagesLayout.setVisibility(View.GONE);
                mDeepLink = IntentDataConstants.getPublicGroupDeepLink(mGroup.getId());
                createQRCode();
            } else {
                linkUsagesLayout.setVisibility(View.VISIBLE);
                // Private groups need a server-issued link, so the QR code is drawn only after
                // that request answers.
                generatePrivateGroupInvitationLink(mUsagesLimit);
            }
            if (!TextUtils.isEmpty(mGroup.getTitle())) {
                // The resource is a format string whose placeholder takes the title; with an empty
                // title the layout's own title text stays.
                String title = String.format(Locale.getDefault(), getResources().getString(R.string.group_share_share_group_specific), mGroup.getTitle());
                textTitle.setText(title);
            }
        }

        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{shareLinkGeneric, shareLinkFacebook, shareLinkTwitter, linkUsagesPlus, linkUsagesMinus});
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onQRCodeLongClick();
            }
        });
    }

    /**
     * Asynchronously create the QR Code from the deep link.
     */
    private void createQRCode() {
        // With nothing to encode, no render starts and the views are left as they are.
        if (TextUtils.isEmpty(mDeepLink)) {
            return;
        }

        AsyncTask asyncTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work, blanking the image and
                // disabling sharing.
                setGeneratingLink();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                setGeneratingLinkFinished();
                // A failed render gives null here, which clears the image and makes a later save
                // return false.
                mQRCode = bitmap;
                imageView.setImageBitmap(mQRCode);
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    int centerColor = ContextCompat.getColor(mContext, R.color.blue);
                    // Runs off the main thread with the launcher icon, the link and the blue
                    // colour; any exception is printed and turns into a null result.
                    return CuteR.ProductLogo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), mDeepLink, true, centerColor);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };

        // The thread-pool executor lets this render run alongside other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On long clicking the QR Code saves it on disk, or requests the storage permission if not granted yet.
     **/
    protected boolean onQRCodeLongClick() {
        // With the storage permission granted, the file is written on a background task and only a
        // failure is reported, by a dialog; otherwise the permission is requested with request
        // code 0.
        int hasStoragePermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
            AsyncTask asyncTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (!result) {
                        DialogUtils.showAlertDialog(mContext, getResources().getString(R.string.error_saving_qr_code));
                    }
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    return saveQRCodeOnDisk();
                }
            };

            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        // Returning true consumes the long press in both branches, so it is not also treated as a
        // normal click.
        return true;
    }

    /**
     * Writes mQRCode as a PNG into a folder on external storage and returns whether that worked.
     * It runs on a background task, so UI feedback is posted back to the main thread, and any
     * exception is logged and reported as false.
     */
    protected boolean saveQRCodeOnDisk() {
        try {

            if (mGroup == null) return false;
            // A recycled bitmap can no longer be compressed, so it counts the same as having no
            // image.
            if (mQRCode == null || mQRCode.isRecycled()) return false;

            // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
            // control characters become underscores, so a title such as A/B: C turns into A_B_ C,
            // and a null title becomes the text null. The time stamp has minute precision, so two
            // saves within one minute produce the same name.
            String photoName = "joinr_qr_code_" + String.valueOf(mGroup.getTitle()).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_") + "_" + new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date()) + ".png";

            File imageDir = new File(Environment.getExternalStorageDirectory() + "/joinr QR Codes");
            if (!imageDir.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, opening the
                // stream below throws and the method returns false.
                imageDir.mkdirs();
            }

            File photoOnDisk = new File(imageDir, photoName);

            // A file with the same name, from an earlier save in the same minute, is removed so
            // the new image replaces it.
            if (photoOnDisk.exists()) {
                //noinspection ResultOfMethodCallIgnored
                photoOnDisk.delete();
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoOnDisk);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                mQRCode.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                try {
                    // Registering the path with MediaStore makes the image show up in gallery
                    // apps; any exception here is swallowed, so the saved file still counts as
                    // success.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.DATA, photoOnDisk.toString());
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                } catch (Exception e) {
                    //might not be supported but ignore it in this case
                }

                // The notification and toast must run on the main thread; setFile passes the file
                // into the Runnable and returns it, so the Runnable can be built and posted in one
                // expression.
                runOnUiThread(new Runnable() {
                    private File file;

                    @Override
                    public void run() {
                        JNotificationManager.showNotificationQRCodeSaved(mContext, file);
                        AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_qr_code_saved));
                    }

                    public Runnable setFile(File file) {
                        this.file = file;
                        return this;
                    }

                }.setFile(photoOnDisk));

            } finally {
                // Closing in finally releases the stream even when compressing or posting throws,
                // and a failure to close is ignored.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
            // Returned before the queued notification and toast have run on the main thread.
            return true;
        } catch (Exception e) {
            Logr.e("SAVE_QR_CODE", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Generate the invitation link for an private group with given usages and show it in the QR Code.
     *
     * @param usagesLimit the number of usages this link will have
     */
    private void generatePrivateGroupInvitationLink(final int usagesLimit) {
        // Without a group there is no id to request a link for, so the counter and buttons stay
        // unchanged.
        if (mGroup == null) return;

        // The counter and the plus and minus states update at once, before the server answers:
        // minus is off at 1 and plus is off at MAX_LINK_USAGES.
        linkUsagesLimit.setText("" + usagesLimit);
        ViewUtils.setButtonEnabled(linkUsagesMinus, mUsagesLimit > 1);
        ViewUtils.setButtonEnabled(linkUsagesPlus, mUsagesLimit < MAX_LINK_USAGES);
        setGeneratingLink();

        InvitesAPI.requestCreateInvitationLink(SessionCompat.getAuthToken(), mGroup.getId(), usagesLimit, new API.OnInvitationLinkListener() {
            @Override
            public void onSuccess(@NonNull InvitationLink invitationLink) {
                // Answers can arrive out of order when plus or minus is tapped quickly, so an
                // answer for a limit that is no longer selected is dropped and the request for the
                // current limit supplies the link. For example, tapping from 1 to 2 to 3 sends
                // three requests, and only the answer for 3 is used.
                if (usagesLimit != mUsagesLimit) return;
                mDeepLink = invitationLink.getInvitationLink();
                createQRCode();
                Logr.e("INVITATION_LINK", "link is matching regex: " + IntentDataConstants.isMatchingGroupInvitationLink(mDeepLink));
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                // Only the progress bar is hidden; the blank image and the disabled share buttons
                // set before the request are left as they are.
                imageProgressBar.setVisibility(View.GONE);
                Logr.e("GET_INVITATION_LINK", "failed to get invitation link");
            }
        });
    }

    private void setGeneratingLink() {
        imageProgressBar.setVisibility(View.VISIBLE);
        // Setting a colour resource as the image shows a plain white square in place of the
        // previous QR code.
        imageView.setImageResource(R.color.white);

        ViewUtils.setButtonEnabled(shareLinkGeneric, false);
        ViewUtils.setButtonEnabled(shareLinkFacebook, false);
        ViewUtils.setButtonEnabled(shareLinkTwitter, false);
    }

    private void setGeneratingLinkFinished() {
        // Called from the render task's post-execute step, so sharing is enabled again once the
        // render has finished, even if it produced no image.
        imageProgressBar.setVisibility(View.GONE);

        ViewUtils.setButtonEnabled(shareLinkGeneric, true);
        ViewUtils.setButtonEnabled(shareLinkFacebook, true);
        ViewUtils.setButtonEnabled(shareLinkTwitter, true);
    }

    @OnClick(R.id.activity_share_code_usages_plus)
    protected void onUsagesPlusClick() {
        // Steps by 1 below 5 and by 5 from 5 upward, then clamps to the range 1 to 20: 1 goes to
        // 2, 4 to 5, 5 to 10, 15 to 20, and 20 stays at 20 because 25 is cut to MAX_LINK_USAGES.
        // Each tap requests a fresh link, even when the value did not change.
        mUsagesLimit = Math.max(1, Math.min(mUsagesLimit + (mUsagesLimit < 5 ? 1 : 5), MAX_LINK_USAGES));
        generatePrivateGroupInvitationLink(mUsagesLimit);
    }

    @OnClick(R.id.activity_share_code_usages_minus)
    protected void onUsagesMinusClick() {
        // The 1-step range includes 5, so minus walks back through the same values plus produces:
        // 20 to 15, 10 to 5, 5 to 4, and 1 stays at 1 because 0 is raised to the minimum.
        mUsagesLimit = Math.max(1, Math.min(mUsagesLimit - (mUsagesLimit <= 5 ? 1 : 5), MAX_LINK_USAGES));
        generatePrivateGroupInvitationLink(mUsagesLimit);
    }

    /**
     * Start the intent to share this group with "generic" intent
     **/
    @OnClick(R.id.activity_share_code_link_share_generic)
    protected void onShareLinkClickGenericClick() {
        try {
            // With no link yet nothing happens, and any failure while starting the chooser shows
            // the default error dialog.
            if (!TextUtils.isEmpty(mDeepLink)) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareTextGeneric());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_button_text)));
            }
        } catch (Exception e) {
            DialogUtils.showDefaultAlertDialog(mContext);
        }
    }

    /**
     * Start the intent to share this group with Facebooks sharing intent
     */
    @OnClick(R.id.activity_share_code_link_share_facebook)
    protected void onShareLinkClickFacebookClick() {
        try {
            if (TextUtils.isEmpty(mDeepLink)) return;
            if (mGroup == null) return;
            Uri imageUri = null;
            Uri link = null;
            // A value that fails to parse stays null, and the share content is built without it.
            try {
                imageUri = Uri.parse(API.getProfileImageUrlx128(mGroup));
            } catch (Exception e) {
                //ignore
            }
            try {
                link = Uri.parse(mDeepLink);
            } catch (Exception e) {
                //ignore
            }

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(link)
                    .setShareHashtag(new ShareHashtag.Builder().setHashtag("joinr").build())
                    .setContentTitle(mGroup.getTitle())
                    .setContentDescription(mGroup.getDescription())
                    .setImageUrl(imageUri)
                    .setQuote(getShareTextFacebook())
                    .build();

            ShareDialog shareDialog = new ShareDialog(this);

            // AUTOMATIC mode lets the Facebook SDK choose how to show the dialog; if this content
            // cannot be shown, the Facebook text goes out through a plain text share chooser
            // instead.
            if (shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            } else {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareTextFacebook());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_button_text)));
            }
        } catch (Exception e) {
            DialogUtils.showDefaultAlertDialog(mContext);
        }
    }

    /**
     * Start the intent to share this group with Twitters sharing intent
     */
    @OnClick(R.id.activity_share_code_link_share_twitter)
    protected void onShareLinkClickTwitterClick() {
        try {
            if (TextUtils.isEmpty(mDeepLink)) return;
            if (mGroup == null) return;
            Uri imageUri = null;
            try {
                imageUri = Uri.parse(API.getProfileImageUrlx128(mGroup));
            } catch (Exception e) {
                //ignore
            }
            try {
                // If the Twitter composer throws, the same text goes out through the system share
                // chooser, and the default error dialog appears only when that also fails.
                TweetComposer.Builder builder = new TweetComposer.Builder(this)
                        .image(imageUri)
                        .text(getShareTextTwitter());
                builder.show();
            } catch (Exception e) {
                try {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareTextTwitter());
                    sharingIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_button_text)));
                } catch (Exception e1) {
                    DialogUtils.showDefaultAlertDialog(mContext);
                }
            }
        } catch (Exception e) {
            DialogUtils.showDefaultAlertDialog(mContext);
        }
    }

    /**
     * Creates and returns a bodytext for "generic" share dialogs resp. default share activity.
     *
     * @return share text for generic purpose including group name and deeplink
     */
    private String getShareTextGeneric() {
        return getShareText(R.string.group_share_share_text);
    }

    /**
     * Creates and returns a bodytext for twitter share dialogs resp. default share activity (if twitter sdk fails).
     *
     * @return share text for twitter share purpose including group name and deeplink
     */
    private String getShareTextTwitter() {
        return getShareText(R.string.group_share_share_text_twitter);
    }

    /**
     * Creates and returns a bodytext for facebook share dialogs resp. default share activity (if facebook sdk fails).
     *
     * @return share text for facebook share purpose including group name and deeplink
     */
    private String getShareTextFacebook() {
        return getShareText(R.string.group_share_share_text_facebook);
    }

    /**
     * Creates and returns a bodytext for share purposes.
     *
     * @param stringResourceId id of the string for formatting the content (share text)
     * @return formatted string using given id (format text) including group name and deeplink
     */
    private String getShareText(int stringResourceId) {
        // The format receives the title first and the link second; with no group or an empty
        // title, only the raw link is shared.
        if (mGroup != null && !TextUtils.isEmpty(mGroup.getTitle())) {
            return String.format(Locale.getDefault(), getResources().getString(stringResourceId), mGroup.getTitle(), mDeepLink);
        } else {
            return mDeepLink;
        }
    }


    /**
     * Create an bitmap out of an string representation.
     *
     * @param contents as string representation for bitmap
     * @return bitmap
     * @throws WriterException if encoding the contents fails
     */
    private Bitmap encodeAsBitmap(String contents) throws WriterException {
        // Draws contents as a 300 by 300 QR code, with set modules in blue on white, pixel by
        // pixel. An unsupported format gives null, and other encoding errors are thrown as
        // WriterException.
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, 300, 300, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so the index for (x, y) is y * width + x; in a 300-wide
        // matrix, the point (2, 1) is at index 302.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? ContextCompat.getColor(mContext, R.color.blue) : ContextCompat.getColor(mContext, R.color.white);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
