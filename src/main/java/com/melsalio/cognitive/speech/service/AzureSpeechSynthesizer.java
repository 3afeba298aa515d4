/*
 * Turns text into speech by wrapping it in SSML with the current voice and prosody settings,
 * fetching raw 16 kHz 16-bit mono PCM through TtsClient, and then either playing it on an
 * AudioTrack or handing it to a callback. All synthesis and playback runs on one static
 * single-thread executor shared by every instance, so requests are handled in the order they were
 * submitted. Texts of 600 characters or more are split at punctuation and grouped into chunks of
 * about that size, and each chunk becomes its own task.
 */
package com.melsalio.cognitive.speech.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AzureSpeechSynthesizer {

    /**
     * Playback rate in Hz; it matches the 16 kHz PCM that TtsClient asks for.
     */
    public static final int AUDIO_RATE = 16000;
    private AudioTrack audioTrack;

    private String voiceName = Voice.ZhCnYaoyaoApollo.description;
    private float rate = 0f;
    private float pitch = 0f;
    private float volume = 1.0f;
    private TtsClient client;

    /**
     * Static, so all instances share one worker thread; a clip that is playing holds up the next
     * synthesis until its sleep and stop are done.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public AzureSpeechSynthesizer(String subscriptionKey) {
        client = new TtsClient(subscriptionKey);
    }

    private void playAudio(byte[] audioData) {
        if (audioData == null || audioData.length == 0) return;
        logDebug("playSound");
        // A new AudioTrack is built for each clip, with a buffer twice the platform minimum; the
        // rate and PCM format must match the fetched audio.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                2 * AudioTrack.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            logDebug("play");
            audioTrack.play();
            // In stream mode this write blocks until all the data is queued; the 600 ms sleep then
            // gives the buffered tail time to play before stop and release.
            audioTrack.write(audioData, 0, audioData.length);
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {

            }
            logDebug("stop");
            audioTrack.stop();
            audioTrack.release();
        } else {
            logDebug("Audio state error");
            // Released even when it failed to initialize, so its native resources are not held.
            audioTrack.release();
        }
    }

    private byte[] synthesizeSsml(String text, boolean autoBreak) {
        // Text goes in unescaped, so it may carry break tags. Rate and pitch are offsets, so the
        // defaults give rate="+0.00%" pitch="+0Hz" volume="+30%"; volume 0.5 gives "-20%".
        String body = "<speak version='1.0' xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang='en-us'><voice name='" + voiceName + "'>";
        // 音频改变
        int volumeI = (int)(30F - (1F - volume) * 100F);
        // 语播改变
        body += String.format(Locale.ENGLISH, "<prosody rate=\"%+.2f%%\" pitch=\"%+.0fHz\" volume=\"%+d%%\">", rate, pitch, volumeI);
        if (autoBreak) {
            body += addBreaks(text);
        } else {
            body += text;
        }
        body += "</prosody>";
        // voice
        body += "</voice>";
        // speak
        body += "</speak>";
        logDebug("Speak " + text + ", total length " + body.length());
        return fetchAudio(body);
    }

    /**
     * 加入停顿
     */
    private String addBreaks(String text) {
        return text.replaceAll("[,.?:;!，。？：；！]", "<break time=\"100ms\"/>");

    }

    /**
     * Debug log
     */
    private static void logDebug(String message) {
        Log.i("DBug", "[AzureSpeechSynthesizer] " + message);
    }

    private byte[] fetchAudio(String ssml) {
        byte[] data = client.fetchPcm(ssml);
        // Empty audio is turned into null, which playAudio ignores and the callback receives as
        // is.
        if (data == null || data.length == 0) {
            return null;
        }
        return data;
    }

    /**
     * Queued tasks read these fields only when they run, so they may also pick up values set after
     * they were submitted.
     */
    public void setVoice(String voice, float rate, float pitch, float volume) {
        this.voiceName = voice;
        this.rate = rate;
        this.pitch = pitch;
        this.volume = volume;
    }

    /**
     * Returns at once; the callback runs on the executor thread once per chunk, in order, and gets
     * null when synthesis failed.
     */
    public void synthesize(String text, AudioCallback audioCallback) {
        if (TextUtils.isEmpty(text) || audioCallback == null) return;
        if (text.length() < 600) {
            executor.submit(() -> audioCallback.onAudio(synthesizeBytes(text)));
        } else {
            StringBuffer chunk = new StringBuffer();
            // The split drops the punctuation; pieces are rejoined with a 21-character break tag,
            // which is the 21 in the size test.
            String[] parts = text.split("[,.;!?，。：！？]");
            for (String part : parts) {
                // Example: a 570-character chunk and a 10-character part give 570+10+21=601, which
                // is not under 600, so the chunk is sent and the part starts a new chunk without a
                // leading break. A chunk that grows through this branch, including the first one,
                // begins with a break tag.
                if (chunk.length() + part.length() + 21 < 600) {
                    chunk.append("<break time=\"100ms\"/>");
                } else {
                    if (chunk.length() > 0) {
                        String chunkText = chunk.toString();
                        // Copied to a String because chunk is cleared and reused right after the
                        // submit.
                        executor.submit(() -> audioCallback.onAudio(synthesizeBytes(chunkText)));
                        chunk.setLength(0);
                    }
                }
                chunk.append(part);
            }
            if (chunk.length() > 0) {
                executor.submit(() -> audioCallback.onAudio(synthesizeBytes(chunk.toString())));
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and waits for TtsClient; it returns null on
     * failure or empty audio.
     */
    public byte[] synthesizeBytes(String text) {
        return synthesizeSsml(text, false);
    }

    /**
     * Uses the same chunking as synthesize, but plays each chunk in turn on the executor thread
     * instead of passing it back.
     */
    public void speak(String text) {
        if (TextUtils.isEmpty(text)) return;
        if (text.length() < 600) {
            executor.submit(() -> playAudio(synthesizeBytes(text)));
        } else {
            StringBuffer chunk = new StringBuffer();
            String[] parts = text.split("[,.;!?，。：！？]");
            for (String part : parts) {
                if (chunk.length() + part.length() + 21 < 600) {
                    chunk.append("<break time=\"100ms\"/>");
                } else {
                    if (chunk.length() > 0) {
                        String chunkText = chunk.toString();
                        executor.submit(() -> playAudio(synthesizeBytes(chunkText)));
                        chunk.setLength(0);
                    }
                }
                chunk.append(part);
            }
            if (chunk.length() > 0) {
                executor.submit(() -> playAudio(synthesizeBytes(chunk.toString())));
            }
        }
    }

    public interface AudioCallback {
        void onAudio(byte[] audioData);
    }
}
