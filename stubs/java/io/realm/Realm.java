/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static File directory;
    private static RealmConfiguration defaultConfiguration;
    private static Realm defaultInstance;

    final Map<String, List<RealmObject>> tables;
    final File file;

    @SuppressWarnings("unchecked")
    private Realm(File file) {
        this.file = file;
        Map<String, List<RealmObject>> loaded = new LinkedHashMap<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                loaded = (Map<String, List<RealmObject>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        tables = loaded;
    }

    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
        defaultInstance = null;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            File file = new File(directory, defaultConfiguration.name);
            boolean created = !file.exists();
            defaultInstance = new Realm(file);
            if (created && defaultConfiguration.initialData != null) {
                defaultInstance.beginTransaction();
                defaultConfiguration.initialData.execute(defaultInstance);
                defaultInstance.commitTransaction();
            }
        }
        return defaultInstance;
    }

    synchronized List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz.getName(), k -> new ArrayList<>());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Does nothing in this stub, whereas Realm opens a write transaction that commitTransaction
     * and copyToRealm require.
     */
    public void beginTransaction() {
    }

    /** Writes the store to its file. */
    public synchronized void commitTransaction() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Stores and returns the very object given, with no transaction check, unlike Realm, which
     * throws outside a transaction and returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (this) {
            table(object.getClass()).add(object);
        }
        return object;
    }

    public void insert(RealmObject object) {
        copyToRealm(object);
    }

    /**
     * Does nothing here; Realm releases the instance.
     */
    public void close() {
    }
}
