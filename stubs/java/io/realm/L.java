/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 * The one-letter names are the ones the app's (obfuscated) code calls.
 */
package io.realm;

/** The generated accessor interface of NamedTimestamp. */
public interface L {
    String s();
    long t();
    String i();
}
