package de.norrebex.joinr.application;

import de.norrebex.joinr.services.RealmService;
import de.norrebex.joinr.services.parents.BoundService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The app as the tests boot it (robolectric.properties): JoinrApp itself, with the statics that a test
 * leaves behind in this JVM reset first, as a new app process would have them. Robolectric ends a test
 * without running what it left queued, and stops the threads of the services that the test bound.
 */
public class TestJoinrApp extends JoinrApp implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        try {
            // a click re-enables ButterKnife's clicks only once the main looper runs
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
            // the one static connection to RealmService still holds the last test's service
            Field connection = RealmService.class.getDeclaredField("sRealmServiceConnection");
            connection.setAccessible(true);
            ((BoundService.ServiceConnection<?>) connection.get(null)).onServiceDisconnected(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
