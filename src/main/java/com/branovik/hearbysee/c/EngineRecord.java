package com.branovik.hearbysee.c;

import io.realm.D;
import io.realm.N;
import io.realm.internal.t;

public class EngineRecord extends D implements N {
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
        if (this instanceof t) {
            ((t) this).a();
        }
    }

    public void updateName(String n) {
        b(n);
    }

    public String getName() {
        return m();
    }

    public void updateVersion(String v) {
        a(v);
    }

    public String getVersion() {
        return k();
    }

    public void updateToken(String t) {
        c(t);
    }

    public void updateSortOrder(int sortOrder) {
        b(sortOrder);
    }

    // realm field setters
    public void b(String name) {
        this.name = name;
    }

    public void a(String v) {
        this.version = v;
    }


    public void updateLevel(int l) {
        a(l);
    }

    public void a(int level) {
        this.level = level;
    }

    public void updateDescription(String d) {
        f(d);
    }

    public void updateAddress(String addr) {
        e(addr);
    }

    public void updateCode(String code) {
        d(code);
    }

    public String getCode() {
        return q();
    }

    public String getAddress() {
        return o();
    }

    public void b(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void d(String code) {
        this.code = code;
    }

    public void e(String a) {
        this.address = a;
    }

    // realm field getters
    @Override
    public String k() {
        return version;
    }

    @Override
    public String o() {
        return address;
    }

    @Override
    public String q() {
        return code;
    }

    @Override
    public String m() {
        return name;
    }

    @Override
    public String h() {
        return this.description;
    }

    public void f(String description1) {
        this.description = description1;
    }

    public void c(String token) {
        this.token = token;
    }

    @Override
    public String j() {
        return token;
    }

    @Override
    public int e() {
        return this.level;
    }

    @Override
    public int y() {
        return sortOrder;
    }
}
