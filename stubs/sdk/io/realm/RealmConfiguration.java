/*
 * Stand-in for io.realm.RealmConfiguration (Realm Java is served only as an Android native
 * library). Nothing is written to disk: a configuration owns one in-memory store of the process.
 * There is never a schema migration, so deleteRealmIfMigrationNeeded has nothing to do.
 */
package io.realm;

public class RealmConfiguration {

    final RealmStore store = new RealmStore();

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
