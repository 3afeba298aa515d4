package com.branovik.hearbysee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Base64;

import com.branovik.hearbysee.c.EngineRecord;
import com.branovik.hearbysee.host.Glasses;
import com.branovik.hearbysee.host.HostRunner;
import com.branovik.hearbysee.host.Services;
import com.branovik.hearbysee.util.AESUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app with its stand-in services up, a signed-in user, the main screen
 * past the licence check's refusal, the speech config put in behind it, waiting in step with real
 * time. Graphics are drawn for real, as on the phone (and in the start).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Application app;
    protected Services services;
    protected ServiceController<RecognitionService> service;

    @Before
    public void startServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new Services();
        services.configure(app);
    }

    @After
    public void stopServices() throws Exception {
        if (service != null) {
            service.destroy();
            // Links close on their own threads, a second after the glasses go; their last state
            // change reaches the main looper then, and belongs to this test.
            Glasses.takeOff();
            Thread.sleep(1500);
            ShadowLooper.idleMainLooper();
        }
        services.close();
    }

    protected void signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE);
        EngineRecord user = new EngineRecord();
        user.updateName("qq-user");
        user.updateLevel(1);
        RealmManager.getRealm().beginTransaction();
        RealmManager.getRealm().insert(user);
        RealmManager.getRealm().commitTransaction();
        AppPreferences.setUserId(app, "qq-user");
    }

    /** The main screen, once the backend has refused it the engine info (the licence check). */
    protected ActivityController<MainActivity> openMainScreen() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> services.requests.contains("/hearbysee/v1/getEngineInfo") && ShadowToast.getLatestToast() != null);
        return controller;
    }

    /** Behind the licence check: a speech config as AppPreferences reads it, and speech set up. */
    protected void putSpeechConfig(String config) {
        byte[] sealed = AESUtils.encrypt(config.getBytes());
        AppPreferences.setAzureSpeechConfig(app, Base64.encodeToString(sealed, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        SpeechManager.init(app);
    }

    protected void startCaptioning() {
        service = Robolectric.buildService(RecognitionService.class).create().startCommand(0, 1);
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
}
