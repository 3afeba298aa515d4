/*
 * Stand-in for the iFlytek speech SDK (a cloud service behind a native library that cannot be had
 * here): only the members the app calls. Recognition finds the utterances in the written 16 kHz
 * audio by their energy and reports each, at its end, with a text computed from that audio;
 * synthesis is handed on to espeak-ng and played, or written as raw 16 kHz PCM.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileOutputStream;
import java.io.IOException;

import standin.Espeak;

public class SpeechSynthesizer extends SpeechSession {
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return ready(new SpeechSynthesizer(), initListener);
    }

    /** The service's voices are Mandarin but for the English one. */
    private byte[] synthesize(String text) throws IOException {
        String voice = "catherine".equals(parameters.get("voice_name")) ? "en" : "cmn";
        int speed = Integer.parseInt(parameters.getOrDefault("speed", "50"));
        return Espeak.synthesize(text, voice, 80 + speed * 3);
    }

    /** Speaks on the phone; 0 when the job was taken. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        new Thread(() -> {
            try {
                byte[] pcm = synthesize(text);
                handler.post(listener::onSpeakBegin);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(pcm.length, 2), AudioTrack.MODE_STATIC);
                track.write(pcm, 0, pcm.length);
                track.play();
                track.release();
                handler.post(() -> listener.onCompleted(null));
            } catch (IOException | RuntimeException e) {
                handler.post(() -> listener.onCompleted(new SpeechError(20999, e.toString())));
            }
        }, "SpeechSynthesizer").start();
        return 0;
    }

    /** Writes the speech to path as raw 16 kHz 16-bit mono PCM; 0 when the job was taken. */
    public int synthesizeToUri(String text, String path, SynthesizerListener listener) {
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(synthesize(text));
                out.close();
                handler.post(() -> listener.onCompleted(null));
            } catch (IOException | RuntimeException e) {
                handler.post(() -> listener.onCompleted(new SpeechError(20999, e.toString())));
            }
        }, "SpeechSynthesizer").start();
        return 0;
    }
}
