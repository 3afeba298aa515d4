/*
 * Stand-in for the cloud speech SDK, whose recognition runs in the cloud and cannot be reached
 * here: only the members the app calls. Recognition finds the utterances in the pushed 16 kHz
 * 16-bit mono audio by their energy and reports each one, first as it grows, then when a pause
 * ends it, with a text computed from that audio (its length and loudness). A recognizer whose key
 * is empty is refused, as the service refuses it.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SpeechRecognizer {
    /** 20 ms frames of 16 kHz 16-bit mono audio */
    static final int FRAME_BYTES = 640;
    /** a frame louder than this RMS is speech */
    static final double SPEECH_RMS = 500;
    /** this many quiet frames end an utterance */
    static final int END_FRAMES = 30;
    /** an interim result every this many frames */
    static final int INTERIM_FRAMES = 10;
    static final long TICKS_PER_FRAME = 200000;

    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();

    private final PropertyCollection properties;
    private final PushAudioInputStream stream;
    private volatile Thread worker;

    public SpeechRecognizer(SpeechConfig config, AudioConfig audio) {
        this.properties = config.properties.copy();
        this.stream = audio.getStream();
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    public Future<Void> startContinuousRecognitionAsync() {
        if (worker == null) {
            worker = new Thread(this::recognize, "SpeechRecognizer");
            worker.start();
        }
        return CompletableFuture.completedFuture(null);
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
        }
        return CompletableFuture.completedFuture(null);
    }

    public void close() {
        stopContinuousRecognitionAsync();
    }

    private void recognize() {
        if (properties.getProperty(PropertyId.SpeechServiceConnection_Key).trim().isEmpty()) {
            canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs("Authentication error: no subscription key"));
            worker = null;
            return;
        }
        Utterances utterances = new Utterances();
        byte[] frame = new byte[FRAME_BYTES];
        int filled = 0;
        try {
            while (worker == Thread.currentThread()) {
                byte[] block = stream.read(100);
                if (block == null) {
                    continue;
                }
                if (block.length == 0) {
                    break;
                }
                for (int i = 0; i < block.length; ) {
                    int n = Math.min(block.length - i, FRAME_BYTES - filled);
                    System.arraycopy(block, i, frame, filled, n);
                    filled += n;
                    i += n;
                    if (filled == FRAME_BYTES) {
                        utterances.frame(frame);
                        filled = 0;
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
        utterances.end();
    }

    /** Follows the audio frame by frame and reports the utterances it finds. */
    private class Utterances {
        long frames;
        long start = -1;
        int quiet;
        int count;
        double energy;
        int loudFrames;

        void frame(byte[] frame) {
            double sum = 0;
            for (int i = 0; i + 1 < frame.length; i += 2) {
                int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
                sum += (double) sample * sample;
            }
            double rms = Math.sqrt(sum / (frame.length / 2.0));
            boolean loud = rms > SPEECH_RMS;
            if (start < 0 && loud) {
                start = frames;
                energy = 0;
                loudFrames = 0;
                quiet = 0;
            }
            if (start >= 0) {
                if (loud) {
                    energy += rms * rms;
                    loudFrames++;
                    quiet = 0;
                } else {
                    quiet++;
                }
                if (quiet >= END_FRAMES) {
                    end();
                } else if ((frames - start + 1) % INTERIM_FRAMES == 0) {
                    recognizing.fireEvent(SpeechRecognizer.this, new SpeechRecognitionEventArgs(result()));
                }
            }
            frames++;
        }

        RecognitionResult result() {
            long length = frames - start + 1 - quiet;
            double db = 20 * Math.log10(Math.sqrt(energy / Math.max(1, loudFrames)) / 32768.0);
            String text = String.format(Locale.US, "utterance %d: %.1f s at %d dBFS",
                    count + 1, length * 0.02, Math.round(db));
            return new RecognitionResult(text, start * TICKS_PER_FRAME, length * TICKS_PER_FRAME);
        }

        void end() {
            if (start >= 0) {
                recognized.fireEvent(SpeechRecognizer.this, new SpeechRecognitionEventArgs(result()));
                count++;
                start = -1;
            }
        }
    }
}
