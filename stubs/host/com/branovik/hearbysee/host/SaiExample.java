/*
 * Host part (stubs/host): the example of the mic-array SDK (com.selritec.saipreprocess) on its
 * native stand-in. It creates the SaiClient, sets its listeners, starts it, feeds it audio (a wake
 * word, a pause, a sentence, a pause: tones of 16 kHz mono PCM) and prints the events, with the
 * sentence's recognized text.
 * Run: mvn -q test-compile exec:exec@sai-example
 */
package com.branovik.hearbysee.host;

import com.selritec.saipreprocess.client.SaiClient;
import com.selritec.saipreprocess.client.listener.event.AsrEventListener;
import com.selritec.saipreprocess.client.listener.event.VadEventListener;
import com.selritec.saipreprocess.client.listener.event.WakeupEventListener;
import com.selritec.saipreprocess.client.listener.status.ClientStatusListener;
import com.selritec.saipreprocess.client.vessel.VPRStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs one session of the SDK client on the host. Each listener prints its event, and the client
 * is initialized and started. Four parts of audio are then fed in turn: 400 ms of sound, 1000 ms
 * of silence, 1500 ms of sound and 1000 ms of silence. The main looper is idled after each part,
 * so the callbacks posted for it print before the next part is fed.
 */
@RunWith(HostRunner.class)
public class SaiExample {
    @Test
    public void run() {
        SaiClient client = SaiClient.getInstance();
        client.setErrorListener(error -> System.out.println("error " + error));
        client.setClientStatusListener(new ClientStatusListener() {
            @Override
            public void onOneshotStatusChanged(int status) {
                System.out.println("one-shot status " + status);
            }

            @Override
            public void onServiceStartSuccess() {
                System.out.println("service started");
            }

            @Override
            public void onSystemInitSuccess() {
                System.out.println("system initialized, client " + client.getClientId());
            }

            @Override
            public void onVPRStatusChanged(VPRStatus status) {
                System.out.println("voice print " + status);
            }
        });
        client.setWakeupEventListener(new WakeupEventListener() {
            @Override
            public void onWakeup(String dialog, float angle, boolean accurate) {
                System.out.println("wake-up, " + dialog + ", from " + angle + " degrees");
            }

            @Override
            public void onWakeupUnableDetermineAngle(String dialog, boolean accurate) {
                System.out.println("wake-up, " + dialog + ", direction unknown");
            }
        });
        client.setAsrEventListener(new AsrEventListener() {
            @Override
            public void onFeedbackAsrDataInfo(String json, long sessionId) {
            }

            @Override
            public void onReceiveAsrResult(String dialog, String text) {
                System.out.println("recognized, " + dialog + ": " + text);
            }
        });
        client.setVadEventListener(new VadEventListener() {
            @Override
            public void onDetectVadEndTimeout() {
                System.out.println("no end of speech in time");
            }

            @Override
            public void onNoSpeechDetected(String dialog) {
                System.out.println("no speech, " + dialog);
            }

            @Override
            public void onVadBegin(String dialog) {
                System.out.println("speech begins");
            }

            @Override
            public void onVadEnd(String dialog) {
                System.out.println("speech ends, " + dialog);
            }
        });
        client.initSystem("SN-0001", "common.sai", 8000);
        client.startService();
        client.setLedAngle(45);
        for (int[] part : new int[][]{{400, 8000}, {1000, 0}, {1500, 8000}, {1000, 0}}) {
            byte[] pcm = Microphone.sine(part[0], part[1]);
            System.out.println("feeding " + part[0] + " ms of " + (part[1] == 0 ? "silence" : "sound"));
            client.feedDriverData(pcm);
            ShadowLooper.idleMainLooper();
        }
        client.stopService();
        client.terminateSystem();
    }
}
