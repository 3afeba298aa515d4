/*
 * Stand-in for Realm (io.realm), which runs on Android devices only (native library). A small
 * working object store with just the members the app calls: objects live in memory per class and
 * are written to one file under the app's files dir on each commit, so history survives a restart.
 * The one-letter names are the ones the app's (obfuscated) code calls.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class Realm extends u {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static File directory;
    private static RealmConfiguration defaultConfiguration;
    private static Realm defaultInstance;

    private Realm(File file) {
        super(file);
    }

    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    /** setDefaultConfiguration */
    public static synchronized void b(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
        defaultInstance = null;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            File file = new File(directory, defaultConfiguration.name);
            boolean created = !file.exists();
            defaultInstance = new Realm(file);
            if (created && defaultConfiguration.initialData != null) {
                defaultInstance.d();
                defaultConfiguration.initialData.execute(defaultInstance);
                defaultInstance.j();
            }
        }
        return defaultInstance;
    }
}
