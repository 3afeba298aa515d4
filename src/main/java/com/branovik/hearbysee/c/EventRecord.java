package com.branovik.hearbysee.c;

import com.branovik.hearbysee.RealmManager;

import io.realm.D;
import io.realm.P;
import io.realm.internal.t;
import io.realm.u;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventRecord extends D implements P {

    // fields
    private long timeMillis;
    private int year;
    private int month;
    private int day;
    private int kind;
    private String note;
    private String label;
    private String address;
    private float latitude;
    private float longitude;
    private boolean flagged;


    // constructor
    public EventRecord() {
        // managed proxies inject their realm context here
        if (this instanceof t) {
            ((t) this).a();
        }
    }

    public static void saveRecord(long timeMillis, String label, boolean flagged,
            float lat, float lng, String addr, String note, int kind) {
        u r = RealmManager.getRealm();
        r.d();
        EventRecord record = new EventRecord();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        record.a(timeMillis);
        record.d(cal.get(Calendar.YEAR));
        record.b(cal.get(Calendar.MONTH) + 1);
        record.a(cal.get(Calendar.DATE));
        record.c(label);
        record.a(flagged);
        record.a(lat);
        record.b(lng);
        record.b(addr);
        record.a(note);
        record.c(kind);
        r.b(record);
        r.j();
    }

    public static void saveRecordWithAddress(long timeMillis, boolean flagged,
            String addr) {
        saveRecord(timeMillis, "", flagged, 0, 0, addr, "", 0);
    }

    public static void saveRecordWithAddressAndNote(long timeMillis, boolean flagged,
                                        String addr, String note) {
        saveRecord(timeMillis, "", flagged, 0, 0, addr, note, 0);
    }

    // getters
    public long getTimeMillis() {
        return x();
    }

    public int getYear() {
        return g();
    }

    public int getMonth() {
        return r();
    }

    public int getDay() {
        return w();
    }

    public String getNote() {
        return p();
    }

    public String getAddress() {
        return n();
    }

    public boolean isFlagged() {
        return v();
    }


    // realm field setters
    public void a(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void d(int year) {
        this.year = year;
    }

    public void b(int month) {
        this.month = month;
    }

    public void a(int day) {
        this.day = day;
    }

    public void c(String label) {
        this.label = label;
    }

    public void c(int kind) {
        this.kind = kind;
    }

    public void a(String note) {
        this.note = note;
    }

    public void b(String address) {
        this.address = address;
    }

    public void a(float latitude) {
        this.latitude = latitude;
    }

    public void b(float longitude) {
        this.longitude = longitude;
    }

    public void a(boolean flagged) {
        this.flagged = flagged;
    }


    // realm field getters
    @Override
    public long x() {
        return timeMillis;
    }

    @Override
    public int g() {
        return year;
    }

    @Override
    public int r() {
        return month;
    }

    @Override
    public int w() {
        return day;
    }

    @Override
    public int l() {
        return kind;
    }

    @Override
    public String p() {
        return note;
    }

    @Override
    public String n() {
        return address;
    }

    @Override
    public float c() {
        return latitude;
    }

    @Override
    public float u() {
        return longitude;
    }

    @Override
    public String f() {
        return label;
    }

    @Override
    public boolean v() {
        return flagged;
    }
}
