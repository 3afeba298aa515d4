/*
 * Realm model holding one engine entry: a name, version, description, code, address, token, a
 * level and a sort position. Each public update and get method goes through the matching realmSet$
 * or realmGet$ accessor rather than the field. On a managed object, Realm's proxy subclass
 * overrides those accessors to read and write the database. On an unmanaged instance the accessors
 * simply touch the fields. Writes to a managed instance therefore have to happen inside a Realm
 * write transaction.
 */
package com.branovik.hearbysee.c;

import io.realm.RealmObject;
import io.realm.com_branovik_hearbysee_c_EngineRecordRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class EngineRecord extends RealmObject implements com_branovik_hearbysee_c_EngineRecordRealmProxyInterface {
    /**
     * On a managed instance the proxy's accessor overrides bypass these fields, so other code must
     * use the accessors and not the fields.
     */
    private String name;
    private String version;
    private String description;
    private String code;
    private String address;
    private String token;
    private int level;
    private int sortOrder;

    public EngineRecord() {
        // managed proxies inject their realm context here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void updateName(String n) {
        realmSet$name(n);
    }

    public String getName() {
        return realmGet$name();
    }

    public void updateVersion(String v) {
        realmSet$version(v);
    }

    public String getVersion() {
        return realmGet$version();
    }

    /**
     * The token, like description, level and sortOrder, has no plain getter here; readers use its
     * realmGet$ accessor.
     */
    public void updateToken(String t) {
        realmSet$token(t);
    }

    public void updateSortOrder(int sortOrder) {
        realmSet$sortOrder(sortOrder);
    }

    // realm field setters
    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$version(String v) {
        this.version = v;
    }


    public void updateLevel(int l) {
        realmSet$level(l);
    }

    public void realmSet$level(int level) {
        this.level = level;
    }

    public void updateDescription(String d) {
        realmSet$description(d);
    }

    public void updateAddress(String addr) {
        realmSet$address(addr);
    }

    public void updateCode(String code) {
        realmSet$code(code);
    }

    public String getCode() {
        return realmGet$code();
    }

    public String getAddress() {
        return realmGet$address();
    }

    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void realmSet$code(String code) {
        this.code = code;
    }

    public void realmSet$address(String address) {
        this.address = address;
    }

    // realm field getters
    @Override
    public String realmGet$version() {
        return version;
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$description() {
        return this.description;
    }

    public void realmSet$description(String description) {
        this.description = description;
    }

    public void realmSet$token(String token) {
        this.token = token;
    }

    @Override
    public String realmGet$token() {
        return token;
    }

    @Override
    public int realmGet$level() {
        return this.level;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }
}
