/*
 * Stand-in for io.realm.RealmChangeListener (Realm Java is served only as an Android native
 * library): the callback that a RealmObject or RealmResults calls on the Looper thread where it was
 * registered, after a commit that touched it.
 */
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
