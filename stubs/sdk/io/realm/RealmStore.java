/*
 * Part of the Realm stand-in (Realm Java is served only as an Android native library): the
 * in-memory store that one RealmConfiguration owns, shared by every thread of the process. Objects are
 * kept per model class in the order they were stored, keyed by their @PrimaryKey field when they
 * have one; the stored Java object is the managed object. One write transaction at a time holds the
 * lock; it starts with a snapshot of every stored object's fields and list contents, which cancel
 * restores, and which commit compares with the new state to find the objects it changed and so the
 * change listeners to call, each on the Looper of the thread that registered it.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Realm calls open and closed for each thread's counted instance and begin, commit and cancel
 * around its write transactions, while the other model classes call checkWriting, link and delete
 * on its behalf and queries call select. Unlike Realm, which gives each thread its own committed
 * version, there is one set of Java objects for all threads, so a field written inside a
 * transaction is seen at once by any thread that reads the managed object directly.
 */
final class RealmStore {

    interface Filter {
        boolean accept(Object object);
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final ReentrantLock lock = new ReentrantLock();
    /** Stored objects per model class; guarded by lock. */
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private volatile Thread writer;
    private Snapshot snapshot;
    /** The open instance of each thread; guarded by this. */
    private final Map<Thread, Realm> realms = new HashMap<>();
    /** Guarded by this. */
    private final List<Registration> registrations = new ArrayList<>();

    /*******************************************************************
     * instances (one per thread, counted)
     *******************************************************************/

    synchronized Realm open() {
        Realm realm = realms.get(Thread.currentThread());
        if (realm != null) {
            realm.openCount++;
            return realm;
        }
        realm = new Realm(this);
        realms.put(Thread.currentThread(), realm);
        return realm;
    }

    synchronized void closed(Realm realm) {
        realms.remove(realm.thread);
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).realm == realm) {
                registrations.remove(i);
            }
        }
    }

    synchronized Realm realmOfCurrentThread() {
        return realms.get(Thread.currentThread());
    }

    /*******************************************************************
     * transactions
     *******************************************************************/

    void begin() {
        lock.lock();
        writer = Thread.currentThread();
        snapshot = takeSnapshot();
    }

    void commit(Realm committer) {
        try {
            notifyChanges(changedSince(snapshot), committer);
        } finally {
            snapshot = null;
            writer = null;
            lock.unlock();
        }
    }

    void cancel() {
        try {
            restore(snapshot);
        } finally {
            snapshot = null;
            writer = null;
            lock.unlock();
        }
    }

    void checkWriting() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    private Snapshot takeSnapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            s.tables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject object : table.getValue()) {
                s.values.put(object, valuesOf(object));
            }
        }
        return s;
    }

    /** The object's field values; a list as {list, its elements}, so that a change of either shows. */
    private static Object[] valuesOf(RealmObject object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = read(fields.get(i), object);
            values[i] = value instanceof RealmList ? new Object[]{value, ((RealmList<?>) value).toArray()} : value;
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private void restore(Snapshot s) {
        // Objects created in the cancelled transaction were never stored.
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject object : rows) {
                if (!s.values.containsKey(object)) {
                    object.deleted = true;
                }
            }
        }
        tables.clear();
        for (Map.Entry<Class<?>, List<RealmObject>> table : s.tables.entrySet()) {
            tables.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
        for (Map.Entry<RealmObject, Object[]> entry : s.values.entrySet()) {
            RealmObject object = entry.getKey();
            object.deleted = false;
            List<Field> fields = fields(object.getClass());
            for (int i = 0; i < fields.size(); i++) {
                Object value = entry.getValue()[i];
                if (value instanceof Object[]) {
                    RealmList<Object> list = (RealmList<Object>) ((Object[]) value)[0];
                    list.clear();
                    for (Object element : (Object[]) ((Object[]) value)[1]) {
                        list.addRaw(element);
                    }
                    value = list;
                }
                write(fields.get(i), object, value);
            }
        }
    }

    private Set<RealmObject> changedSince(Snapshot s) {
        Set<RealmObject> changed = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        for (Map.Entry<RealmObject, Object[]> entry : s.values.entrySet()) {
            RealmObject object = entry.getKey();
            if (object.deleted || !Arrays.deepEquals(entry.getValue(), valuesOf(object))) {
                changed.add(object);
            }
        }
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject object : rows) {
                if (!s.values.containsKey(object)) {
                    changed.add(object);
                }
            }
        }
        return changed;
    }

    /*******************************************************************
     * storing, linking, deleting (inside a transaction)
     *******************************************************************/

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    private RealmObject find(Class<?> clazz, Field primaryKey, Object key) {
        for (RealmObject object : table(clazz)) {
            Object value = read(primaryKey, object);
            if (key == null ? value == null : key.equals(value)) {
                return object;
            }
        }
        return null;
    }

    <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field primaryKey = primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' does not have a primary key defined");
        }
        if (find(clazz, primaryKey, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
        }
        E object = newInstance(clazz);
        write(primaryKey, object, primaryKeyValue);
        store(object);
        return object;
    }

    /**
     * What a managed list holds: an unmanaged object is copied in, or updates the stored object with
     * its primary key. Its values are copied as they are (the models put in lists link no others).
     */
    @SuppressWarnings("unchecked")
    <E> E link(E element) {
        if (!(element instanceof RealmObject)) {
            return element;
        }
        RealmObject object = (RealmObject) element;
        if (object.store == this) {
            if (object.deleted) {
                throw new IllegalArgumentException("Object is no longer valid to operate on. Was it deleted by another thread?");
            }
            return element;
        }
        Field primaryKey = primaryKey(object.getClass());
        RealmObject target = primaryKey == null ? null : find(object.getClass(), primaryKey, read(primaryKey, object));
        if (target == null) {
            target = newInstance(object.getClass());
            store(target);
        }
        copyFields(object, target);
        manageLists(target);
        return (E) target;
    }

    private void store(RealmObject object) {
        object.store = this;
        table(object.getClass()).add(object);
        manageLists(object);
    }

    /** Makes the object's lists managed (a missing one empty). */
    private void manageLists(RealmObject owner) {
        for (Field field : fields(owner.getClass())) {
            if (RealmList.class.isAssignableFrom(field.getType())) {
                RealmList<?> list = (RealmList<?>) read(field, owner);
                if (list == null) {
                    list = new RealmList<>();
                    write(field, owner, list);
                }
                list.store = this;
                list.owner = owner;
            }
        }
    }

    /** Copies every field; a list as a new unmanaged list of the same elements. */
    private static void copyFields(RealmObject from, RealmObject to) {
        for (Field field : fields(from.getClass())) {
            Object value = read(field, from);
            if (value instanceof RealmList) {
                RealmList<Object> copy = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    copy.addRaw(element);
                }
                value = copy;
            }
            write(field, to, value);
        }
    }

    /** Removes the object from its table and from every link and list that holds it. */
    void delete(RealmObject object) {
        List<RealmObject> rows = table(object.getClass());
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i) == object) {
                rows.remove(i);
            }
        }
        object.deleted = true;
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject holder : table) {
                for (Field field : fields(holder.getClass())) {
                    Object value = read(field, holder);
                    if (value == object) {
                        write(field, holder, null);
                    } else if (value instanceof RealmList) {
                        RealmList<?> list = (RealmList<?>) value;
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (list.get(i) == object) {
                                list.remove(i);
                            }
                        }
                    }
                }
            }
        }
    }

    /*******************************************************************
     * reading
     *******************************************************************/

    <E> List<E> select(Class<E> clazz, Filter filter) {
        // Queries take the write lock, so a query on another thread waits until a running
        // transaction commits or is cancelled, unlike Realm, whose readers never wait for a
        // writer. Because the lock is reentrant, the writing thread can still query its own
        // uncommitted changes.
        lock.lock();
        try {
            List<E> rows = new ArrayList<>();
            for (RealmObject object : table(clazz)) {
                if (filter.accept(object)) {
                    rows.add(clazz.cast(object));
                }
            }
            return rows;
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    <E> List<E> sorted(List<E> list, String fieldName, Sort sortOrder) {
        lock.lock();
        try {
            List<E> rows = new ArrayList<>(list);
            Comparator<E> comparator = (a, b) ->
                    ((Comparable) read(field(a.getClass(), fieldName), a)).compareTo(read(field(b.getClass(), fieldName), b));
            Collections.sort(rows, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
            return rows;
        } finally {
            lock.unlock();
        }
    }

    /** Unmanaged copies (a list field as an unmanaged list of the same elements). */
    <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        // Unlike Realm's copyFromRealm, which also makes unmanaged copies of linked objects down
        // to its depth limit, only the top-level objects are copied here. A linked object, and
        // each element of a copied list, is still the same managed object.
        lock.lock();
        try {
            List<E> copies = new ArrayList<>();
            for (E object : objects) {
                @SuppressWarnings("unchecked")
                E copy = (E) newInstance(object.getClass());
                copyFields(object, copy);
                copies.add(copy);
            }
            return copies;
        } finally {
            lock.unlock();
        }
    }

    /*******************************************************************
     * change listeners
     *******************************************************************/

    private static final class Registration {
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;
        final Realm realm;

        Registration(Object target, RealmChangeListener<Object> listener, Handler handler, Realm realm) {
            this.target = target;
            this.listener = listener;
            this.handler = handler;
            this.realm = realm;
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Object target, RealmChangeListener<?> listener, Realm realm) {
        Realm owner = realm != null ? realm : realmOfCurrentThread();
        synchronized (this) {
            registrations.add(new Registration(target, (RealmChangeListener<Object>) listener, new Handler(Looper.myLooper()), owner));
        }
    }

    synchronized void removeListeners(Object target) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).target == target) {
                registrations.remove(i);
            }
        }
    }

    /** Calls target's listeners on their Looper. */
    synchronized void notifyListeners(Object target) {
        for (Registration registration : registrations) {
            if (registration.target == target) {
                registration.handler.post(() -> deliver(registration));
            }
        }
    }

    private void notifyChanges(Set<RealmObject> changed, Realm committer) {
        if (changed.isEmpty()) {
            return;
        }
        Set<Class<?>> classes = new HashSet<>();
        for (RealmObject object : changed) {
            classes.add(object.getClass());
        }
        synchronized (this) {
            // Other Looper threads move to the new state before their listeners run.
            for (Realm realm : realms.values()) {
                if (realm != committer) {
                    realm.postAdvance();
                }
            }
            for (Registration registration : registrations) {
                if (touches(registration.target, changed, classes)) {
                    registration.handler.post(() -> deliver(registration));
                }
            }
        }
    }

    private static boolean touches(Object target, Set<RealmObject> changed, Set<Class<?>> classes) {
        if (target instanceof RealmResults) {
            Class<?> table = ((RealmResults<?>) target).table;
            return table == null || classes.contains(table);
        }
        RealmObject object = (RealmObject) target;
        if (changed.contains(object)) {
            return true;
        }
        for (Field field : fields(object.getClass())) {
            Object value = read(field, object);
            if (value instanceof RealmObject && changed.contains(value)) {
                return true;
            }
            if (value instanceof RealmList) {
                for (Object element : (RealmList<?>) value) {
                    if (element instanceof RealmObject && changed.contains(element)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void deliver(Registration registration) {
        synchronized (this) {
            if (!registrations.contains(registration)) {
                return;
            }
        }
        if (registration.target instanceof RealmResults) {
            RealmResults<?> results = (RealmResults<?>) registration.target;
            if (!results.isValid()) {
                return;
            }
            results.update();
        }
        registration.listener.onChange(registration.target);
    }

    /*******************************************************************
     * reflection over the models' fields
     *******************************************************************/

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + clazz.getSimpleName() + ".");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + clazz.getName(), e);
        }
    }
}
