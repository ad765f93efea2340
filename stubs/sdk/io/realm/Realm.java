/*
 * Stand-in for io.realm.Realm (Realm Java is served only as an Android native library, which a JVM
 * cannot load). An instance is one thread's handle on an in-memory store (RealmStore) shared by the
 * whole process per configuration. As in Realm: getDefaultInstance hands the same instance to
 * repeated calls on one thread and counts them, close counts down; an instance may only be used on
 * the thread that opened it; a write transaction is exclusive across threads, may not be nested and
 * is rolled back when cancelled or when executeTransaction's body throws; results held by an
 * instance are brought up to date on refresh, on its own transactions and, on a Looper thread,
 * after every commit of another thread.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static RealmConfiguration sDefaultConfiguration;

    /** Starts with an empty default store (a new process; Robolectric makes one per test). */
    public static synchronized void init(Context context) {
        sDefaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (sDefaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return sDefaultConfiguration.store.open();
    }

    final RealmStore store;
    final Thread thread;
    final Looper looper;
    int openCount = 1;
    private boolean inTransaction;
    private final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();

    Realm(RealmStore store) {
        this.store = store;
        thread = Thread.currentThread();
        looper = Looper.myLooper();
    }

    public boolean isClosed() {
        return openCount <= 0;
    }

    public void close() {
        checkThread();
        if (openCount <= 0) {
            return;
        }
        if (openCount == 1 && inTransaction) {
            cancelTransaction();
        }
        openCount--;
        if (openCount == 0) {
            liveResults.clear();
            store.closed(this);
        }
    }

    public void refresh() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
        advance();
    }

    public boolean isInTransaction() {
        return !isClosed() && inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction. Transactions cannot be nested.");
        }
        store.begin();
        inTransaction = true;
        advance();
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.commit(this);
        advance();
    }

    public void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.cancel();
        advance();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        return store.createObject(clazz, primaryKeyValue);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        return store.copyFromRealm(realmObjects);
    }

    /*******************************************************************
     * package-private: results kept live by this instance
     *******************************************************************/

    void track(RealmResults<?> results) {
        liveResults.add(new WeakReference<RealmResults<?>>(results));
    }

    /**
     * Re-evaluates the results this instance handed out (Realm's move to the newest version).
     */
    void advance() {
        if (isClosed()) {
            return;
        }
        Iterator<WeakReference<RealmResults<?>>> it = liveResults.iterator();
        while (it.hasNext()) {
            RealmResults<?> results = it.next().get();
            if (results == null) {
                it.remove();
            } else if (results.isLoaded()) {
                results.update();
            }
        }
    }

    /**
     * Runs on this instance's Looper thread, as Realm's auto-refresh does.
     */
    void postAdvance() {
        if (looper != null) {
            new Handler(looper).post(this::advance);
        }
    }

    void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    void checkOpen() {
        checkThread();
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
