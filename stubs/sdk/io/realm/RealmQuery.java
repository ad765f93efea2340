/*
 * Stand-in for io.realm.RealmQuery (Realm Java is served only as an Android native library): the
 * conditions of a query over one model class, matched against the stored objects' Java fields by
 * name. Rows come in the order they were stored.
 */
package io.realm;

import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<RealmStore.Filter> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        final Field field = RealmStore.field(clazz, fieldName);
        conditions.add(object -> {
            Object fieldValue = RealmStore.read(field, object);
            return value == null ? fieldValue == null : value.equals(fieldValue);
        });
        return this;
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        RealmResults<E> results = new RealmResults<>(realm, realm.store, clazz, this::evaluate);
        results.update();
        return results;
    }

    /**
     * The results are empty until the query runs on the next turn of this thread's Looper, which
     * then calls their change listeners.
     */
    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        if (realm.looper == null) {
            throw new IllegalStateException("Async queries need a Looper thread.");
        }
        final RealmResults<E> results = new RealmResults<>(realm, realm.store, clazz, this::evaluate);
        new Handler(realm.looper).post(() -> {
            if (!realm.isClosed()) {
                results.update();
                realm.store.notifyListeners(results);
            }
        });
        return results;
    }

    private List<E> evaluate() {
        return realm.store.select(clazz, object -> {
            for (RealmStore.Filter condition : conditions) {
                if (!condition.accept(object)) {
                    return false;
                }
            }
            return true;
        });
    }
}
