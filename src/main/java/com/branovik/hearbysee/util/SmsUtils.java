package com.branovik.hearbysee.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

public class SmsUtils {
    public static class SmsMessage {
        public String address;
        public String body;
        public long date;
        public int type;
        public boolean read;
        public boolean seen;

        @Override
        public String toString() {
            return address + ": " + body + "; type = " + type + "; read = " + read + "; seen = " + seen;
        }
    }

    /**
     * Null when the permission is missing, the query throws SQLiteException, the cursor is null or
     * there is no row. Only the first row is read.
     */
    public static SmsMessage readSms(Context context, Uri messageUri) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
            return null;

        try {
            Cursor c = context.getContentResolver().query(messageUri,
                    new String[]{
                            Telephony.TextBasedSmsColumns.ADDRESS,
                            Telephony.TextBasedSmsColumns.BODY,
                            Telephony.TextBasedSmsColumns.DATE,
                            Telephony.TextBasedSmsColumns.TYPE,
                            Telephony.TextBasedSmsColumns.READ,
                            Telephony.TextBasedSmsColumns.SEEN},
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        SmsMessage m = new SmsMessage();
                        m.address = c.getString(0);
                        m.body = c.getString(1);
                        m.date = c.getLong(2);
                        m.type = c.getInt(3);
                        // READ and SEEN are stored as integers; any nonzero value counts as true.
                        m.read = (c.getInt(4) != 0);
                        m.seen = (c.getInt(5) != 0);
                        return m;
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SQLiteException e) {
            return null;
        }

        return null;
    }

    public static void sendSms(Context context, String phone, String text) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            return;

        // A missing permission, an empty number or empty text all return without sending and
        // without any error.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(text))
            return;

        SmsManager smsManager = SmsManager.getDefault();
        // No sent or delivery PendingIntents are passed, so the outcome is never reported back.
        smsManager.sendTextMessage(phone, null, text, null, null);
    }
}
