/*
 * One message for chat "Groupg42" is saved through ChatSmartHelper.saveAllChats as a chats JSON. A
 * RealmGroupChatHelper listener for group g42 and a RealmAllChatsUnreadMessagesHelper listener
 * must both see it: the first lists it and the second reports one unread. After
 * setMessagesReadForChat the unread count must drop to zero.
 */
package de.norrebex.joinr.activities.chat.helpers;

import static org.junit.Assert.assertEquals;

import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.realm.chat.RealmChatMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat reply stored through ChatSmartHelper reaches the group chat's list and the unread counts until it is read. */
@RunWith(RobolectricTestRunner.class)
public class ChatHelpersTest {

    @Test
    public void savedMessageIsListedAndUnreadUntilMarkedRead() throws Exception {
        Group group = new Group();
        group.setId("g42");
        AtomicReference<List<RealmChatMessage>> listed = new AtomicReference<>();
        new RealmGroupChatHelper(RuntimeEnvironment.getApplication(), group)
                .setChatChangedListener((items, userIdsToCheck, diff) -> listed.set(items));
        // -1 means no count has come for Groupg42 yet; counts for other chats are ignored.
        AtomicInteger unread = new AtomicInteger(-1);
        new RealmAllChatsUnreadMessagesHelper().addListener((chatId, hasUnread, amount) -> {
            if ("Groupg42".equals(chatId)) unread.set(amount);
        });

        ChatSmartHelper.getInstance().saveAllChats("{\"chats\":[{\"target\":\"Groupg42\",\"type\":\"group\",\"messages\":["
                + "{\"_id\":\"m1\",\"created_at\":\"2026-12-17T08:00:00.000+0000\",\"from\":\"u7\",\"type\":\"text\",\"content\":\"Wait at the bridge\"}]}]}");
        // Waits until the list has arrived and the unread count is 1, since the two listeners can
        // report in either order.
        TestBackend.await(() -> listed.get() != null && unread.get() == 1);
        assertEquals("Wait at the bridge", listed.get().get(0).getContent());
        assertEquals(1, unread.get());

        ChatSmartHelper.getInstance().setMessagesReadForChat("Groupg42");
        // After marking the chat read, the same listener must report 0.
        TestBackend.await(() -> unread.get() == 0);
        assertEquals(0, unread.get());
    }
}
