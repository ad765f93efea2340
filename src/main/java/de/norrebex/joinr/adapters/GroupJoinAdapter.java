/*
 * Turns the results of three join searches into rows below a fixed header and reports taps back to
 * the owning screen. The screen pushes results in through the add and remove methods and switches
 * the loading rows on and off. The adapter answers through SmartJoinAdapterCallback, adding the
 * secret word or scanned link a result was found by. getItemCount, getGroup and onGroupClick must
 * use the same position arithmetic: each subtracts FIXED_ITEMS_COUNT, then skips the optional
 * secret and QR code slots before reaching the Bluetooth list. A result change redraws the whole
 * list, while a loading toggle redraws only its own row.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.models.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the join screen. The first seven rows are fixed: 0 intro, 1 secret-word search
 * field, 2 QR code scan, 3 Bluetooth search, and 4, 5, 6 the hidden loading rows of the secret,
 * QR code and Bluetooth searches. Found groups follow: the secret-word result, the QR code result
 * and the nearby Bluetooth groups, in that order.
 */
public class GroupJoinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The QR code and Bluetooth clicks pass the tapped row's position, which is always 2 or 3.
     * searchWithText gets trimmed, non-empty text. The two group variants carry the word or link
     * stored with that result.
     */
    public interface SmartJoinAdapterCallback {
        void clickedQrCodeItem(int position);

        void clickedBluetoothItem(int position);

        void searchWithText(String text);

        void clickedGroup(Group group);

        void clickedGroupWithSecret(Group group, String secret);

        void clickedGroupWithUri(Group group, Uri uri);
    }

    /**
     * getItemViewType and TextViewHolder.bind switch on these values. FIXED_ITEMS_COUNT is also
     * the position of the first found group.
     */
    private static final int POSITION_INTRO = 0;
    private static final int POSITION_SECRET = 1;
    private static final int POSITION_QR_CODE = 2;
    private static final int POSITION_BLUETOOTH = 3;
    private static final int POSITION_LOADING_SECRET = 4;
    private static final int POSITION_LOADING_QR_CODE = 5;
    private static final int POSITION_LOADING_BLUETOOTH = 6;
    private static final int FIXED_ITEMS_COUNT = 7;

    /**
     * VIEW_TYPE_TEXT is also the fallback in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_SECRET = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int VIEW_TYPE_GROUP = 3;

    private Context mContext;
    /**
     * Stays null until setOnCustomClickListener is called; every click path checks it first.
     */
    private SmartJoinAdapterCallback mCallback;

    /**
     * Whether the loading row at position 4, 5 or 6 shows its progress, indexed from position 4.
     */
    private boolean[] mLoading = new boolean[3];

    /**
     * Set and cleared together with mSecret; a non-null group adds exactly one row at position 7.
     */
    private Group mSecretGroup;
    private String mSecret;
    /**
     * A non-null group adds one row right after the secret result, or at position 7 when there is
     * none.
     */
    private Group mQRCodeGroup;
    private Uri mQRCodeUri;
    /**
     * The adapter's own list, refilled by addRemoveBluetoothGroups rather than replaced.
     */
    private List<Group> mBluetoothGroups = new ArrayList<>();

    public GroupJoinAdapter(Context context) {
        mContext = context;
    }

    public void setOnCustomClickListener(SmartJoinAdapterCallback callback) {
        mCallback = callback;
    }

    /**
     * Shows or hides the progress of one of the loading rows 4, 5 and 6. Other positions are
     * ignored.
     */
    public void showHiddenLoadingForItem(int position, boolean show) {
        // Keeps the index into mLoading within 0 to 2; for example, position 5 maps to index 1.
        if (position < POSITION_LOADING_SECRET || position > POSITION_LOADING_BLUETOOTH) {
            return;
        }
        // The row is redrawn only when the state really changes.
        if (mLoading[position - POSITION_LOADING_SECRET] != show) {
            mLoading[position - POSITION_LOADING_SECRET] = show;
            notifyItemChanged(position);
        }
    }

    public void addViewSecretGroupItem(Group group, String secret) {
        mSecretGroup = group;
        mSecret = secret;
        // A full refresh is needed because adding or removing the secret row shifts the position
        // of every later group.
        notifyDataSetChanged();
    }

    public void removeViewSecretGroupItem() {
        mSecretGroup = null;
        mSecret = null;
        notifyDataSetChanged();
    }

    public void addQRCodeGroupItem(Group group, Uri uri) {
        mQRCodeGroup = group;
        mQRCodeUri = uri;
        notifyDataSetChanged();
    }

    /**
     * Replaces the nearby groups with the given list; an empty or null list removes them all.
     */
    public void addRemoveBluetoothGroups(List<Group> groups) {
        // Clearing first means the new list replaces the old one rather than appending to it.
        mBluetoothGroups.clear();
        if (groups != null) {
            mBluetoothGroups.addAll(groups);
        }
        notifyDataSetChanged();
    }

    private int getSecretGroupCount() {
        return mSecretGroup != null ? 1 : 0;
    }

    private int getQRCodeGroupCount() {
        return mQRCodeGroup != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Example: a secret result, no QR code result and two nearby groups give 7 + 1 + 0 + 2 =
        // 10 rows.
        return FIXED_ITEMS_COUNT + getSecretGroupCount() + getQRCodeGroupCount() + mBluetoothGroups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position from 7 upward is a group row, whichever search found it.
        switch (position) {
            case POSITION_INTRO:
            case POSITION_QR_CODE:
            case POSITION_BLUETOOTH:
                return VIEW_TYPE_TEXT;
            case POSITION_SECRET:
                return VIEW_TYPE_SECRET;
            case POSITION_LOADING_SECRET:
            case POSITION_LOADING_QR_CODE:
            case POSITION_LOADING_BLUETOOTH:
                return VIEW_TYPE_LOADING;
            default:
                return VIEW_TYPE_GROUP;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case VIEW_TYPE_SECRET:
                return new SecretViewHolder(inflater.inflate(R.layout.item_group_join_secret, parent, false));
            case VIEW_TYPE_LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_group_join_loading, parent, false));
            case VIEW_TYPE_GROUP:
                return new GroupViewHolder(inflater.inflate(R.layout.item_group, parent, false));
            default:
                return new TextViewHolder(inflater.inflate(R.layout.item_group_join_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The secret row is not bound, so a reused holder keeps whatever text is in its field.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_TEXT:
                ((TextViewHolder) holder).bind(position);
                break;
            case VIEW_TYPE_LOADING:
                ((LoadingViewHolder) holder).progress.setVisibility(mLoading[position - POSITION_LOADING_SECRET] ? View.VISIBLE : View.GONE);
                break;
            case VIEW_TYPE_GROUP:
                ((GroupViewHolder) holder).bind(getGroup(position));
                break;
        }
    }

    private Group getGroup(int position) {
        // Example: with a secret result, a QR code result and one nearby group, position 9 gives
        // index 2. Subtracting the secret slot leaves 1, which is not below the QR count of 1, so
        // it resolves to mBluetoothGroups.get(0).
        int index = position - FIXED_ITEMS_COUNT;
        if (index < getSecretGroupCount()) {
            return mSecretGroup;
        }
        index -= getSecretGroupCount();
        if (index < getQRCodeGroupCount()) {
            return mQRCodeGroup;
        }
        return mBluetoothGroups.get(index - getQRCodeGroupCount());
    }

    /**
     * Tells the callback which group was clicked, with the secret word or the scanned link it was
     * found by.
     */
    private void onGroupClick(int position) {
        // Taps on the fixed rows never reach the group callbacks.
        if (mCallback == null || position < FIXED_ITEMS_COUNT) {
            return;
        }
        int index = position - FIXED_ITEMS_COUNT;
        if (index < getSecretGroupCount()) {
            mCallback.clickedGroupWithSecret(mSecretGroup, mSecret);
        } else if (index < getSecretGroupCount() + getQRCodeGroupCount()) {
            mCallback.clickedGroupWithUri(mQRCodeGroup, mQRCodeUri);
        } else {
            // Nearby groups carry neither a word nor a link.
            mCallback.clickedGroup(getGroup(position));
        }
    }

    class TextViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        TextViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.item_group_join_text);
            // The position can be NO_POSITION during a layout change. That value matches neither
            // branch, so the tap is dropped.
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (mCallback == null) {
                    return;
                }
                if (position == POSITION_QR_CODE) {
                    mCallback.clickedQrCodeItem(position);
                } else if (position == POSITION_BLUETOOTH) {
                    mCallback.clickedBluetoothItem(position);
                }
            });
        }

        /**
         * Position 0, the intro, falls to the default branch.
         */
        void bind(int position) {
            switch (position) {
                case POSITION_QR_CODE:
                    text.setText(R.string.group_join_qr_code);
                    break;
                case POSITION_BLUETOOTH:
                    text.setText(R.string.group_join_bluetooth);
                    break;
                default:
                    text.setText(R.string.group_join_intro);
                    break;
            }
            // Holders are reused across the text rows, so clickability is reset on every bind.
            // Only the QR code and Bluetooth rows respond to taps.
            itemView.setClickable(position == POSITION_QR_CODE || position == POSITION_BLUETOOTH);
        }
    }

    class SecretViewHolder extends RecyclerView.ViewHolder {
        EditText input;

        SecretViewHolder(View view) {
            super(view);
            input = view.findViewById(R.id.item_group_join_secret_input);
            // The search button and the keyboard's search action both go through search().
            view.findViewById(R.id.item_group_join_secret_search).setOnClickListener(v -> search());
            input.setOnEditorActionListener((textView, actionId, event) -> {
                // Returning true consumes the search action; any other action is left to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            });
        }

        private void search() {
            // An empty field starts no search.
            String text = input.getText().toString().trim();
            if (!TextUtils.isEmpty(text) && mCallback != null) {
                mCallback.searchWithText(text);
            }
        }
    }

    /**
     * Uses no adapter state; onBindViewHolder sets its progress visibility from mLoading.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        View progress;

        LoadingViewHolder(View view) {
            super(view);
            progress = view.findViewById(R.id.item_group_join_loading);
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView members;

        GroupViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_group_image);
            title = view.findViewById(R.id.item_group_title);
            members = view.findViewById(R.id.item_group_members);
            // The row layout is shared with the groups list, whose marks do not apply here.
            view.findViewById(R.id.item_group_marks).setVisibility(View.GONE);
            // A row that is being removed has no position and ignores the tap.
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onGroupClick(position);
                }
            });
        }

        void bind(Group group) {
            // Uses the same title, member and picture binding as the groups list.
            GroupsAdapter.bindGroupRow(mContext, group, title, members, image);
        }
    }
}
