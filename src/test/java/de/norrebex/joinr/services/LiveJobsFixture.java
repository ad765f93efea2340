package de.norrebex.joinr.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.time.Duration;

import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.backend.JoinrServer;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.services.tcp.RequestType;
import android.support.annotation.NonNull;
import com.google.gson.JsonObject;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the live-connection job tests (tracking, chat, push) as a rule: two accounts in one public
 * group, the connection and tracking services bindable as the system would bind them, the other
 * member on a TLS connection of its own, and a teardown that ends the session as at logout.
 */
public final class LiveJobsFixture extends ExternalResource {

    public Application mApp;
    public JoinrServer mServer;
    public String mMateToken;
    public User mMate;
    public Group mGroup;
    public BoundService mTcp;
    public BoundService mTrack;
    public ActivityController<TabActivity> mTab;

    @Override
    protected void before() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestBackend.start();
        TestBackend.signUp("Mate");
        mMateToken = SessionCompat.getAuthToken();
        mMate = SessionCompat.getCurrentUser();
        TestBackend.signUp("Rider");
        mGroup = createPublicGroup();
        // with both members, as the overview shows it after a refresh
        mGroup = TestBackend.call(callback -> MembersAPI.requestMembersEnterPublicGroup(mMateToken, mGroup.getId(), mMate, callback));
        mTcp = bindable(TCPConnectionService.class);
        mTrack = bindable(TrackLocationService.class);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The app's statics outlive a test here, unlike a process: the session ends as at logout, the
     * main screen closes, and the system's onUnbind closes the connection.
     */
    @Override
    protected void after() {
        // timers due soon still run (a test's reset drops them: the position throttle would stay shut)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            GroupSessionHelper.getInstance(mApp).setActive(false, true);
            TestBackend.await(() -> !flag(mTcp, "mIsGroupSubscribed"));
            if (mTab != null) mTab.pause().stop().destroy();
            for (BoundService service : new BoundService[]{mTrack, mTcp}) {
                if (service.isBound()) service.onUnbind(new Intent(mApp, service.getClass()));
            }
            TestBackend.await(() -> !flag(GroupSessionHelper.getInstance(mApp), "mTcpActive"));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse("connection closed", flag(GroupSessionHelper.getInstance(mApp), "mTcpActive"));
    }

    public void startMainScreen() throws Exception {
        mTab = Robolectric.buildActivity(TabActivity.class).setup();
        TestBackend.await(() -> serverOnline(SessionCompat.getCurrentUserID()));
    }

    //region helpers

    /** Set once the connection reports that it reconnects. */
    public static AtomicReference<Boolean> sessionEvent() {
        AtomicReference<Boolean> reconnecting = new AtomicReference<>();
        GroupSessionCallbackManager.getInstance().register(new GroupSessionCallbackManager.GroupSessionCallback() {
            @Override public void onAuthenticated() {}
            @Override public void onGroupSubscribed() {}
            @Override public void onGroupUnsubscribed() {}
            @Override public void onReconnecting() {
                reconnecting.set(true);
            }
            @Override public void onDisconnected() {}
            @Override public void onError(@NonNull RequestType requestType, @NonNull ApiError apiError) {}
        });
        return reconnecting;
    }

    /** The server's side of the user's live connections goes away, as on a network drop. */
    public void dropConnection(String userId) throws Exception {
        Object relay = field(mServer, "relay");
        for (Object conn : (List<?>) field(relay, "conns")) {
            if (userId.equals(field(conn, "user"))) ((SSLSocket) field(conn, "socket")).close();
        }
    }

    /** True once the server stored a tracked (bulk uploaded) fix at the latitude. */
    public boolean tracked(double latitude) {
        for (Object track : ((Map<?, ?>) serverCall("table", "tracks")).values()) {
            if (((JsonObject) track).getAsJsonObject("location").get("latitude").getAsDouble() == latitude) return true;
        }
        return false;
    }

    public <T> T serverCall(String method, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = JoinrServer.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return (T) m.invoke(mServer, (Object[]) args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static boolean flag(Object owner, String name) {
        try {
            return (boolean) field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public boolean serverOnline(String userId) {
        try {
            Object relay = field(mServer, "relay");
            Method online = relay.getClass().getDeclaredMethod("online", String.class);
            online.setAccessible(true);
            return (boolean) online.invoke(relay, userId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the group overview's track button does: the group goes to the caches and its session is switched on. */
    public void startSession() throws InterruptedException {
        GroupCache.getInstance().setGroup(mGroup);
        TestBackend.await(() -> mGroup.getId().equals(GroupCache.getInstance().getGroupId())); // set on a worker
        GroupSessionHelper.getInstance(mApp).setGroup(mGroup);
        GroupSessionHelper.getInstance(mApp).setActive(true);
        TestBackend.await(() -> GroupSessionHelper.getInstance(mApp).isActive() && mTrack.isBound());
        assertTrue("session started", GroupSessionHelper.getInstance(mApp).isActive() && mTrack.isBound());
    }

    public void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    public Group createPublicGroup() throws Exception {
        Group group = new Group();
        group.setTitle("Evening ride");
        group.setPublic(true);
        group.setOwner(SessionCompat.getCurrentUser());
        Group created = TestBackend.call(callback -> GroupsAPI.requestGroupCreateNew(group, SessionCompat.getAuthToken(), callback));
        assertTrue("group created", created.isValid());
        return created;
    }

    public static GroupMemberStatusUpdateCallback.GroupMemberStatusUpdateListener positionListener(AtomicReference<UserLocation> position) {
        return new GroupMemberStatusUpdateCallback.GroupMemberStatusUpdateListener() {
            @Override public void onMemberConnected(String userId, String date) {}
            @Override public void onMemberDisconnected(String userId, String date) {}
            @Override public void onMemberInterrupted(String userId, String date) {}
            @Override public void onUpdatePosition(String userId, UserLocation location) {
                position.set(location);
            }
        };
    }

    /**
     * Robolectric creates no service on bindService; this stands in for the system: the binder it
     * hands out calls the service's onBind when a connection receives it.
     */
    public static <T extends BoundService> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        BoundService.ServiceBinder<T> binder = service.new ServiceBinder<T>() {
            @Override
            public T getService() {
                if (!service.isBound()) service.onBind(intent);
                return service;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return service;
    }

    /** The live connection as the main screen opens it (GroupSessionHelper), once it has authenticated. */
    public static void connectLive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindable(TCPConnectionService.class);
        AtomicBoolean authenticated = new AtomicBoolean(), disconnected = new AtomicBoolean();
        GroupSessionCallbackManager.getInstance().register(new GroupSessionCallbackManager.GroupSessionCallback() {
            @Override public void onAuthenticated() {
                authenticated.set(true);
            }
            @Override public void onGroupSubscribed() {}
            @Override public void onGroupUnsubscribed() {}
            @Override public void onReconnecting() {}
            @Override public void onDisconnected() {
                disconnected.set(true);
            }
            @Override public void onError(@NonNull RequestType requestType, @NonNull ApiError apiError) {}
        });
        // A connection an earlier test of this run left open (another account's) is unbound first.
        TCPConnectionService previous = GroupSessionHelper.getInstance(app).getRunningTCPService();
        if (previous != null) {
            GroupSessionHelper.getInstance(app).setTcpConnectionActive(false);
            previous.onUnbind(new Intent(app, TCPConnectionService.class));
            TestBackend.await(disconnected::get);
        }
        GroupSessionHelper.getInstance(app).setTcpConnectionActive(true);
        TestBackend.await(authenticated::get);
    }

    /** The other member, on a TLS connection of its own in the app's framing. */
    public class Mate {
        private final SSLSocket mSocket;
        private final BlockingQueue<String> mLines = new LinkedBlockingQueue<>();

        public Mate() throws Exception {
            this(mMateToken);
        }

        /** With the user's own token: the same account on another device. */
        public Mate(String token) throws Exception {
            mSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", Integer.getInteger("joinr.tcp.port"));
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) mLines.add(line);
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            send("auth", "{\"token\":\"" + token + "\",\"deviceUUID\":\"mate-device\"}");
            next("authenticated");
            send("groups/subscribe", "{\"groupID\":\"" + mGroup.getId() + "\"}");
            next("subscribed");
        }

        public void send(String route, String json) throws Exception {
            OutputStream out = mSocket.getOutputStream();
            out.write((route + " / " + json).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next line that holds the text, while the app's main looper runs. */
        public String next(String text) throws Exception {
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                String line = mLines.poll(10, TimeUnit.MILLISECONDS);
                if (line != null && line.contains(text)) return line;
            }
            throw new AssertionError("no line with " + text);
        }
    }
    //endregion
}
