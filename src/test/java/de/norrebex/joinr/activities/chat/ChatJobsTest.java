/*
 * One test runs a full chat round through LiveJobsFixture, a JUnit rule that supplies the group,
 * the main screen and a second member, Mate, on the live connection. The order matters. Mate's
 * message is sent before the main screen starts, so it arrives as history and as one unread. The
 * chat is then opened, a reply is sent, a live message arrives, and closing the chat clears the
 * badge. Each asynchronous step is awaited with TestBackend.await before its assertion.
 */
package de.norrebex.joinr.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.adapters.AdapterChat;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.services.LiveJobsFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * Group chat over the live connection: history since the last update, unread badge on the groups
 * tab, sending with the message shown at once, live messages from the other member, read markers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatJobsTest {

    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void historyUnreadSendingLiveMessagesAndReadMarkers() throws Exception {
        // The chat target is "Group" followed by the group id, the same form as "Groupg42" in
        // ChatHelpersTest.
        String chatTarget = "Group" + f.mGroup.getId();
        LiveJobsFixture.Mate mate = f.new Mate();
        mate.send("sendMessage", "{\"content\":\"Hello from Mate\",\"type\":\"text\",\"chat\":\"" + chatTarget + "\"}");
        // mate.next is called with the text just sent, before the main screen starts.
        mate.next("Hello from Mate");

        f.startMainScreen();
        // badge_text on the groups tab, index 2. The same view is read later to see it emptied.
        TextView badge = ((TabLayout) f.mTab.get().findViewById(R.id.tab_layout)).getTabAt(2).getCustomView().findViewById(R.id.badge_text);
        TestBackend.await(() -> "1".equals(badge.getText().toString()));
        assertEquals("unread on the groups tab", "1", badge.getText().toString());

        // ChatActivity is built without extras, so the group is put into GroupCache first.
        GroupCache.getInstance().setGroup(f.mGroup);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        AdapterChat adapter = (AdapterChat) ((RecyclerView) chat.get().findViewById(R.id.recycler_view)).getAdapter();
        TestBackend.await(() -> shows(adapter, "Hello from Mate"));
        assertTrue("history", shows(adapter, "Hello from Mate"));

        EditText input = chat.get().findViewById(R.id.message_edit_text);
        input.setText("Hi Mate");
        chat.get().findViewById(R.id.send_text).performClick();
        // No wait here: the sent text must be in the adapter as soon as the click returns.
        assertTrue("shown at once", shows(adapter, "Hi Mate"));
        mate.next("Hi Mate");
        // An emptied input field is taken as the sign that the message was sent.
        TestBackend.await(() -> input.getText().length() == 0);
        assertEquals("sent", 0, input.getText().length());

        mate.send("sendMessage", "{\"content\":\"See you there\",\"type\":\"text\",\"chat\":\"" + chatTarget + "\"}");
        TestBackend.await(() -> shows(adapter, "See you there"));
        assertTrue("live message", shows(adapter, "See you there"));

        // Closing the chat through pause, stop and destroy should mark its messages read and leave
        // the badge text empty.
        chat.pause().stop().destroy();
        TestBackend.await(() -> badge.getText().length() == 0);
        assertEquals("all read", "", badge.getText().toString());
    }

    /**
     * Linear scan for a message whose content equals the text exactly.
     */
    private static boolean shows(AdapterChat adapter, String text) {
        for (RealmChatMessage message : adapter.getItems()) {
            if (text.equals(message.getContent())) return true;
        }
        return false;
    }
}
