/*
 * Stand-in for io.realm.RealmList (Realm Java is served only as an Android native library): a
 * plain ArrayList (Gson fills it through its no-arg constructor) that, once its owner is stored,
 * links what is added to it: an unmanaged RealmObject is copied into the store, replacing the
 * stored fields of the object with the same primary key, so that one object is shared by every list
 * that holds it. Deleting an object removes it from every list.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /** The store of the owning object, or null while unmanaged. */
    transient RealmStore store;
    transient RealmObject owner;

    public RealmList() {
    }

    @Override
    public boolean add(E element) {
        if (store != null) {
            store.checkWriting();
            element = store.link(element);
        }
        return super.add(element);
    }

    /** Adds without linking (the store's own bookkeeping). */
    void addRaw(E element) {
        super.add(element);
    }

    /**
     * True while unmanaged; for a managed list while its owner is not deleted.
     */
    public boolean isValid() {
        return store == null || (owner != null && owner.isValid());
    }

    /**
     * Deletes the listed objects from the store (and so from every list); a list of values is just
     * emptied.
     */
    public boolean deleteAllFromRealm() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        store.checkWriting();
        boolean any = !isEmpty();
        for (Object element : new ArrayList<Object>(this)) {
            if (element instanceof RealmObject && !((RealmObject) element).deleted) {
                store.delete((RealmObject) element);
            }
        }
        clear();
        return any;
    }

    /**
     * Live results holding this list's elements sorted by the named field.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        RealmResults<E> results = new RealmResults<>(store.realmOfCurrentThread(), store, null,
                () -> store.sorted(this, fieldName, sortOrder));
        results.update();
        return results;
    }
}
