/*
 * Stand-in for io.realm.RealmResults (Realm Java is served only as an Android native library): the
 * live outcome of a query or of RealmList.sort. It holds the rows of its last evaluation and is
 * evaluated again when its Realm moves on (refresh, its own transactions, and on a Looper thread
 * after each commit) and before its change listeners are called.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    interface Source<E> {
        List<E> evaluate();
    }

    final Realm realm;
    final RealmStore store;
    /** The model class queried, or null for a sorted list. */
    final Class<?> table;
    private final Source<E> source;
    private volatile List<E> rows = Collections.emptyList();
    private volatile boolean loaded;

    RealmResults(Realm realm, RealmStore store, Class<?> table, Source<E> source) {
        this.realm = realm;
        this.store = store;
        this.table = table;
        this.source = source;
        if (realm != null) {
            realm.track(this);
        }
    }

    void update() {
        rows = Collections.unmodifiableList(new ArrayList<>(source.evaluate()));
        loaded = true;
    }

    boolean isLoaded() {
        return loaded;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public boolean deleteAllFromRealm() {
        store.checkWriting();
        boolean any = !rows.isEmpty();
        for (E element : rows) {
            if (element instanceof RealmObject && !((RealmObject) element).deleted) {
                store.delete((RealmObject) element);
            }
        }
        update();
        return any;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (realm != null) {
            realm.checkOpen();
        }
        store.addListener(this, listener, realm);
    }

    public void removeAllChangeListeners() {
        store.removeListeners(this);
    }
}
