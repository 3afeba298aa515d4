package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;

import com.branovik.hearbysee.host.Microphone;
import com.selritec.saipreprocess.client.SaiClient;
import com.selritec.saipreprocess.client.listener.event.AsrEventListener;
import com.selritec.saipreprocess.client.listener.event.VadEventListener;
import com.selritec.saipreprocess.client.listener.event.WakeupEventListener;
import com.selritec.saipreprocess.client.vessel.VoipPattern;
import com.selritec.saipreprocess.error.ErrorCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SaiClientTest extends AppTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void wakeWordThenSpeechGiveWakeupVadAndRecognitionEventsAndTheirAudio() throws Exception {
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

        client.setAsrEventListener(new AsrEventListener() {
            @Override
            public void onFeedbackAsrDataInfo(String json, long sessionId) {
            }

            @Override
            public void onReceiveAsrResult(String dialog, String text) {
                events.add("asr " + text);
            }
        });
        // bytes of wake-word, recognition and processed audio received
        AtomicInteger ivw = new AtomicInteger(), asr = new AtomicInteger(), voip = new AtomicInteger();
        client.setIvwDataListener(data -> ivw.addAndGet(data.length));
        client.setAsrDataListener(data -> asr.addAndGet(data.length));
        client.setVoipDataListener(data -> voip.addAndGet(data.length));

        client.initSystem("SN-0001", "", 8000);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("error " + ErrorCode.ILLEGAL_CONFIG_PATH), events);
        events.clear();

        client.initSystem("SN-0001", "common.sai", 8000);
        client.startService();
        client.setLedAngle(90);
        client.setVoipPattern(new VoipPattern(VoipPattern.VOIP, VoipPattern.FIXED));
        // Wake word, an utterance of 1 s; wake word, an utterance of 1.5 s; each followed by 1 s of silence.
        for (int ms : new int[]{400, 1000, 400, 1500}) {
            client.feedDriverData(Microphone.sine(ms, 8000));
            client.feedDriverData(new byte[32000]);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("wakeup dialog-1 at 90.0", "vad begin", "vad end dialog-1", "asr utterance1:1.0sat-15dBFS",
                "wakeup dialog-2 at 90.0", "vad begin", "vad end dialog-2", "asr utterance2:1.5sat-15dBFS"), events);
        // Each sound's frames until the pause ends it (600 ms); every frame as processed audio.
        int frame = 640;
        assertEquals(2 * (20 + 30) * frame, ivw.get());
        assertEquals(32 * 7300, voip.get());
        AppTest.idleUntil(() -> asr.get() == (50 + 30 + 75 + 30) * frame);
        assertEquals((50 + 30 + 75 + 30) * frame, asr.get());
    }
}
