/*
 * Streams pushed 16 kHz 16-bit mono PCM into a continuous Azure speech recognizer and passes its
 * intermediate and final text to a SpeechResultListener. start, stop and restart all run on the
 * shared single-thread executor, while the running flag and the lock around pushStream keep
 * writeAudio from feeding a closed stream. When the service cancels a session before any result
 * has arrived, a no-service broadcast goes out, and while running the recognizer is then torn down
 * and recreated. The no-service state is cleared by the next result, by the timeout posted on
 * restart, or by stop.
 */
package com.melsalio.cognitive.speech.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.RecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranslationRecognizer extends SpeechRecognizerBase {
    /**
     * Guards pushStream, and the creation of pushStream and recognizer, against writeAudio calls
     * from other threads.
     */
    private final Object lock = new Object();

    private SpeechResultListener listener;

    private Credentials credentials;

    private String fromLanguage;
    private String toLanguage;

    /**
     * True while recognition should be active; it is flipped with compareAndSet so start, stop and
     * restart each act only on the transition they expect.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private SpeechRecognizer recognizer;
    private PushAudioInputStream pushStream;

    /**
     * Reused copy buffer, reallocated only when the chunk length changes, because pushStream.write
     * takes a whole array.
     */
    private byte[] mData;

    /**
     * True once a broadcast with status true has gone out; package-private so NoServiceTimeout can
     * clear it.
     */
    volatile boolean noServiceSent;
    /**
     * Whether the current session has produced any result; it is reset on each restart, so a
     * cancel that follows counts as no service.
     */
    private volatile boolean hasResult;
    private Runnable noServiceTimeout = new NoServiceTimeout(this);

    public TranslationRecognizer(Context context,
                                 String subscriptionKey,
                                 String fromLanguage,
                                 String toLanguage,
                                 SpeechResultListener listener) {
        super(context);
        logInfo("AzureTranslationSpeechRecognizer " + fromLanguage + " -> " + toLanguage);
        // With a null listener the object is left without credentials, so createRecognizer later
        // fails inside its try and only logs the error.
        if (listener == null) return;
        if (TextUtils.isEmpty(subscriptionKey) || !subscriptionKey.contains(" = ")) {
            // Error.
            throw new IllegalArgumentException("Illegal Key");
        }

        // The key string carries key and region as "key = region"; for example, "abc = westus"
        // splits at index 3 into "abc" and "westus".
        int split = subscriptionKey.indexOf(" = ");
        credentials = new Credentials(subscriptionKey.substring(0, split),
                subscriptionKey.substring(split + 3));

        this.fromLanguage = fromLanguage;
        this.toLanguage = toLanguage;
        this.listener = listener;
        this.noServiceSent = false;
        this.hasResult = false;
    }

    private void logInfo(String message) {
        final String TAG = "[AzureTranslationSpeechRecognizer]";
        Log.i("DBug", TAG + " " + message);
    }

    private void logError(Throwable throwable) {
        Log.w("DBug", "[AzureTranslationSpeechRecognizer]", throwable);
    }

    private void createRecognizer() {
        try {
            final SpeechTranslationConfig config = SpeechTranslationConfig.fromSubscription(
                    credentials.subscriptionKey,
                    credentials.region
            );

            config.setSpeechRecognitionLanguage(fromLanguage);
            config.addTargetLanguage(toLanguage);

            synchronized (lock) {
                // This format must match the bytes callers pass to writeAudio, since nothing
                // converts them.
                pushStream = AudioInputStream.createPushStream(AudioStreamFormat.getWaveFormatPCM(16000L, (short) 16, (short) 1));
                recognizer = new SpeechRecognizer(config, AudioConfig.fromStreamInput(pushStream));
            }

            PropertyCollection collection = recognizer.getProperties();
            collection.setProperty(PropertyId.SpeechServiceConnection_RecoMode, "CONVERSATION");

            logInfo("------------------------------------------------");

            for (PropertyId property : PropertyId.values()) {
                // The subscription key and the token stay out of the log.
                if (property == PropertyId.SpeechServiceConnection_Key
                        || property == PropertyId.SpeechServiceAuthorization_Token) continue;
                String value = collection.getProperty(property);
                logInfo("" + property.name() + ": " + value);
            }

            logInfo("------------------------------------------------");

            recognizer.recognizing.addEventListener((s, e) -> {
                final String originalText = e.getResult().getText();
                final String translatedText = "";

                logInfo("Intermediate result: " + originalText);

                // Any partial result shows the service is working, so a later cancel sends no
                // no-service broadcast, and a broadcast already sent is cleared.
                hasResult = true;

                if (noServiceSent) {
                    noServiceSent = false;
                    sendNoService(false);
                }

                listener.onIntermediateResult(translatedText, originalText);
            });

            recognizer.recognized.addEventListener((s, e) -> {
                final RecognitionResult recognitionResult = e.getResult();
                final String originalText = e.getResult().getText();
                final String translatedText = "";

                logInfo("Final result: " + originalText);

                hasResult = true;

                if (noServiceSent) {
                    noServiceSent = false;
                    sendNoService(false);
                }

                // Offset and duration are in 100-nanosecond ticks; dividing by 10000 gives
                // milliseconds, so 25,000,000 ticks becomes 2500 ms.
                listener.onFinalResult(translatedText,
                        originalText,
                        recognitionResult.getOffset().longValue() / 10000,
                        recognitionResult.getDuration().longValue() / 10000
                );
            });

            recognizer.canceled.addEventListener((s, e) -> {
                logInfo("Canceled: " + e.getErrorDetails());

                // Only the first cancel of a session with no result broadcasts, and the pending
                // timeout is removed so it cannot clear the state that was just set.
                if (!hasResult && !noServiceSent) {
                    handler.removeCallbacks(noServiceTimeout);
                    noServiceSent = true;
                    sendNoService(true);
                }

                // Called on every cancel, including cancels after results; it does nothing if
                // recognition has already stopped.
                restartRecognition();
            });
        } catch (Exception ex) {
            logError(ex);
        }
    }

    private void restartRecognition() {
        executor.submit(() -> {
            logInfo("Restart");

            // Dropping running to false during teardown stops writeAudio from pushing audio; if it
            // was already false, a stop came first and nothing is restarted.
            if (!running.compareAndSet(true, false)) {
                // Already stopped.
                return;
            }

            synchronized (lock) {
                if (pushStream != null) {
                    pushStream.close();
                    pushStream = null;
                }
            }

            if (recognizer != null) {
                try {
                    recognizer.stopContinuousRecognitionAsync().get();
                } catch (ExecutionException | InterruptedException e) {
                    logError(e);
                }
                recognizer.close();
                recognizer = null;
            }

            hasResult = false;

            createRecognizer();

            if (!running.compareAndSet(false, true)) {
                // Stopped.
                return;
            }

            // Nothing to start if creation failed; createRecognizer has already logged the error.
            if (recognizer == null) {
                return;
            }

            // After 5 s, NoServiceTimeout clears a no-service state left over from the earlier
            // session, even if no result has arrived yet.
            handler.postDelayed(noServiceTimeout, 5000L);

            try {
                // get() blocks the executor until the session has started, so queued stop tasks
                // wait behind it.
                recognizer.startContinuousRecognitionAsync().get();
            } catch (ExecutionException | InterruptedException e) {
                logError(e);
            }
        });
    }

    @Override
    public void close() {
        // Only queues a stop; it does not wait for the teardown.
        stop();
    }

    @Override
    public void writeAudio(byte[] buffer, int offset, int length) {
        synchronized (lock) {
            // Audio is dropped until start has created the stream, after stop, and during a
            // restart.
            if (length == 0 || pushStream == null) return;

            // Holding the lock means pushStream cannot be closed and nulled in the middle of a
            // write.
            if (running.get()) {
                if (mData == null || mData.length != length) {
                    mData = new byte[length];
                }

                System.arraycopy(buffer, offset, mData, 0, length);
                pushStream.write(mData);
            }
        }
    }

    @Override
    public void start() {
        // Returns at once; creation and start happen on the executor.
        executor.submit(() -> {
            // Already started.
            if (!running.compareAndSet(false, true)) return;

            if (recognizer == null) {
                createRecognizer();
            }

            logInfo("startRecognize +");

            if (recognizer != null) {
                try {
                    recognizer.startContinuousRecognitionAsync().get();
                } catch (ExecutionException | InterruptedException e) {
                    logError(e);
                }
            }

            logInfo("startRecognize -");
        });
    }

    @Override
    public void stop() {
        // Queued behind a pending start or restart, so the stop isn't lost while the recognizer
        // is being created.
        executor.submit(() -> {
            if (!running.compareAndSet(true, false)) {
                return;
            }

            synchronized (lock) {
                if (pushStream != null) {
                    pushStream.close();
                    pushStream = null;
                }
            }

            if (recognizer != null) {
                logInfo("stopRecognize +");

                try {
                    recognizer.stopContinuousRecognitionAsync().get();
                } catch (ExecutionException | InterruptedException e) {
                    logError(e);
                }
                recognizer.close();
                recognizer = null;

                logInfo("stopRecognize -");
            }

            // Clears a pending no-service state, so receivers of the broadcast see the report
            // withdrawn when recognition stops.
            if (noServiceSent) {
                noServiceSent = false;
                sendNoService(false);
            }
        });
    }
}
