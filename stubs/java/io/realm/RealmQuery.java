/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> equalFields = new ArrayList<>();
    private final List<Object> equalValues = new ArrayList<>();
    private String distinctField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'", e);
        }
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return addCondition(field, value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return addCondition(field, value);
    }

    private RealmQuery<E> addCondition(String field, Object value) {
        equalFields.add(field);
        equalValues.add(value);
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> distinct(String field) {
        distinctField = field;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, clazz);
        Set<Object> seen = new HashSet<>();
        synchronized (realm) {
            for (RealmObject object : realm.table(clazz)) {
                boolean match = true;
                for (int i = 0; i < equalFields.size() && match; i++) {
                    match = Objects.equals(value(object, equalFields.get(i)), equalValues.get(i));
                }
                if (match && (distinctField == null || seen.add(value(object, distinctField)))) {
                    results.add((E) object);
                }
            }
        }
        return results;
    }
}
