/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 * The one-letter names are the ones the app's (obfuscated) code calls.
 */
package io.realm;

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

/** BaseRealm: the store itself. */
public class u {
    final Map<String, List<D>> tables;
    final File file;

    @SuppressWarnings("unchecked")
    u(File file) {
        this.file = file;
        Map<String, List<D>> loaded = new LinkedHashMap<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                loaded = (Map<String, List<D>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        tables = loaded;
    }

    synchronized List<D> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz.getName(), k -> new ArrayList<>());
    }

    /** where */
    public <E extends D> RealmQuery<E> c(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends D> RealmQuery<E> where(Class<E> clazz) {
        return c(clazz);
    }

    /** beginTransaction */
    public void d() {
    }

    /** commitTransaction: writes the store to its file */
    public synchronized void j() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** copyToRealm */
    public <E extends D> E a(E object) {
        synchronized (this) {
            table(object.getClass()).add(object);
        }
        return object;
    }

    /** insert */
    public void b(D object) {
        a(object);
    }

    public void close() {
    }
}
