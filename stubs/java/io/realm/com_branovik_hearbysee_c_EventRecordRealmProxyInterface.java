/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 */
package io.realm;

/** The generated accessor interface of EventRecord. */
public interface com_branovik_hearbysee_c_EventRecordRealmProxyInterface {
    long realmGet$timeMillis();
    int realmGet$year();
    int realmGet$month();
    int realmGet$day();
    int realmGet$kind();
    String realmGet$note();
    String realmGet$address();
    String realmGet$label();
    float realmGet$latitude();
    float realmGet$longitude();
    boolean realmGet$flagged();
}
