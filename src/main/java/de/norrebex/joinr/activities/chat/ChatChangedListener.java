/*
 * Applies each chat change from RealmGroupChatHelper to ChatActivity. Unknown sender ids are
 * resolved from the group's member map, or else fetched asynchronously through MemberUserCallback.
 * The adapter then gets the new items, read date and members, and the precomputed diff is
 * dispatched. The list returns to the bottom if the user was there before the update, and the chat
 * is marked read.
 */
package de.norrebex.joinr.activities.chat;

import android.support.v7.util.DiffUtil;

import de.norrebex.joinr.activities.chat.helpers.ChatSmartHelper;
import de.norrebex.joinr.activities.chat.helpers.RealmGroupChatHelper;
import de.norrebex.joinr.api.models.Member;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.realm.chat.RealmChatMessage;

import java.util.List;

class ChatChangedListener implements RealmGroupChatHelper.OnChatChangedListener {
    final ChatActivity chatActivity;

    ChatChangedListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void onChatChanged(List<RealmChatMessage> items, List<String> userIdsToCheck, DiffUtil.DiffResult diffResult) {
        if (userIdsToCheck != null && userIdsToCheck.size() > 0) {
            for (String uid : userIdsToCheck) {
                try {
                    // Example: an id found in the member map with a valid user is cached without a
                    // fetch; an id missing from the map falls through to the fetch below.
                    if (!chatActivity.mChatMembers.containsKey(uid)) {
                        try {
                            Member member = chatActivity.mGroup.getMembers().get(uid);
                            if (member != null) {
                                User user = member.getUser();
                                if (user != null && user.isValid())
                                    chatActivity.mChatMembers.put(uid, user);
                            }
                        } catch (Exception ignored) {}
                    }

                    if (!chatActivity.mChatMembers.containsKey(uid)) {
                        // The fetched user arrives later, and the callback then redraws the whole
                        // list.
                        ResourceHandler.getInstance().getUser(chatActivity.mContext, uid, new MemberUserCallback(this, uid));
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Items are replaced before the diff is dispatched so the adapter's list matches the
        // diff's new state when the notifications fire.
        chatActivity.mAdapter.setItems(items);
        chatActivity.mAdapter.setLastReadMessageDate(chatActivity.mLastMessageReadDate);
        chatActivity.mAdapter.setChatMembers(chatActivity.mChatMembers);
        // Read before dispatching the diff, so the scroll decision reflects the position the user
        // had before new items were inserted.
        boolean inBottom = chatActivity.mChatInBottom;

        // Apply diff to adapter
        diffResult.dispatchUpdatesTo(chatActivity.mAdapter);

        if (inBottom)
            chatActivity.scrollBottom();

        // The chat is open while changes arrive, so they count as read.
        ChatSmartHelper.getInstance().setMessagesReadForChat(chatActivity.mChatTarget);
    }
}
