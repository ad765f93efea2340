/*
 * Checks the app's startup under Robolectric. The application built from the manifest must be
 * JoinrApp and be the object that getInstance returns. Its onCreate must leave five notification
 * channels behind, looked up by id, and the chat channel must carry its string-resource name and
 * high importance. The device id must be the same whether it is asked for with the app or with
 * null.
 */
package de.norrebex.joinr.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norrebex.joinr.R;
import de.norrebex.joinr.notifications.JNotificationChannelManager;

/** The app boots from its manifest: JoinrApp.onCreate runs through and leaves its channels behind. */
@RunWith(RobolectricTestRunner.class)
public class JoinrAppTest {

    @Test
    public void bootsFromManifestAndCreatesNotificationChannels() {
        // This runs first so that a manifest naming another application class fails here as an
        // assertion, not as a ClassCastException on the cast below.
        assertTrue(RuntimeEnvironment.getApplication() instanceof JoinrApp);
        JoinrApp app = (JoinrApp) RuntimeEnvironment.getApplication();
        // assertSame requires the very instance the runtime created; an equal but different object
        // would fail.
        assertSame(app, JoinrApp.getInstance());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // These are the ids of all channels this test expects; each must already exist after
        // onCreate, with no other code run.
        String[] ids = {JNotificationChannelManager.CHANNEL_ID_DASHRADIO, JNotificationChannelManager.CHANNEL_ID_TRACKING,
                JNotificationChannelManager.CHANNEL_ID_DEFAULT, JNotificationChannelManager.CHANNEL_ID_CHAT,
                JNotificationChannelManager.CHANNEL_ID_LOYALTY};
        // The id is also the failure message, so a missing channel is named in the report.
        for (String id : ids) assertNotNull(id, manager.getNotificationChannel(id));
        NotificationChannel chat = manager.getNotificationChannel(JNotificationChannelManager.CHANNEL_ID_CHAT);
        // getName returns a CharSequence, hence toString before it is compared with the localized
        // resource string.
        assertEquals(app.getString(R.string.notification_channel_chat_name), chat.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, chat.getImportance());

        // the device id is made once and kept
        assertEquals(JoinrApp.getDeviceId(app), JoinrApp.getDeviceId(null));
    }
}
