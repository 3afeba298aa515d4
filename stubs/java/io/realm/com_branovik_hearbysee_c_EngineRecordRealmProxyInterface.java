/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm;

/** The generated accessor interface of EngineRecord. */
public interface com_branovik_hearbysee_c_EngineRecordRealmProxyInterface {
    String realmGet$version();
    String realmGet$address();
    String realmGet$code();
    String realmGet$name();
    String realmGet$description();
    String realmGet$token();
    int realmGet$level();
    int realmGet$sortOrder();
}
