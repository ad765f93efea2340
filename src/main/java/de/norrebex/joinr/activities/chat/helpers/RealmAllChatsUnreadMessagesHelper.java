package de.norrebex.joinr.activities.chat.helpers;

import de.norrebex.joinr.realm.RealmHelper;
import de.norrebex.joinr.realm.chat.RealmChat;
import de.norrebex.joinr.realm.chat.RealmChatMessage;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the unread messages of every stored chat, the user's own messages left out, and tells
 * the listeners each chat whose count changed. Create it on a Looper thread; listeners are called
 * on that thread.
 */
public class RealmAllChatsUnreadMessagesHelper extends RealmHelper {

    public interface Listener {
        void onChatUnreadMessages(String chatId, boolean hasUnread, int unreadAmount);
    }

    private final Set<Listener> mListeners = new LinkedHashSet<>();
    //unread count per chat target
    private Map<String, Integer> mUnreadMessages = new HashMap<>();

    //kept so that their change listeners stay registered
    private final RealmResults<RealmChat> mChats;
    private final RealmResults<RealmChatMessage> mMessages;

    public RealmAllChatsUnreadMessagesHelper() {
        mChats = getRealm().where(RealmChat.class).findAll();
        mMessages = getRealm().where(RealmChatMessage.class).findAll();
        // New chats come with the chat table, new messages and read markers with the message table.
        mChats.addChangeListener(chats -> countUnreadMessages());
        mMessages.addChangeListener(messages -> countUnreadMessages());
        mUnreadMessages = readUnreadMessages();
    }

    /**
     * The listener gets the current count of every chat at once.
     */
    public void addListener(Listener listener) {
        mListeners.add(listener);
        for (Map.Entry<String, Integer> entry : mUnreadMessages.entrySet()) {
            listener.onChatUnreadMessages(entry.getKey(), entry.getValue() > 0, entry.getValue());
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void countUnreadMessages() {
        Map<String, Integer> unreadMessages = readUnreadMessages();
        Set<String> chatIds = new LinkedHashSet<>(unreadMessages.keySet());
        chatIds.addAll(mUnreadMessages.keySet());
        Map<String, Integer> before = mUnreadMessages;
        mUnreadMessages = unreadMessages;
        for (String chatId : chatIds) {
            // A chat that is gone counts as read.
            int amount = unreadMessages.containsKey(chatId) ? unreadMessages.get(chatId) : 0;
            if (!before.containsKey(chatId) || before.get(chatId) != amount) {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onChatUnreadMessages(chatId, amount > 0, amount);
                }
            }
        }
    }

    private Map<String, Integer> readUnreadMessages() {
        Map<String, Integer> unreadMessages = new HashMap<>();
        for (RealmChat chat : mChats) {
            if (!chat.isValid()) {
                continue;
            }
            unreadMessages.put(chat.getTarget(), getUnreadAmount(chat));
        }
        return unreadMessages;
    }

    /**
     * The chat's messages from others that are not read yet; the groups list counts its badges
     * with it too.
     */
    public static int getUnreadAmount(RealmChat chat) {
        int amount = 0;
        for (RealmChatMessage message : chat.getMessages()) {
            if (!message.isRead() && !message.isFromMe()) {
                amount++;
            }
        }
        return amount;
    }
}
