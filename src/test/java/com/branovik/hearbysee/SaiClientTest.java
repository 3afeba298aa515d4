package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;

import com.branovik.hearbysee.host.Microphone;
import com.selritec.saipreprocess.client.SaiClient;
import com.selritec.saipreprocess.client.listener.event.VadEventListener;
import com.selritec.saipreprocess.client.listener.event.WakeupEventListener;
import com.selritec.saipreprocess.error.ErrorCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SaiClientTest extends AppTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void wakeWordThenSpeechGiveWakeupAndVadEvents() {
        SaiClient client = SaiClient.getInstance();
        client.setErrorListener(error -> events.add("error " + error.code));
        client.setWakeupEventListener(new WakeupEventListener() {
            @Override
            public void onWakeup(String json, float angle, boolean accurate) {
                events.add("wakeup " + json + " at " + angle);
            }

            @Override
            public void onWakeupUnableDetermineAngle(String json, boolean accurate) {
                events.add("wakeup " + json);
            }
        });
        client.setVadEventListener(new VadEventListener() {
            @Override
            public void onDetectVadEndTimeout() {
            }

            @Override
            public void onNoSpeechDetected(String sessionId) {
            }

            @Override
            public void onVadBegin(String sessionId) {
                events.add("vad begin");
            }

            @Override
            public void onVadEnd(String sessionId) {
                events.add("vad end " + sessionId);
            }
        });

        client.initSystem("SN-0001", "", 8000);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("error " + ErrorCode.ILLEGAL_CONFIG_PATH), events);
        events.clear();

        client.initSystem("SN-0001", "common.sai", 8000);
        client.startService();
        client.setLedAngle(90);
        for (byte[] pcm : new byte[][]{Microphone.sine(400, 8000), new byte[32000], Microphone.sine(1000, 8000), new byte[32000]}) {
            client.feedDriverData(pcm);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("wakeup dialog-1 at 90.0", "vad begin", "vad end dialog-1"), events);
    }
}
