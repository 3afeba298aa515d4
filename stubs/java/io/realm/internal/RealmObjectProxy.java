/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm.internal;

/** Stored objects here are plain objects, so nothing implements it. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
