/*
 * Stand-in for io.realm.RealmObject (Realm Java is served only as an Android native library): the
 * base of the app's model classes. Without Realm's bytecode proxies the managed object IS the stored
 * Java object (the models read and write their own fields), so this base only remembers whether
 * and where it is stored. Its fields are transient so that Gson, which serialises the models,
 * ignores them.
 */
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object, or null while unmanaged. */
    transient RealmStore store;
    /** Set once deleted from the store (or created in a transaction that was rolled back). */
    transient boolean deleted;

    /**
     * True for unmanaged objects; for managed ones until they are deleted.
     */
    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        if (deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        store.checkWriting();
        store.delete(this);
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        store.addListener(this, listener, null);
    }

    public final void removeAllChangeListeners() {
        if (store != null) {
            store.removeListeners(this);
        }
    }
}
