/*
 * Stand-in for io.realm.Sort (Realm Java is served only as an Android native library): the
 * direction of RealmList.sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
