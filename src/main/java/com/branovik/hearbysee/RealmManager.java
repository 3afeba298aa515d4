/*
 * Keeps one process-wide Realm handle. init builds and registers the default configuration once
 * and opens the default instance into a static field that getRealm hands out; close releases it so
 * a later init can reopen. When the HearBySee.realm file is created, it is seeded with one word
 * list per locale. getRealm returns null before init and after close.
 */
package com.branovik.hearbysee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.branovik.hearbysee.c.NamedTimestamp;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmManager {
    @SuppressLint("StaticFieldLeak")
    private static Realm realm;
    private static RealmManager instance;

    private RealmManager(Context context) {
        // Realm.init must run before any RealmConfiguration is built.
        Realm.init(context);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name("HearBySee.realm");
        builder.schemaVersion(100012L);
        // When the stored schema needs migrating, the file is deleted and recreated instead,
        // losing stored data. initialData then seeds it again.
        builder.deleteRealmIfMigrationNeeded();
        // The migration callback only logs the version pair; it changes no data.
        builder.migration((realm, oldVersion, newVersion) -> Log.i("DBug", "Realm migration " + oldVersion + " -> " + newVersion));
        // Seeds the word lists for every supported language when the database is first created
        builder.initialData(realm -> {
            importWords(realm, context, R.array.common_words, "zh-CN");
            importWords(realm, context, R.array.HK_words, "zh-HK");
            importWords(realm, context, R.array.TW_words, "zh-TW");
            importWords(realm, context, R.array.EG_words, "ar-EG");
            importWords(realm, context, R.array.ca_ES_words, "ca-ES");
            importWords(realm, context, R.array.DK_words, "da-DK");
            importWords(realm, context, R.array.DE_words, "de-DE");
            importWords(realm, context, R.array.AU_words, "en-AU");
            importWords(realm, context, R.array.CA_words, "en-CA");
            importWords(realm, context, R.array.GB_words, "en-GB");
            importWords(realm, context, R.array.EN_IN_words, "en-IN");
            importWords(realm, context, R.array.US_words, "en-US");
            importWords(realm, context, R.array.ES_words, "es-ES");
            importWords(realm, context, R.array.MX_words, "es-MX");
            importWords(realm, context, R.array.FI_words, "fi-FI");
            importWords(realm, context, R.array.fr_CA_words, "fr-CA");
            importWords(realm, context, R.array.FR_words, "fr-FR");
            importWords(realm, context, R.array.IN_words, "hi-IN");
            importWords(realm, context, R.array.IT_words, "it-IT");
            importWords(realm, context, R.array.JP_words, "ja-JP");
            importWords(realm, context, R.array.KR_words, "ko-KR");
            importWords(realm, context, R.array.NO_words, "nb-NO");
            importWords(realm, context, R.array.NL_words, "nl-NL");
            importWords(realm, context, R.array.PL_words, "pl-PL");
            importWords(realm, context, R.array.BR_words, "pt-BR");
            importWords(realm, context, R.array.PT_words, "pt-PT");
            importWords(realm, context, R.array.RU_words, "ru-RU");
            importWords(realm, context, R.array.SE_words, "sv-SE");
        });

        Realm.setDefaultConfiguration(builder.build());

        // A Realm instance is bound to the thread that opened it, so the shared handle is only
        // usable on the thread that called init.
        realm = Realm.getDefaultInstance();
    }

    public static void close() {
        if (instance != null) {
            // Clearing instance as well as realm lets a later init build a fresh manager.
            realm.close();
            realm = null;
            instance = null;
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an Activity.
            instance = new RealmManager(context.getApplicationContext());
        }
    }

    public static Realm getRealm() {
        return realm;
    }

    /**
     * This runs inside the initialData write transaction, which copyToRealm requires. Each
     * resource string becomes its own object with timestamp 0 and the locale tag as content, so a
     * word repeated across arrays is stored once per array.
     */
    public void importWords(Realm realm, Context context, int arrayId, String content) {
        for (String word : context.getResources().getStringArray(arrayId)) {
            NamedTimestamp wordItem = new NamedTimestamp();
            wordItem.updateName(word);
            wordItem.updateTimestamp(0L);
            wordItem.updateContent(content);
            realm.copyToRealm(wordItem);
        }
    }

}
