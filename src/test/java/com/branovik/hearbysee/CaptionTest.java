package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.host.HostRunner;
import com.branovik.hearbysee.host.Microphone;
import com.branovik.hearbysee.host.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(HostRunner.class)
public class CaptionTest {
    private Services services;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new Services();
        services.configure(app);
        TestSupport.signIn(app);
    }

    @After
    public void tearDown() {
        services.close();
    }

    @Test
    public void phoneMicrophoneSpeechIsCaptionedAndKept() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> services.requests.contains("/hearbysee/v1/getEngineInfo") && ShadowToast.getLatestToast() != null);
        TestSupport.putSpeechConfig(app, "key = eastasia");
        ServiceController<RecognitionService> service = Robolectric.buildService(RecognitionService.class).create().startCommand(0, 1);
        Microphone.tone(1200, 8000);
        TestSupport.idleUntil(() -> !RealmManager.getRealm().where(EventRecord.class).b().isEmpty());
        List<EventRecord> records = RealmManager.getRealm().where(EventRecord.class).b();
        assertEquals(1, records.size());
        assertTrue(records.get(0).getAddress(), records.get(0).getAddress().startsWith("utterance 1: 1."));
        service.destroy();
    }
}
