package com.branovik.hearbysee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Base64;

import com.branovik.hearbysee.c.EngineRecord;
import com.branovik.hearbysee.util.AESUtils;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: a signed-in user, the runtime permissions, the speech config, waiting. */
final class TestSupport {
    private TestSupport() {
    }

    static void signIn(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE);
        EngineRecord user = new EngineRecord();
        user.updateName("qq-user");
        user.updateLevel(1);
        RealmManager.getRealm().d();
        RealmManager.getRealm().b(user);
        RealmManager.getRealm().j();
        AppPreferences.setUserId(app, "qq-user");
    }

    /** The licence check withholds the speech config; tests put one in as AppPreferences reads it. */
    static void putSpeechConfig(Application app, String config) {
        byte[] sealed = AESUtils.encrypt(config.getBytes());
        AppPreferences.setAzureSpeechConfig(app, Base64.encodeToString(sealed, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds or
     * 20 s have passed.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A 440 Hz tone, 16 kHz 16-bit mono, loud enough to be heard as speech. */
    static byte[] tone(int ms) {
        byte[] tone = new byte[32 * ms];
        for (int i = 0; i < tone.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        return tone;
    }
}
