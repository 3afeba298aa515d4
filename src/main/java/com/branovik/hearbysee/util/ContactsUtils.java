package com.branovik.hearbysee.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtils {
    public static class ContactInfo {
        @com.google.gson.annotations.SerializedName("N")
        String name;
        @com.google.gson.annotations.SerializedName("H")
        boolean hasPhoneNumber;
        @com.google.gson.annotations.SerializedName("U")
        long updatedTime;
        @com.google.gson.annotations.SerializedName("C")
        long contactedTime;
        @com.google.gson.annotations.SerializedName("S")
        List<String> phoneNumbers = new ArrayList<>();
    }

    /**
     * Returns the first matching display name. When there is no match or the query returns null,
     * it returns the number itself.
     */
    public static String lookupDisplayName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getString(0);
            } finally {
                cursor.close();
            }
        }
        return number;
    }

    public static List<ContactInfo> loadContacts(Context context) {
        log("getAllContacts");

        // Null means the permission is missing. An empty list means the contacts query itself
        // returned null.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            log("No read contacts permission");
            return null;
        }

        List<ContactInfo> contacts = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        String columns[] = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
        };
        Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, columns, null, null, null);
        if (contactsCursor == null)
            return contacts;

        while (contactsCursor.moveToNext()) {
            long id = contactsCursor.getLong(0);
            String name = contactsCursor.getString(1);
            // HAS_PHONE_NUMBER is read as an int. Only the value 1 triggers the per-contact phone
            // query.
            int phoneNumber = contactsCursor.getInt(2);
            long lastTimeContacted = contactsCursor.getLong(3);
            long contactLastUpdated = contactsCursor.getLong(4);

            ArrayList<String> phoneNumbers = new ArrayList<>();
            if (phoneNumber == 1) {
                // One extra query per contact with numbers. The MIMETYPE filter keeps only phone
                // rows from the generic Data table, and the id is bound as an argument.
                Cursor phoneCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                        }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " +
                                ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                        new String[]{Long.toString(id)}, null);

                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext()) {
                        String phone = phoneCursor.getString(1);
                        if (!TextUtils.isEmpty(phone)) {
                            // Only spaces and '-' are removed; '+' and parentheses stay. For
                            // example, " 555-01 23 " becomes "5550123". A value made only of those
                            // characters is dropped. Duplicates are kept.
                            phone = phone.trim();
                            phone = phone.replace("-", "");
                            phone = phone.replace(" ", "");
                            if (!TextUtils.isEmpty(phone))
                                phoneNumbers.add(phone);
                        }
                    }
                    phoneCursor.close();
                }
            }

            ContactInfo contact = new ContactInfo();
            contact.name = name;
            contact.hasPhoneNumber = (phoneNumber == 1);
            contact.updatedTime = contactLastUpdated;
            contact.contactedTime = lastTimeContacted;
            if (phoneNumber == 1 && phoneNumbers.size() > 0)
                contact.phoneNumbers.addAll(phoneNumbers);
            contacts.add(contact);
        }
        contactsCursor.close();
        return contacts;
    }


    private static void log(String text) {
        Log.i("DBug", "[ContactsUtils] " + text);
    }
}
