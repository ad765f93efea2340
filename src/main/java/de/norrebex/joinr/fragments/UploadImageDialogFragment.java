/*
 * A dialog that lets the user pick the camera or the gallery as an image source and reports the
 * choice to the host activity. onAttach takes the host as the callback and fails with a clear
 * message if the host does not implement OnUploadImageSmartCallback. getViewId supplies the layout
 * to BaseDialogFragment. A camera or gallery tap notifies the callback and then dismisses the
 * dialog; cancel only dismisses it.
 */
package de.norrebex.joinr.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.fragments.base.BaseDialogFragment;
import de.norrebex.joinr.utils.ViewUtils;

public class UploadImageDialogFragment extends BaseDialogFragment {

    public static final String TAG = "UploadImageDialogFragment";

    @BindView(R.id.cancel_btn) TextView mCancelBtn;
    @BindView(R.id.camera_text) TextView mCameraText;
    @BindView(R.id.gallery_text) TextView mGalleryText;

    private OnUploadImageSmartCallback mCallback;

    /**
     * Needs no arguments; the callback comes from the host in onAttach.
     */
    public static UploadImageDialogFragment newInstance() {
        return new UploadImageDialogFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.setOnClickBackgroundColorAnimation(mCancelBtn, mCameraText, mGalleryText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the context is not an Activity, mCallback stays null.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        if (activity != null) {
            try {
                // A failed cast is rethrown with a message naming the activity, which makes a
                // missing interface on the host easy to spot.
                mCallback = (OnUploadImageSmartCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnUploadImageSmartCallback");
            }
        }
    }

    @OnClick(R.id.camera_text)
    public void cameraTextClicked() {
        // The host is notified first, while the fragment is still attached, and the dialog is
        // dismissed afterwards.
        mCallback.onCameraClicked();
        dismiss();
    }

    @OnClick(R.id.gallery_text)
    public void galleryTextClicked() {
        mCallback.onGalleryClicked();
        dismiss();
    }

    @OnClick(R.id.cancel_btn)
    public void clickCancelBtn() {
        dismiss();
    }

    @Override
    public int getViewId() {
        return R.layout.dialog_fragment_upload_image;
    }

    /**
     * Must be implemented by any activity that shows this dialog.
     */
    public interface OnUploadImageSmartCallback {
        void onCameraClicked();
        void onGalleryClicked();
    }
}
