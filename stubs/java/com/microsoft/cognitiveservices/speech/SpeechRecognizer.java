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

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import standin.UtteranceDetector;

public class SpeechRecognizer implements UtteranceDetector.Listener {
    static final long TICKS_PER_MS = 10000;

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
            worker = null;
            canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs("Authentication error: no subscription key"));
            return;
        }
        UtteranceDetector detector = new UtteranceDetector(this);
        try {
            while (worker == Thread.currentThread()) {
                byte[] block = stream.read(100);
                if (block != null && block.length == 0) {
                    break;
                }
                if (block != null) {
                    detector.write(block, 0, block.length);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
        detector.end();
    }

    @Override
    public void onPartial(String text, long offsetMs, long durationMs) {
        recognizing.fireEvent(this, new SpeechRecognitionEventArgs(new RecognitionResult(text, offsetMs * TICKS_PER_MS, durationMs * TICKS_PER_MS)));
    }

    @Override
    public void onFinal(String text, long offsetMs, long durationMs) {
        recognized.fireEvent(this, new SpeechRecognitionEventArgs(new RecognitionResult(text, offsetMs * TICKS_PER_MS, durationMs * TICKS_PER_MS)));
    }
}
