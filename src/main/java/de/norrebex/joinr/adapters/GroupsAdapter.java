package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.helpers.RealmAllChatsUnreadMessagesHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.realm.chat.RealmChat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * The user's groups, one row each, with picture, title, member count, tracking state, unread chat
 * badge and owner mark. A long press enters edit mode; while in edit mode, taps select or
 * unselect groups instead of opening them.
 */
public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnGroupClickListener {
        void onGroupClicked(Group group);

        void onGroupSelected(Group group);

        void onGroupUnSelected(Group group);

        void onEditModeChanged(boolean isInEditMode);
    }

    private Context mContext;
    private RecyclerView mRecyclerView;
    private List<Group> mGroups = new ArrayList<>();
    /**
     * Ids of the selected groups. Ids, not instances, so a selection survives refreshAdapter.
     */
    private List<String> mSelectedGroupIds = new ArrayList<>();
    private boolean mItemsSelectable = false;
    private boolean mEditMode = false;
    private OnGroupClickListener mListener;

    public GroupsAdapter(Context context, RecyclerView recyclerView, List<Group> groups) {
        mContext = context;
        mRecyclerView = recyclerView;
        // A null list (failed load) shows no rows.
        if (groups != null) {
            mGroups.addAll(groups);
        }
    }

    public void setItemsSelectable(boolean selectable) {
        mItemsSelectable = selectable;
    }

    public void setListener(OnGroupClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces all rows. Selected groups that are no longer in the list drop out of the selection.
     */
    public void refreshAdapter(List<Group> groups) {
        mGroups.clear();
        if (groups != null) {
            mGroups.addAll(groups);
        }
        List<String> remaining = new ArrayList<>();
        for (Group group : mGroups) {
            if (mSelectedGroupIds.contains(group.getId())) {
                remaining.add(group.getId());
            }
        }
        mSelectedGroupIds = remaining;
        notifyDataSetChanged();
    }

    /**
     * Redraws the row of the given group, if it is in the list, with the group as the
     * ResourceHandler has it now.
     */
    public void refreshParticularGroup(String groupId) {
        ResourceHandler.getInstance().getGroup(mContext, groupId, new API.GroupSingleCallback() {
            @Override
            public void onSuccess(Group group) {
                mRecyclerView.post(() -> {
                    int position = getPosition(groupId);
                    if (position >= 0) {
                        mGroups.set(position, group);
                        notifyItemChanged(position);
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpCode) {
            }
        });
    }

    /**
     * Redraws only the unread badge of the given group's row when the row is on screen. Rows off
     * screen read the count when they are bound.
     */
    public void notifySingleGroup(String groupId) {
        int position = getPosition(groupId);
        if (position < 0) {
            return;
        }
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).bindUnreadBadge(mGroups.get(position));
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Leaves edit mode and clears the selection without calling onGroupUnSelected. The listener
     * only hears onEditModeChanged(false), and only when edit mode was on.
     */
    public void finishSelectMode() {
        mSelectedGroupIds.clear();
        notifyDataSetChanged();
        if (mEditMode) {
            mEditMode = false;
            if (mListener != null) {
                mListener.onEditModeChanged(false);
            }
        }
    }

    private int getPosition(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return -1;
        }
        for (int i = 0; i < mGroups.size(); i++) {
            if (groupId.equals(mGroups.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the group chat's messages from others that are not read yet.
     */
    private static int getUnreadMessagesCount(String groupId) {
        int unread = 0;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmChat chat = realm.where(RealmChat.class).equalTo("target", "Group" + groupId).findFirst();
            if (chat != null && chat.getMessages() != null) {
                unread = RealmAllChatsUnreadMessagesHelper.getUnreadAmount(chat);
            }
        } finally {
            realm.close();
        }
        return unread;
    }

    /**
     * Fills the title, member count and round picture of an item_group row; the join screen's
     * group rows use it too.
     */
    static void bindGroupRow(Context context, Group group, TextView title, TextView members, final ImageView image) {
        title.setText(group.getTitle());
        members.setText(String.format(context.getString(R.string.group_ov_members), group.getMembersCount()));
        PicassoImageLoader.getInstance(context).loadImageCircle(API.getProfileImageUrlx128(group), image, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                image.setImageResource(R.drawable.group_icon_256);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((GroupViewHolder) holder).bind(mGroups.get(position));
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    private void onGroupClick(Group group, int position) {
        if (mEditMode) {
            // In edit mode a tap toggles the selection.
            if (mSelectedGroupIds.remove(group.getId())) {
                notifyItemChanged(position);
                if (mListener != null) {
                    mListener.onGroupUnSelected(group);
                }
            } else {
                mSelectedGroupIds.add(group.getId());
                notifyItemChanged(position);
                if (mListener != null) {
                    mListener.onGroupSelected(group);
                }
            }
        } else if (mListener != null) {
            mListener.onGroupClicked(group);
        }
    }

    private boolean onGroupLongClick(Group group, int position) {
        if (!mItemsSelectable) {
            return false;
        }
        // The first long press turns edit mode on and selects the pressed group. In edit mode a
        // long press acts like a tap.
        if (!mEditMode) {
            mEditMode = true;
            if (mListener != null) {
                mListener.onEditModeChanged(true);
            }
        }
        onGroupClick(group, position);
        return true;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView image;
        TextView title;
        TextView members;
        View tracking;
        View owner;
        TextView unread;

        GroupViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_group_root);
            image = view.findViewById(R.id.item_group_image);
            title = view.findViewById(R.id.item_group_title);
            members = view.findViewById(R.id.item_group_members);
            tracking = view.findViewById(R.id.item_group_tracking);
            owner = view.findViewById(R.id.item_group_owner);
            unread = view.findViewById(R.id.item_group_unread);

            root.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onGroupClick(mGroups.get(position), position);
                }
            });
            root.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                return position != RecyclerView.NO_POSITION && onGroupLongClick(mGroups.get(position), position);
            });
        }

        void bind(Group group) {
            bindGroupRow(mContext, group, title, members, image);

            GroupSessionHelper session = GroupSessionHelper.getInstance(mContext);
            boolean isTracking = session.isActive() && !TextUtils.isEmpty(group.getId()) && group.getId().equals(session.getGroupID());
            tracking.setVisibility(isTracking ? View.VISIBLE : View.GONE);
            owner.setVisibility(group.isCurrentUserOwner() ? View.VISIBLE : View.GONE);
            root.setActivated(mSelectedGroupIds.contains(group.getId()));

            bindUnreadBadge(group);
        }

        void bindUnreadBadge(Group group) {
            int count = TextUtils.isEmpty(group.getId()) ? 0 : getUnreadMessagesCount(group.getId());
            unread.setText(String.valueOf(count));
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
