/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm;

public class RealmConfiguration {
    final String name;
    final Realm.Transaction initialData;

    RealmConfiguration(Builder builder) {
        name = builder.name;
        initialData = builder.initialData;
    }

    public static class Builder {
        String name = "default.realm";
        Realm.Transaction initialData;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long version) {
            return this;
        }

        /** The store keeps whole objects: there is nothing to delete. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            this.initialData = transaction;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
