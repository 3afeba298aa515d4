/*
 * Application entry point: it stores itself in a static field for code that gets no Context, then
 * sets up helpers in a fixed order, starting with the AES utilities seeded with the app's first
 * signing signature, then logging, speech, Realm, PgyCrashManager, MobSDK and HTTP. On terminate
 * it closes Realm and destroys the speech manager.
 */
package com.branovik.hearbysee;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melsalio.host.iflytek.SpeechInitializer;
import com.branovik.hearbysee.http.HttpManager;
import com.branovik.hearbysee.util.AESUtils;
import com.mob.MobSDK;

public class HostApplication extends Application {
    private static HostApplication instance;

    /** The running application, for the parts that are handed no context. */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String sign;
        try {
            sign = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException ex) {
            // Without its own package info the app cannot get the signature the AES setup needs,
            // so startup stops here.
            throw new RuntimeException("Unsupported platform!!!");
        }
        AESUtils.initAlgorithm(this, sign);

        DebugLog.init();

        SpeechInitializer.init(getApplicationContext());
        RealmManager.init(this);
        com.pgyersdk.crash.PgyCrashManager.register();
        MobSDK.init(this);

        HttpManager.init(this);
    }

    @Override
    public void onTerminate() {
        RealmManager.close();
        SpeechManager.destroy();
        super.onTerminate();
    }
}
