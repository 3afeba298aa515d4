/*
 * Realm model pairing a name with a millisecond timestamp and a free-form content string. Update
 * methods write through the realmSet$ accessors and getters read through realmGet$, so a managed
 * proxy can send both to the database. content has no plain getter and is read through
 * realmGet$content.
 */
package com.branovik.hearbysee.c;

import io.realm.RealmObject;
import io.realm.com_branovik_hearbysee_c_NamedTimestampRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class NamedTimestamp extends RealmObject implements com_branovik_hearbysee_c_NamedTimestampRealmProxyInterface {

    // fields
    private long timestamp;
    private String name;
    private String content;


    // constructor
    public NamedTimestamp() {
        // managed proxies inject their realm context here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // getters
    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public String getName() {
        return realmGet$name();
    }

    // updaters
    public void updateTimestamp(long ts) {
        // On a managed instance this write, like the other update methods, must happen inside a
        // realm write transaction.
        realmSet$timestamp(ts);
    }

    public void updateName(String n) {
        realmSet$name(n);
    }

    public void updateContent(String c) {
        realmSet$content(c);
    }

    // realm field setters
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$content(String content) {
        this.content = content;
    }

    // realm field getters
    @Override
    public String realmGet$content() {
        return content;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public String realmGet$name() {
        return name;
    }
}
