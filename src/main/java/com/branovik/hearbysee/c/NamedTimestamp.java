package com.branovik.hearbysee.c;

import io.realm.D;
import io.realm.L;
import io.realm.internal.t;

public class NamedTimestamp extends D implements L {

    // fields
    private long timestamp;
    private String name;
    private String content;


    // constructor
    public NamedTimestamp() {
        // managed proxies inject their realm context here
        if (this instanceof t) {
            ((t) this).a();
        }
    }

    // getters
    public long getTimestamp() {
        return t();
    }

    public String getName() {
        return i();
    }

    // updaters
    public void updateTimestamp(long ts) {
        a(ts);
    }

    public void updateName(String n) {
        b(n);
    }

    public void updateContent(String c) {
        a(c);
    }

    // realm field setters
    public void a(long timestamp) {
        this.timestamp = timestamp;
    }

    public void b(String name) {
        this.name = name;
    }

    public void a(String content) {
        this.content = content;
    }

    // realm field getters
    @Override
    public String s() {
        return content;
    }

    @Override
    public long t() {
        return timestamp;
    }

    @Override
    public String i() {
        return name;
    }
}
