package de.norrebex.joinr.dashradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.LoyalityPointsItem;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;
import de.norrebex.joinr.services.parents.BoundService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;


/**
 * The radio from the home screen's tile: the channel comes from the app config, the service plays the stream
 * (MediaPlayer shadowed), the media session, the notification and the tile follow play, pause and stop, the
 * now-playing XML is polled, the listening time earns loyalty points and the plays are posted to analytics.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RadioJobsTest {

    private static final int NOTIFICATION_ID = 201605141;
    private static final int BUFFERING_MS = 500;

    private Application app;
    private ActivityController<TabActivity> tabs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signUp("Radio Fan");
        // the stream is a live one: it takes a moment to buffer and never completes within a test
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, BUFFERING_MS));
        tabs = Robolectric.buildActivity(TabActivity.class).setup();
        // the service is created and bound for real, as the app binds it
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        DashradioHelper.dashradioStop(app);
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void tileNotificationAndMediaButtonsPlayPauseAndStopTheChannelFromTheAppConfig() throws Exception {
        TestBackend.await(() -> "joinr".equals(DashradioChannelSelector.getInstance().getChannelName())
                && tabs.get().findViewById(R.id.bg_radio_tile_image) != null);
        assertEquals("Tap to play", tile(R.id.dashradio_button_subtitle));

        // play from the tile: the stream of the configured channel, a playing session and its notification
        playFromTile();
        TestBackend.await(() -> tile(R.id.dashradio_button_subtitle).contains(" by "));
        assertTrue(DashradioHelper.isDashradioPlaying());
        assertEquals("joinr", tile(R.id.dashradio_button_title));
        assertTrue(DashradioChannelSelector.getInstance().getStreamUrl().endsWith("/radio/DASH58"));
        Notification playing = notification();
        assertEquals("joinr", playing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        MediaControllerCompat session = mediaSession().getController();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        // the polled now-playing song, on the tile and in the notification
        String song = tile(R.id.dashradio_button_subtitle);
        assertEquals(song, playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(song, song.matches("(Open Road by The Convoy|Left Lane by Nina Kessler|Rest Stop by Paper Maps)"));
        assertEquals("Pause", playing.actions[0].title.toString());

        // pause with the notification's media button
        playing.actions[0].actionIntent.send();
        TestBackend.await(() -> !DashradioHelper.isDashradioPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertEquals("Play", notification().actions[0].title.toString());

        // the tile plays it again; the notification's close button stops it all
        tabs.get().findViewById(R.id.bg_radio_tile_image).performClick();
        TestBackend.await(DashradioHelper::isDashradioPlaying);
        notification().actions[1].actionIntent.send();
        TestBackend.await(() -> "Tap to play".equals(tile(R.id.dashradio_button_subtitle)));
        assertFalse(DashradioHelper.isDashradioPlaying());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID));
        assertEquals("Dash Radio", tile(R.id.dashradio_button_title));
    }

    @Test
    public void listeningTimeEarnsLoyaltyPointsEveryMinute() throws Exception {
        TestBackend.await(() -> tabs.get().findViewById(R.id.bg_radio_tile_image) != null);
        playFromTile();
        TestBackend.await(DashradioHelper::isDashradioPlaying);

        runWorkerTasksDueInAMinute();
        AtomicInteger total = new AtomicInteger(-1);
        for (int i = 0; i < 50 && total.get() <= 0; i++) {
            total.set(-1);
            LoyalitySystemAPI.getMyPointsHistory(null, null, new API.LoyalityPointsHistoryListener() {
                @Override
                public void onSuccess(List<LoyalityPointsItem> itemList, int totalResults) {
                    total.set(totalResults);
                }

                @Override
                public void onFailure(ApiErrorType errorType, int responseCode) {
                    total.set(0);
                }
            });
            TestBackend.await(() -> total.get() >= 0);
        }
        assertTrue(String.valueOf(total.get()), total.get() > 0);
    }

    @Test
    public void playAndPauseArePostedToAnalytics() throws Exception {
        TestBackend.await(() -> tabs.get().findViewById(R.id.bg_radio_tile_image) != null);
        playFromTile();
        TestBackend.await(DashradioHelper::isDashradioPlaying);
        DashradioHelper.dashradioPlayPause(tabs.get());
        TestBackend.await(() -> !DashradioHelper.isDashradioPlaying());

        String base = System.getProperty("joinr.analytics.base").replace("v1/", "");
        String[] events = new String[1];
        TestBackend.await(() -> (events[0] = get(base + "events")).contains("ctevent/stop\""));
        assertTrue(events[0], events[0].contains("\"name\":\"Plays station\""));
        assertTrue(events[0], events[0].contains("\"station_name\":\"joinr\""));
        assertTrue(events[0], events[0].contains("\"ended_at\""));
    }

    /** Taps the home screen's radio tile: the service is bound and connected, then the stream has buffered, as on a device. */
    private void playFromTile() {
        tabs.get().findViewById(R.id.bg_radio_tile_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BUFFERING_MS));
    }

    /** A text of the radio tile as shown now (the home tiles are rebuilt when the server's layout arrives). */
    private String tile(int textId) {
        return ((TextView) tabs.get().findViewById(textId)).getText().toString();
    }

    private Notification notification() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
        assertNotNull(n);
        return n;
    }

    /** The service's media session, as the app's helper holds the bound service. */
    private static MediaSessionCompat mediaSession() throws Exception {
        return (MediaSessionCompat) field(((BoundService.ServiceConnection<?>) field(DashradioHelper.getInstance(), "mServiceConnection")).getService(), "mMediaSession");
    }

    /** Runs now the worker pool's tasks that are due in a minute (the pool waits in real time). */
    private static void runWorkerTasksDueInAMinute() throws Exception {
        ScheduledThreadPoolExecutor delayed = (ScheduledThreadPoolExecutor) field(
                field(AsyncTaskManager.getInstance(), "mBackgroundThreadPoolHandler"), "mDelayedTasksExecutor");
        for (Runnable task : delayed.getQueue().toArray(new Runnable[0])) {
            if (((Delayed) task).getDelay(TimeUnit.SECONDS) > 50 && delayed.remove(task)) task.run();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String get(String url) {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
