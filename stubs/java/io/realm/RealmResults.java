/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final transient Realm realm;
    private final transient Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String field, Sort order) {
        RealmResults<E> sorted = new RealmResults<>(realm, clazz);
        sorted.addAll(this);
        Comparator<E> comparator = Comparator.comparing(e -> (Comparable<Object>) RealmQuery.value(e, field));
        sorted.sort(order == Sort.DESCENDING ? comparator.reversed() : comparator);
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        synchronized (realm) {
            realm.table(clazz).removeIf(this::contains);
        }
        clear();
        return true;
    }
}
