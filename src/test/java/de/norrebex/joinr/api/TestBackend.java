package de.norrebex.joinr.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.backend.JoinrServer;
import de.norrebex.joinr.utils.SessionCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper: starts the backend stand-in (stubs/server) once per test sandbox on free local ports
 * and points the app's address settings at it; waits for answers while running the main Looper,
 * where Volley and the API classes deliver.
 */
public final class TestBackend {

    private static JoinrServer sServer;

    private TestBackend() {
    }

    public static synchronized JoinrServer start() throws Exception {
        if (sServer == null) {
            sServer = JoinrServer.start().setClientProperties();
        }
        return sServer;
    }

    /** Registers a fresh account through the app's AuthAPI, which keeps its session; returns its e-mail (password "secret1"). */
    public static String signUp(String name) throws Exception {
        start();
        String email = name.toLowerCase().replace(' ', '.') + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        Object answer = answer(callback -> AuthAPI.requestUserRegistration(name, email, "secret1", null, callback));
        if (!"ok".equals(answer)) throw new AssertionError("sign-up failed: " + answer);
        return email;
    }

    /** Logs in through the app's AuthAPI with the password that {@link #signUp} gives. */
    public static void logIn(String email) throws Exception {
        Object answer = answer(callback -> AuthAPI.requestUserLoginEmail(email, "secret1", callback));
        if (!"ok".equals(answer)) throw new AssertionError("log-in failed: " + answer);
    }

    /** Runs a call of the app's API and waits for its answer: "ok" or the error type. */
    static Object answer(Consumer<API.ApiCallback> call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new API.ApiCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                result.set(errorType);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** A call of the app's API that answers with one group. */
    public interface GroupCall {
        void run(API.GroupSingleCallback callback);
    }

    /** Runs the call and returns its group; fails on an error answer. */
    public static Group call(GroupCall call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new API.GroupSingleCallback() {
            @Override
            public void onSuccess(Group group) {
                result.set(group);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                result.set(errorType);
            }
        });
        await(() -> result.get() != null);
        if (!(result.get() instanceof Group)) throw new AssertionError("group call failed: " + result.get());
        return (Group) result.get();
    }

    /** Creates a group owned by the session's user through the app's GroupsAPI. */
    public static Group createGroup(String title) throws Exception {
        Group group = new Group();
        group.setTitle(title);
        group.setOwner(SessionCompat.getCurrentUser());
        return call(callback -> GroupsAPI.requestGroupCreateNew(group, SessionCompat.getAuthToken(), callback));
    }

    /** The session's groups as the server lists them. */
    public static List<Group> myGroups() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        GroupsAPI.requestGroupsGetAll(SessionCompat.getAuthToken(), new API.GroupCallback() {
            @Override
            public void onSuccess(List<Group> groups) {
                result.set(groups);
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                result.set(errorType);
            }
        }, false);
        await(() -> result.get() != null);
        if (!(result.get() instanceof List)) throw new AssertionError("group list failed: " + result.get());
        @SuppressWarnings("unchecked") List<Group> groups = (List<Group>) result.get();
        return groups;
    }

    /** The session's user as the server has it now. */
    public static User me() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        UsersAPI.requestUserGetMe(SessionCompat.getAuthToken(), new API.UserCallback() {
            @Override
            public void onSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                result.set(errorType);
            }
        }, false);
        await(() -> result.get() != null);
        if (!(result.get() instanceof User)) throw new AssertionError("users/me failed: " + result.get());
        return (User) result.get();
    }

    /** Robolectric runs no service on bindService by itself: this creates each one, as the system would, for the app's binds. */
    @SafeVarargs
    public static void hostBoundServices(Class<? extends Service>... services) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : services) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                    Robolectric.buildService(service, intent).create().get().onBind(intent));
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
