/*
 * A dialog that shows one string supplied at creation and lets the user copy it to the clipboard
 * or close it. newInstance stores the string in the arguments, and onCreate reads it back.
 * onViewCreated puts it into the title view once SecretDialogFragment_ViewBinding has filled the
 * view fields. The copy button writes the clipboard, shows a toast and dismisses; cancel only
 * dismisses.
 */
package de.norrebex.joinr.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.ViewUtils;

public class SecretDialogFragment extends BaseDialogFragment {
    public static final String TAG = SecretDialogFragment.class.getSimpleName();
    private static final String KEY_SECRET = "KEY_SECRET";
    @BindView(R.id.title_text)
    TextView mTitleText;
    @BindView(R.id.cancel_btn)
    TextView mCancelBtn;
    @BindView(R.id.copy_btn)
    TextView mCopyBtn;
    private String mSecretText;

    /**
     * The empty public constructor lets the framework recreate the dialog; the string travels in
     * the arguments instead of a constructor parameter.
     */
    public SecretDialogFragment() {
    }

    public static SecretDialogFragment newInstance(String secret) {
        SecretDialogFragment f = new SecretDialogFragment();

        // Supply secret input as an argument
        Bundle args = new Bundle();
        args.putString(SecretDialogFragment.KEY_SECRET, secret);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle transferenceBundle = getArguments();

        if (transferenceBundle != null) {
            // Bundle.getString returns "-" both when the key is absent and when it maps to null,
            // so a null passed to newInstance shows as "-".
            mSecretText = transferenceBundle.getString(SecretDialogFragment.KEY_SECRET, "-");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleText.setText(mSecretText);
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{mCancelBtn, mCopyBtn});
    }

    @OnClick(R.id.copy_btn)
    public void clickCopyBtn() {
        // Any failure is swallowed, such as getActivity() returning null after detach. The dialog
        // then stays open and no toast appears, because dismiss comes after the throwing calls.
        try {
            setClipboard(getActivity(), mSecretText);
            AndroidUtils.showLongToast(getActivity(), getResources().getString(R.string.toast_secret_copied));
            dismiss();
        } catch (Exception ignored) {
        }

    }

    @OnClick(R.id.cancel_btn)
    public void clickCancelBtn() {
        dismiss();
    }

    /**
     * When the clipboard service is unavailable, nothing is copied, yet clickCopyBtn still shows
     * the toast and dismisses.
     */
    private void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // "Copied Text" is the label of the clip, not its content.
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public int getViewId() {
        return R.layout.dialog_fragment_secret;
    }
}
