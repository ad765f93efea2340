/*
 * Lets the user share the group held in GroupCache as a link and as a QR code. When the view is
 * created, init reads the group. A public group gets its deep link built locally, while a private
 * group first asks InvitesAPI for an invitation link; in both cases createQRCode then renders the
 * link into a bitmap through RxJava. While a link or code is pending, setGeneratingLink shows a
 * progress view and disables the three share buttons, and the render observer re-enables them. The
 * share buttons send mDeepLink through a chooser, the Twitter composer or the Facebook share
 * dialog, and a long press on a public group's code saves it as a PNG on external storage.
 */
package de.norrebex.joinr.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.InvitationLink;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.fragments.base.BaseDialogFragment;
import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.CuteR;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.RxUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ShareDialogFragment extends BaseDialogFragment {

    public static final String TAG = ShareDialogFragment.class.getSimpleName();

    ////
    // OBJECTS
    ////

    private String mDeepLink;

    /**
     * Last rendered QR code. It is set only in the render observer's success path and read by the
     * save task, which refuses a null or recycled bitmap.
     */
    private Bitmap mQRCode;
    /**
     * Group being shared, copied from GroupCache in init. When it is null no link is ever made, so
     * every share handler does nothing.
     */
    private Group mGroup;

    /**
     * Holds the render and save subscriptions. onDestroyView only clears it, so the container
     * stays usable and the isDisposed checks before each subscribe still pass when the view is
     * created again.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    ////
    // VIEWS
    ////

    @BindView(R.id.activity_share_code_img_progress)
    View imageProgressBar;

    @BindView(R.id.activity_share_code_img)
    ImageView imageView;

    @BindView(R.id.activity_share_code_title)
    TextView textTitle;

    @BindView(R.id.share_layout)
    View buttonShare;

    @BindView(R.id.twitter_layout)
    View buttonTwitter;

    @BindView(R.id.facebook_layout)
    View buttonFacebook;

    @BindView(R.id.cancel_btn)
    View cancelButton;

    @BindView(R.id.info_text)
    View buttonInfo;

    ////
    // CONSTRUCTOR
    ////

    public static ShareDialogFragment newInstance(String title) {
        ShareDialogFragment frag = new ShareDialogFragment();
        Bundle args = new Bundle();
        // The bundle stays empty; everything the dialog shows is read in init from GroupCache.
        frag.setArguments(args);
        return frag;
    }

    ////
    // + LIFECYCLE
    ////

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, so each new view reloads the cached group and starts link
        // and QR-code generation again.
        init();
    }

    @Override
    public void onDestroyView() {
        // Clearing cancels a pending render or save so its observer doesn't update views of a
        // destroyed layout. Since this private container is only ever cleared and never disposed,
        // the guard always passes.
        if (!mCompositeDisposable.isDisposed())
            mCompositeDisposable.clear();

        super.onDestroyView();
    }

    ////
    // + IMPLEMENTATION
    ////

    @Override
    public int getViewId() {
        return R.layout.dialog_fragment_share;
    }

    ////
    // BUTTONS
    ////

    @OnClick(R.id.info_text)
    protected void onInfoButtonClick() {

        // A public group gets the public info text; a private group, or no group at all, gets the
        // private text.
        final int msgResourceId;
        if(mGroup != null && mGroup.isPublic())
            msgResourceId = R.string.group_share_info_text_public;
        else
            msgResourceId = R.string.group_share_info_text_private;

        DialogUtils.showSimpleDialog(getActivity(), R.string.group_share_string_share, msgResourceId)
            .addButton(R.string.dialog_okay, null);
    }

    @OnClick(R.id.share_layout)
    protected void onShareLinkClickGenericClick() {
        try {
            // Nothing happens until a link exists. The button is also disabled while the link or
            // QR code is being generated.
            if (!TextUtils.isEmpty(mDeepLink)) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Fills the generic template with the group title and the link, or uses the bare
                // link when the title is empty.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getShareTextGeneric());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_button_text)));
            }
        } catch (Exception e) {
            // Any exception while building or launching the chooser shows a generic alert instead
            // of propagating.
            DialogUtils.showDefaultAlertDialog(getActivity());
        }
    }

    @OnClick(R.id.twitter_layout)
    protected void onShareLinkClickTwitterClick() {
        try {
            // The group is needed here as well as the link, because the profile image URL is built
            // from it.
            if (!TextUtils.isEmpty(mDeepLink) && mGroup != null) {
                Uri imageUri = null;
                try {
                    // The image is optional: if building or parsing the URL throws, imageUri stays
                    // null and is passed on as null.
                    imageUri = Uri.parse(API.getProfileImageUrlx128(mGroup));
                } catch (Exception ignored) {
                }

                try {
                    // The composer gets only the bare link as text; the fallback below uses the
                    // Twitter template with the title.
                    TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                            .image(imageUri)
                            .text(mDeepLink);
                    builder.show();
                } catch (Exception ignored) {
                    // fallback to normal share
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Reached only when building or showing the composer throws.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getShareTextTwitter());
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_button_text)));
                }
            }
        } catch (Exception e) {
            DialogUtils.showDefaultAlertDialog(getActivity());
        }
    }

    @OnClick(R.id.facebook_layout)
    protected void onShareLinkClickFacebookClick() {
        try {
            if (!TextUtils.isEmpty(mDeepLink) && mGroup != null) {
                Uri imageUri = null;
                try {
                    imageUri = Uri.parse(API.getProfileImageUrlx128(mGroup));
                } catch (Exception ignored) {
                }

                Uri contentUri = null;
                try {
                    // If parsing throws, contentUri stays null and the content is built without a
                    // URL.
                    contentUri = Uri.parse(mDeepLink);
                } catch (Exception ignored) {
                }

                // Bundles the link, the group title and description and the profile image; canShow
                // below decides whether the SDK can present this content.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(contentUri)
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag("joinr").build())
                        .setContentTitle(mGroup.getTitle())
                        .setContentDescription(mGroup.getDescription())
                        .setImageUrl(imageUri)
                        .build();
                ShareDialog shareDialog = new ShareDialog(this);
                // When the SDK reports it can't show the content, the bare link is shared as plain
                // text through the system chooser, without title, description or hashtag.
                if (shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC))
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                else {
                    // fallback to normal share
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mDeepLink);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_button_text)));
                }
            }
        } catch (Exception e) {
            DialogUtils.showDefaultAlertDialog(getActivity());
        }
    }

    @OnClick(R.id.cancel_btn)
    public void clickCancelBtn(Button button) {
        dismiss();
    }

    ////
    // LOGIC
    ////

    private void init() {
        // GroupCache is the only source of the group. Without a cached group no link, title or
        // code is produced, but the button animations and the long-press listener are still set
        // up.
        mGroup = GroupCache.getInstance().getGroup();
        if (mGroup != null) {
            if (mGroup.isPublic()) {
                // A public link is built from the group id alone, so the QR code can be rendered
                // at once.
                mDeepLink = IntentDataConstants.getPublicGroupDeepLink(mGroup.getId());
                createQRCode();
            } else
                generatePrivateGroupInvitationLink(0);
            if (!TextUtils.isEmpty(mGroup.getTitle()))
                this.textTitle.setText(String.format(Locale.getDefault(), getResources().getString(R.string.group_share_title), mGroup.getTitle()));
        }

        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{
            buttonShare, buttonTwitter, buttonFacebook, buttonInfo, cancelButton
        });
        ViewUtils.prepareViewsForMarquee(new View[]{textTitle});
        // The listener's return value decides whether the long press is consumed; see
        // onQRCodeLongClick.
        this.imageView.setOnLongClickListener(view -> onQRCodeLongClick());
    }

    private void createQRCode() {
        // Without a link there is nothing to render, so the progress state is never entered.
        if (TextUtils.isEmpty(mDeepLink))
            return;

        if (!mCompositeDisposable.isDisposed()) {
            // Disables the share buttons until the observer's success or error path re-enables
            // them.
            setGeneratingLink();
            DisposableSingleObserver<Bitmap> observerCreateBitmap = getObserverCreateBitmap();
            getSingleCreateBitmap()
                    .compose(RxUtils.applySchedulers3())
                    .subscribeWith(observerCreateBitmap);
            // Registering the observer lets onDestroyView cancel a render that is still running.
            mCompositeDisposable.add(observerCreateBitmap);
        }
    }

    private boolean onQRCodeLongClick() {
        // only QR Codes of public groups can be stored
        if (mGroup == null || !mGroup.isPublic())
            return false;

        // Saving starts only when write permission is already granted; otherwise this call only
        // requests the permission and saves nothing.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!mCompositeDisposable.isDisposed()) {
                DisposableSingleObserver<Boolean> observerSaveQRCodeOnDisk = getObserverSaveQRCodeOnDisk();
                getSingleSaveQRCodeOnDisk()
                        .compose(RxUtils.applySchedulers3())
                        .subscribeWith(observerSaveQRCodeOnDisk);
                mCompositeDisposable.add(observerSaveQRCodeOnDisk);
            }
        } else
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        // The press counts as handled even when only the permission request was made.
        return true;
    }

    private void generatePrivateGroupInvitationLink(int maxUses) {
        if (mGroup != null) {
            setGeneratingLink();
            // Uses the session token. On success the returned link replaces mDeepLink and its QR
            // code is rendered.
            InvitesAPI.requestCreateInvitationLink(SessionCompat.getAuthToken(), mGroup.getId(), maxUses, new API.OnInvitationLinkListener() {
                @Override
                public void onSuccess(@NonNull InvitationLink invitationLink) {
                    mDeepLink = invitationLink.getInvitationLink();
                    createQRCode();
                    Logr.e("INVITATION_LINK", "link is matching regex: " + IntentDataConstants.isMatchingGroupInvitationLink(mDeepLink));
                }

                @Override
                public void onFailure(ApiErrorType type, int errorCode) {
                    // Only the progress view is hidden. The image stays white and the share
                    // buttons stay disabled, as setGeneratingLink left them.
                    imageProgressBar.setVisibility(View.GONE);
                    Logr.e("GET_INVITATION_LINK", "failed to get invitation link");
                }
            });
        }
    }

    private void setGeneratingLink() {
        imageProgressBar.setVisibility(View.VISIBLE);
        // A white placeholder hides any previous code while a new one is being made.
        imageView.setImageResource(R.color.white);
        ViewUtils.setButtonEnabled(buttonShare, false);
        ViewUtils.setButtonEnabled(buttonTwitter, false);
        ViewUtils.setButtonEnabled(buttonFacebook, false);
    }
    /**
     * Leaves the image untouched; the caller either sets the new bitmap or shows an error.
     */
    private void setGeneratingLinkFinished() {
        imageProgressBar.setVisibility(View.GONE);
        ViewUtils.setButtonEnabled(buttonShare, true);
        ViewUtils.setButtonEnabled(buttonTwitter, true);
        ViewUtils.setButtonEnabled(buttonFacebook, true);
    }

    private String getShareTextGeneric() {
        return getShareText(R.string.group_share_share_text);
    }
    private String getShareTextTwitter() {
        return getShareText(R.string.group_share_share_text_twitter);
    }
    /**
     * The template gets the title and then the link as its two format arguments, e.g. title "Chess
     * Club" and link L fill its placeholders in that order. With no group or an empty title, the
     * bare link is returned.
     */
    private String getShareText(int stringResId) {
        if (mGroup != null && !TextUtils.isEmpty(mGroup.getTitle()))
            return String.format(Locale.getDefault(), getResources().getString(stringResId), mGroup.getTitle(), mDeepLink);
        else
            return mDeepLink;
    }

    ////
    // SUBSCRIBER
    ////

    private Single<Bitmap> getSingleCreateBitmap() {
        // Returning null here makes RxJava 2 signal onError. The observer then hides the
        // progress indicator, enables the buttons and shows an error.
        return Single.fromCallable(() -> {
            try {
                // The colour and the launcher icon are loaded when the callable runs, on whatever
                // scheduler applySchedulers3 sets. The icon bitmap, the link and the colour all go
                // to CuteR.ProductLogo.
                int qrCodeColor = ContextCompat.getColor(getActivity(), R.color.blue);
                Bitmap qrCode = BitmapFactory.decodeResource(ShareDialogFragment.this.getResources(), R.mipmap.ic_launcher);
                return CuteR.ProductLogo(qrCode, mDeepLink, true, qrCodeColor);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        });
    }
    private DisposableSingleObserver<Bitmap> getObserverCreateBitmap() {
        return new DisposableSingleObserver<Bitmap>() {
            @Override
            public void onSuccess(Bitmap qrCode) {
                // Skips view updates if the fragment was detached before rendering finished.
                if (isAdded()) {
                    setGeneratingLinkFinished();
                    // Stored so that a later long press saves this same bitmap.
                    mQRCode = qrCode;
                    imageView.setImageBitmap(mQRCode);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (isAdded()) {
                    setGeneratingLinkFinished();
                    DialogUtils.showDefaultAlertDialog(getActivity());
                }
            }
        };
    }

    private Single<Boolean> getSingleSaveQRCodeOnDisk() {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // Only a rendered, unrecycled code of a known group is saved. Any other case
                    // returns false, and the observer shows the save error.
                    if (mGroup != null && mQRCode != null && !mQRCode.isRecycled()) {
                        // create filename; path separators and characters that file systems reject
                        // are replaced
                        String safeTitle = String.valueOf(mGroup.getTitle()).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
                        // The timestamp is exact to the minute: title "A/B" saved at 14:05 gives
                        // joinr_qr_code_A_B_ followed by the date, then 1405.png. Two saves within
                        // one minute therefore get the same name.
                        String filename = "joinr_qr_code_" + safeTitle + "_" + new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date()) + ".png";

                        // create directory
                        File dir = new File(Environment.getExternalStorageDirectory() + "/joinr QR Codes");
                        // The mkdirs result isn't checked. If the directory can't be made, opening
                        // the stream throws, and the outer catch logs the error and returns false.
                        dir.mkdirs();
                        File file = new File(dir, filename);
                        // A file of the same name, from a save in the same minute, is replaced.
                        if (file.exists())
                            file.delete();
                        FileOutputStream out = null;
                        boolean success = false;
                        try {
                            out = new FileOutputStream(file);
                            // PNG is a lossless format, the compression factor (100) is ignored
                            mQRCode.compress(Bitmap.CompressFormat.PNG, 100, out);
                            // indexing entity to MediaStore
                            try {
                                // The scan broadcast makes the file visible to media apps. A
                                // failure here is ignored and doesn't fail the save.
                                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            } catch (Exception e) {
                            }
                            // showing notification
                            class UiRunnable implements Runnable {
                                /**
                                 * The notification and the toast touch the UI, so they are posted
                                 * to the main thread; the runnable keeps its own reference to the
                                 * saved file.
                                 */
                                private File f;
                                UiRunnable(File f) { this.f = f; }
                                @Override
                                public void run() {
                                    JNotificationManager.showNotificationQRCodeSaved(getActivity(), f);
                                    AndroidUtils.showLongToast(getActivity(), getResources().getString(R.string.toast_qr_code_saved));
                                }
                            }
                            // Posting doesn't wait, so success is set before the notification and
                            // toast appear.
                            getActivity().runOnUiThread(new UiRunnable(file));
                            success = true;
                        } finally {
                            // The stream is closed even when compress or the posting throws, and
                            // errors from close are swallowed.
                            if (out != null)
                                try { out.close(); } catch (Exception e) { }
                        }
                        return success;
                    }
                } catch (Exception e) {
                    Logr.e("SAVE_QR_CODE", e.getLocalizedMessage());
                }

                return false;
            }
        });
    }
    private DisposableSingleObserver<Boolean> getObserverSaveQRCodeOnDisk() {
        return new DisposableSingleObserver<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // false means nothing was written: there was no group or bitmap, or an exception
                // was logged inside the callable.
                if (!success)
                    DialogUtils.showAlertDialog(getActivity(), getResources().getString(R.string.error_saving_qr_code));
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                DialogUtils.showAlertDialog(getActivity(), getResources().getString(R.string.error_saving_qr_code));
            }
        };
    }
}
