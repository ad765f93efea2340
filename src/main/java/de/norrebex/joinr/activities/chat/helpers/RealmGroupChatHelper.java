package de.norrebex.joinr.activities.chat.helpers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.realm.RealmHelper;
import de.norrebex.joinr.realm.chat.RealmChat;
import de.norrebex.joinr.realm.chat.RealmChatMember;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.utils.CompareUtils;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the messages of one group's chat ("Group" + id) live. On every change of the stored chat
 * the listener gets a detached list sorted by date, with the messages sent here that the server
 * has not yet sent back, and the diff against the list it got before. Create it on a Looper
 * thread; the listener is called on that thread.
 */
public class RealmGroupChatHelper extends RealmHelper {

    public interface OnChatChangedListener {
        void onChatChanged(List<RealmChatMessage> items, List<String> userIdsToCheck, DiffUtil.DiffResult diffResult);
    }

    private final String mChatTarget;
    private OnChatChangedListener mListener;
    private RealmResults<RealmChat> mChats;
    private RealmResults<RealmChatMessage> mMessages;

    //the list the listener got last, the base of the next diff
    private List<RealmChatMessage> mItems = new ArrayList<>();

    /**
     * Messages sent here, each with the number of the user's stored messages of the same content
     * when it was sent, counting earlier such messages sent here that are still waiting. It is
     * dropped once one more has been stored: the server's copy.
     */
    private final Map<RealmChatMessage, Integer> mVolatileMessages = new IdentityHashMap<>();

    public RealmGroupChatHelper(Context context, Group group) {
        mChatTarget = "Group" + group.getId();
    }

    /**
     * Attaching sends the current list; null detaches and stops watching the chat.
     */
    public void setChatChangedListener(@Nullable OnChatChangedListener listener) {
        mListener = listener;
        if (listener == null) {
            if (mChats != null) {
                mChats.removeAllChangeListeners();
                mMessages.removeAllChangeListeners();
                mChats = null;
                mMessages = null;
            }
            closeRealm();
        } else {
            if (mChats == null) {
                // The chat row carries new messages and members, the message table read markers.
                mChats = getRealm().where(RealmChat.class).equalTo("target", mChatTarget).findAll();
                mMessages = getRealm().where(RealmChatMessage.class).findAll();
                mChats.addChangeListener(chats -> onChatChanged());
                mMessages.addChangeListener(messages -> onChatChanged());
            }
            AsyncTaskManager.getInstance().runOnUiThread(this::onChatChanged);
        }
    }

    /**
     * The message is already in the caller's list; it is kept in every following list until the
     * server's copy is stored.
     */
    public void addVolatileMessage(RealmChatMessage message) {
        int count = countSameMessages(storedMessages(), message);
        for (Map.Entry<RealmChatMessage, Integer> entry : mVolatileMessages.entrySet()) {
            if (countSameMessages(Collections.singletonList(entry.getKey()), message) > 0) {
                count = Math.max(count, entry.getValue() + 1);
            }
        }
        mVolatileMessages.put(message, count);
        mItems.add(message);
    }

    private void onChatChanged() {
        if (mListener == null || mChats == null) {
            return;
        }
        List<RealmChatMessage> stored = storedMessages();
        List<RealmChatMessage> items = new ArrayList<>(stored);

        Iterator<Map.Entry<RealmChatMessage, Integer>> iterator = mVolatileMessages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<RealmChatMessage, Integer> entry = iterator.next();
            if (countSameMessages(stored, entry.getKey()) > entry.getValue()) {
                iterator.remove();
            } else {
                items.add(entry.getKey());
            }
        }

        Collections.sort(items, (a, b) -> Long.compare(
                a.getCreatedAt() == null ? 0 : a.getCreatedAt().getTime(),
                b.getCreatedAt() == null ? 0 : b.getCreatedAt().getTime()));

        List<String> userIdsToCheck = new ArrayList<>();
        for (RealmChatMessage item : items) {
            if (!TextUtils.isEmpty(item.getFrom()) && !userIdsToCheck.contains(item.getFrom())) {
                userIdsToCheck.add(item.getFrom());
            }
        }

        final List<RealmChatMessage> oldItems = mItems;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return items.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return CompareUtils.stringEquals(oldItems.get(oldItemPosition).getId(), items.get(newItemPosition).getId());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).contentIsTheSame(items.get(newItemPosition));
            }
        });
        mItems = items;
        mListener.onChatChanged(new ArrayList<>(items), userIdsToCheck, diffResult);
    }

    /**
     * Detached copies of the chat's stored messages; a missing display name is taken from the
     * chat's members.
     */
    private List<RealmChatMessage> storedMessages() {
        RealmChat chat = mChats == null || mChats.isEmpty() ? null : mChats.get(0);
        if (chat == null || !chat.isValid()) {
            return new ArrayList<>();
        }
        Map<String, String> names = new HashMap<>();
        for (RealmChatMember member : chat.getMembers()) {
            names.put(member.getId(), member.getDisplayName());
        }
        List<RealmChatMessage> messages = getRealm().copyFromRealm(chat.getMessages());
        for (RealmChatMessage message : messages) {
            if (TextUtils.isEmpty(message.getDisplayName())) {
                message.setDisplayName(names.get(message.getFrom()));
            }
        }
        return messages;
    }

    private static int countSameMessages(List<RealmChatMessage> messages, RealmChatMessage message) {
        int count = 0;
        for (RealmChatMessage other : messages) {
            if (CompareUtils.stringEquals(other.getFrom(), message.getFrom())
                    && CompareUtils.stringEquals(other.getType(), message.getType())
                    && CompareUtils.stringEquals(other.getContent(), message.getContent())) {
                count++;
            }
        }
        return count;
    }
}
