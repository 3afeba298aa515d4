/*
 * Drives the SaiClient singleton end to end with synthetic microphone audio. Error, wake-up, VAD
 * and recognition listeners append labelled strings to the shared `events` list, and the data
 * listeners count or collect the audio they receive. The order of calls matters: an empty config
 * path must report ILLEGAL_CONFIG_PATH, initSystem and startService come before feedDriverData,
 * and after terminateSystem the client works only after a fresh init and start. Events are read
 * after idling the main looper, and audio totals after idleUntil, because data arrives later.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branovik.hearbysee.host.Microphone;
import com.selritec.saipreprocess.client.SaiClient;
import com.selritec.saipreprocess.client.listener.event.AsrEventListener;
import com.selritec.saipreprocess.client.listener.event.VadEventListener;
import com.selritec.saipreprocess.client.listener.event.WakeupEventListener;
import com.selritec.saipreprocess.client.vessel.VoipPattern;
import com.selritec.saipreprocess.error.ErrorCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SaiClientTest extends AppTest {
    /**
     * A CopyOnWriteArrayList lets listeners append while the test thread reads or clears the list.
     */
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
                events.add("timeout");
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
        // bytes of wake-word and recognition audio received; the processed audio itself
        AtomicInteger ivw = new AtomicInteger(), asr = new AtomicInteger();
        ByteArrayOutputStream voip = new ByteArrayOutputStream(), fed = new ByteArrayOutputStream();
        client.setIvwDataListener(data -> ivw.addAndGet(data.length));
        client.setAsrDataListener(data -> asr.addAndGet(data.length));
        // VoIP output is kept whole so it can be compared byte for byte with everything fed in.
        client.setVoipDataListener(voip::writeBytes);

        // An init with an empty config path gives a single error event and nothing else. The list
        // is then cleared so later checks see only the next run.
        client.initSystem("SN-0001", "", 8000);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("error " + ErrorCode.ILLEGAL_CONFIG_PATH), events);
        events.clear();

        client.initSystem("SN-0001", "common.sai", 8000);
        client.startService();
        // The LED angle set here is the angle the wake-up events report, 90.0.
        client.setLedAngle(90);
        // With this VOIP/FIXED pattern the VoIP output equals the fed audio, as the byte
        // comparison below checks.
        client.setVoipPattern(new VoipPattern(VoipPattern.VOIP, VoipPattern.FIXED));
        // Wake word, an utterance of 1 s; wake word, an utterance of 1.5 s; each followed by 1 s of silence.
        for (int ms : new int[]{400, 1000, 400, 1500}) {
            // Each round feeds a sine burst of the given length, then 32000 zero bytes. `fed`
            // keeps a copy of everything sent.
            for (byte[] audio : new byte[][]{Microphone.sine(ms, 8000), new byte[32000]}) {
                client.feedDriverData(audio);
                fed.writeBytes(audio);
            }
        }
        ShadowLooper.idleMainLooper();
        // Each wake-up opens a dialog whose id the VAD end repeats. The recognized text names the
        // utterance number, its length and a level, so the two rounds give 1 at 1.0 s and 2 at 1.5
        // s.
        assertEquals(List.of("wakeup dialog-1 at 90.0", "vad begin", "vad end dialog-1", "asr utterance1:1.0sat-15dBFS",
                "wakeup dialog-2 at 90.0", "vad begin", "vad end dialog-2", "asr utterance2:1.5sat-15dBFS"), events);
        // Waits until recognition audio has arrived and the VoIP output has caught up with the fed
        // length before comparing.
        AppTest.idleUntil(() -> asr.get() > 0 && voip.size() == fed.size());
        assertTrue(ivw.get() > 0 && asr.get() > 0);
        assertArrayEquals(fed.toByteArray(), voip.toByteArray());

        // Initialized again while the wake-up countdown runs, then put to sleep: no timeout.
        client.initSystem("SN-0001", "common.sai", 8000);
        client.setDormancy(true);
        // Nine seconds of looper time pass with no VAD-end timeout, because dormancy was set after
        // the re-init.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(events.toString(), events.contains("timeout"));
        // Terminated, nothing runs until the system is initialized and started again.
        client.terminateSystem();
        assertFalse(client.isServiceStarted());
        events.clear();
        client.initSystem("SN-0001", "common.sai", 8000);
        client.startService();
        // After the restart, one wake-word burst followed by silence is enough to produce a
        // wake-up event again.
        client.feedDriverData(Microphone.sine(400, 8000));
        client.feedDriverData(new byte[32000]);
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.stream().anyMatch(event -> event.startsWith("wakeup")));
    }
}
