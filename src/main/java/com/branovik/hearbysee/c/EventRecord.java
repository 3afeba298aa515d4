/*
 * Realm model for one recorded event: its time in milliseconds, the calendar year, month and day
 * taken from that time, a label, note, address, coordinates, a kind code and a flag. The static
 * saveRecord builds an unmanaged instance, fills every field and inserts it inside its own write
 * transaction on the realm that RealmManager returns. The two shorter savers delegate to it with
 * default values. Getters and setters go through realmGet$ and realmSet$ so that a managed proxy
 * can serve them from the database.
 */
package com.branovik.hearbysee.c;

import com.branovik.hearbysee.RealmManager;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_branovik_hearbysee_c_EventRecordRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventRecord extends RealmObject implements com_branovik_hearbysee_c_EventRecordRealmProxyInterface {

    // fields
    private long timeMillis;
    /**
     * year, month and day are computed from timeMillis in the device's default time zone when the
     * record is saved; setting timeMillis later through realmSet$timeMillis does not update them.
     */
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
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Opens and commits its own transaction, so it must not be called while the same realm is
     * already in a write transaction, because Realm rejects a nested beginTransaction.
     */
    public static void saveRecord(long timeMillis, String label, boolean flagged,
            float lat, float lng, String addr, String note, int kind) {
        Realm r = RealmManager.getRealm();
        r.beginTransaction();
        EventRecord record = new EventRecord();
        // The calendar uses the default time zone and locale; the time set next decides every date
        // field read from it.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        record.realmSet$timeMillis(timeMillis);
        record.realmSet$year(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so adding 1 stores months as 1 to 12; a time in March
        // gives MONTH 2 and stores 3.
        record.realmSet$month(cal.get(Calendar.MONTH) + 1);
        record.realmSet$day(cal.get(Calendar.DATE));
        record.realmSet$label(label);
        record.realmSet$flagged(flagged);
        record.realmSet$latitude(lat);
        record.realmSet$longitude(lng);
        record.realmSet$address(addr);
        record.realmSet$note(note);
        record.realmSet$kind(kind);
        // insert copies the unmanaged object into the realm without returning a managed instance,
        // so record stays unmanaged after this call.
        r.insert(record);
        r.commitTransaction();
    }

    public static void saveRecordWithAddress(long timeMillis, boolean flagged,
            String addr) {
        // Stores an empty label and note, latitude and longitude of 0, and kind 0.
        saveRecord(timeMillis, "", flagged, 0, 0, addr, "", 0);
    }

    public static void saveRecordWithAddressAndNote(long timeMillis, boolean flagged,
                                        String addr, String note) {
        // Same defaults as saveRecordWithAddress, except that the given note is kept.
        saveRecord(timeMillis, "", flagged, 0, 0, addr, note, 0);
    }

    // getters
    public long getTimeMillis() {
        return realmGet$timeMillis();
    }

    public int getYear() {
        return realmGet$year();
    }

    public int getMonth() {
        return realmGet$month();
    }

    public int getDay() {
        return realmGet$day();
    }

    public String getNote() {
        return realmGet$note();
    }

    public String getAddress() {
        return realmGet$address();
    }

    public boolean isFlagged() {
        return realmGet$flagged();
    }


    // realm field setters
    public void realmSet$timeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void realmSet$year(int year) {
        this.year = year;
    }

    public void realmSet$month(int month) {
        this.month = month;
    }

    public void realmSet$day(int day) {
        this.day = day;
    }

    public void realmSet$label(String label) {
        this.label = label;
    }

    public void realmSet$kind(int kind) {
        this.kind = kind;
    }

    public void realmSet$note(String note) {
        this.note = note;
    }

    public void realmSet$address(String address) {
        this.address = address;
    }

    public void realmSet$latitude(float latitude) {
        this.latitude = latitude;
    }

    public void realmSet$longitude(float longitude) {
        this.longitude = longitude;
    }

    public void realmSet$flagged(boolean flagged) {
        this.flagged = flagged;
    }


    // realm field getters
    @Override
    public long realmGet$timeMillis() {
        return timeMillis;
    }

    @Override
    public int realmGet$year() {
        return year;
    }

    @Override
    public int realmGet$month() {
        return month;
    }

    @Override
    public int realmGet$day() {
        return day;
    }

    @Override
    public int realmGet$kind() {
        return kind;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public float realmGet$latitude() {
        return latitude;
    }

    @Override
    public float realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public boolean realmGet$flagged() {
        return flagged;
    }
}
