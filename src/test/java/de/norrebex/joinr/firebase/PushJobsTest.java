/*
 * Delivers FCM-style pushes to PushMessageReceiver as intents carrying payload and notification
 * JSON strings, then inspects what the shadowed NotificationManager holds. A LiveJobsFixture rule
 * supplies the app, a group, server access and a Mate who is also on the live connection. push
 * picks the one non-summary notification whose text equals the body and fails if there is none. A
 * chat reply is sent through the notification's reply action with RemoteInput results. A refreshed
 * token is looked up in the server's devices table.
 */
package de.norrebex.joinr.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.google.gson.JsonObject;

import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.chat.ChatActivity;
import de.norrebex.joinr.activities.InvitesActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.services.LiveJobsFixture;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * FCM pushes as the messaging service receives them: each becomes a notification that opens its
 * screen, chat with a direct reply sent over the live connection; a new token is registered.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushJobsTest {

    /**
     * The rule must be public and final for JUnit; it builds the group and server state each test
     * uses.
     */
    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void chatPushOpensTheChatAndRepliesOverTheLiveConnection() throws Exception {
        // Chat targets take the form Group followed by the group id, and the same string must come
        // back as the opened chat's target extra.
        String target = "Group" + f.mGroup.getId();
        // The Mate is an inner instance of this fixture, so it shares its group and connection
        // setup.
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startMainScreen();

        Notification chat = push(new JSONObject().put("type", "chat").put("message_id", "m1").put("chat", target)
                .put("username", "Mate").put("chat_name", "Evening ride"), "Mate @ Evening ride", "Are you there?");
        // getSavedIntent exposes the intent wrapped in the PendingIntent, so the screen it opens
        // is checked without launching it.
        Intent opens = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(target, opens.getStringExtra(ChatActivity.EXTRA_CHAT_TARGET));
        assertEquals("de.norrebex.joinr.notification.group.push.chat", chat.getGroup()); // all chats in one group

        // The first action is expected to be the direct reply.
        Notification.Action reply = chat.actions[0];
        Bundle text = new Bundle();
        text.putCharSequence(DirectReplyBroadcastReceiver.KEY_TEXT, "On my way");
        Intent results = new Intent();
        // The reply text is stored in a fill-in intent under KEY_TEXT, in the form RemoteInput
        // uses for typed replies. Sending the action with that intent delivers the text to the
        // reply receiver.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(DirectReplyBroadcastReceiver.KEY_TEXT).build()}, results, text);
        reply.actionIntent.send(f.mApp, 0, results);
        // The reply must reach the other member over the live connection as a chat_messages frame.
        assertTrue(mate.next("On my way").contains("chat_messages"));
    }

    @Test
    public void chatPushIsHeldBackWhileAChatIsOnScreen() throws Exception {
        // The group is cached first, so the chat screen opens for it.
        GroupCache.getInstance().setGroup(f.mGroup);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // service is used here instead of push, because push would throw when no notification
        // matches.
        service(new JSONObject().put("type", "chat").put("message_id", "m2").put("chat", "Group" + f.mGroup.getId())
                .put("username", "Mate").put("chat_name", "Evening ride"), "Mate", "Hidden");
        // No posted notification may show the Hidden text while the chat screen is in the
        // foreground.
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            assertFalse("held back", "Hidden".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        }
        // a chat screen left in the background holds nothing back
        chat.pause().stop();
        // push throws unless a notification with the Shown text exists, so this call is itself the
        // assertion.
        push(new JSONObject().put("type", "chat").put("message_id", "m3").put("chat", "Group" + f.mGroup.getId())
                .put("username", "Mate").put("chat_name", "Evening ride"), "Mate", "Shown");
        chat.destroy();
    }

    @Test
    public void invitePushOpensInvitesAndLoyaltyPushOpensTheMainScreenDialog() throws Exception {
        // This push type is spelled Invite, while the chat type above is lowercase.
        Notification invite = push(new JSONObject().put("type", "Invite"), "Invitation", "Join the evening ride");
        assertEquals(InvitesActivity.class.getName(), shadowOf(invite.contentIntent).getSavedIntent().getComponent().getClassName());

        Notification points = push(new JSONObject().put("type", "LoyaltyPoints"), "Points", "You earned 10 points");
        Intent opens = shadowOf(points.contentIntent).getSavedIntent();
        assertEquals(TabActivity.class.getName(), opens.getComponent().getClassName());
        // The default 0 is returned when the extra is missing, so the check fails in that case
        // unless the constant is itself 0.
        assertEquals(TabActivity.DIALOG_ACTION_LOYALTY_POINTS, opens.getIntExtra(TabActivity.EXTRA_DIALOG_ACTION, 0));
        assertEquals("de.norrebex.joinr.notification.group.push.loyalty", points.getGroup());
    }

    @Test
    public void newTokenIsRegisteredWithTheDeviceSettings() throws Exception {
        // Starting the token service triggers registration; fetchToken then reads the same token
        // to look it up on the server.
        Robolectric.buildService(InstanceIdTokenRefreshReceiver.class).create().startCommand(0, 1);
        String token = InstanceIdTokenRefreshReceiver.fetchToken();
        // Registration reaches the server asynchronously, so the test waits for the device row.
        TestBackend.await(() -> device(token) != null);
        JsonObject device = device(token);
        assertNotNull("device registered", device);
        // The device must belong to the signed-in user and carry notification settings.
        assertEquals(SessionCompat.getCurrentUserID(), device.get("user").getAsString());
        assertTrue(device.has("notification_settings"));
    }

    /**
     * Scans the fixture's devices table. Entries without a device_token are skipped, and null
     * comes back when no token matches.
     */
    private JsonObject device(String token) {
        for (Object d : ((Map<?, ?>) f.serverCall("table", "devices")).values()) {
            JsonObject device = (JsonObject) d;
            if (device.has("device_token") && token.equals(device.get("device_token").getAsString())) return device;
        }
        return null;
    }

    /** Delivers the push to the messaging service and returns the notification it posted. */
    private Notification push(JSONObject payload, String title, String body) throws Exception {
        service(payload, title, body);
        // Summary notifications are skipped. String.valueOf turns a missing text into the word
        // null instead of throwing.
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && body.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        throw new AssertionError("no notification with " + body);
    }

    private void service(JSONObject payload, String title, String body) throws Exception {
        // Both payload and notification travel as JSON strings in extras of those names.
        Intent intent = new Intent(f.mApp, PushMessageReceiver.class)
                .putExtra("payload", payload.toString())
                .putExtra("notification", new JSONObject().put("title", title).put("body", body).toString());
        // onStartCommand is called with no flags and start id 1.
        Robolectric.buildService(PushMessageReceiver.class, intent).create().startCommand(0, 1);
        TestBackend.await(() -> true);
    }

    private NotificationManager manager() {
        return (NotificationManager) f.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
