/*
 * Pushes raw PCM audio into the cloud speech recognizer and passes its partial and final texts to
 * a SpeechResultListener. start, stop and restart do their work in tasks submitted to the
 * inherited executor. Compare-and-set on the running flag lets start act only when stopped, and
 * stop or restart only when running. writeAudio pushes into the current stream under
 * recognizerLock, and the same lock covers replacing or closing that stream. When the service
 * cancels a session, the recognizer is torn down and rebuilt after a one-second pause. A cancel
 * before any result reports lost service with sendNoService(true); a later result, a stop, or
 * CancelResetTask five seconds into the rebuilt session reports it back with sendNoService(false).
 */
package com.melsalio.cognitive.speech.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.RecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AzureSpeechRecognizer extends SpeechRecognizerBase {

    private SpeechResultListener listener;
    /**
     * Guards audioStream and audioBuffer, so writeAudio never writes to a stream that is being
     * closed or swapped.
     */
    private final Object recognizerLock = new Object();
    private SpeechRecognizer recognizer;
    /**
     * True from a start until a stop or the beginning of a restart; writeAudio drops audio while
     * it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private Credentials subscription;
    private String language;
    private PushAudioInputStream audioStream;
    private byte[] audioBuffer;
    /**
     * Set once a cancel with no result has been reported as lost service; package-visible so
     * CancelResetTask can clear it.
     */
    volatile boolean canceled;
    /**
     * Whether the current recognizer session has produced any result; restart resets it.
     */
    private volatile boolean gotResult;
    /**
     * One shared instance, so the cancel handler can remove a pending post before it reports
     * again.
     */
    private Runnable restartTask = new CancelResetTask(this);

    public AzureSpeechRecognizer(Context context, String subscriptionId, String language, SpeechResultListener listener) {
        super(context);
        log("AzureNormalSpeechRecognizer " + language);

        if (listener == null) {
            return;
        }

        // Same "key = value" format and split as in AccessTokenManager: the text before the first
        // " = " becomes the first Credentials argument and the text after it becomes the second.
        if (TextUtils.isEmpty(subscriptionId) || !subscriptionId.contains(" = ")) {
            throw new IllegalArgumentException("Illegal Key");
        }

        int i = subscriptionId.indexOf(" = ");
        this.subscription = new Credentials(subscriptionId.substring(0, i), subscriptionId.substring(i + 3));

        this.language = language;
        this.listener = listener;
        this.canceled = false;
        this.gotResult = false;
    }

    private void log(String msg) {
        Log.i("DBug", "[AzureNormalSpeechRecognizer] " + msg);
    }

    private void logError(Throwable e) {
        Log.w("DBug", "[AzureNormalSpeechRecognizer]" , e);
    }

    private void createRecognizer() {
        try {
            final SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscription.subscriptionKey, subscription.region);
            speechConfig.setSpeechRecognitionLanguage(this.language);

            synchronized (recognizerLock) {
                // 16 kHz, 16-bit mono PCM, which is 32000 bytes per second; the bytes passed to
                // writeAudio must be in this format.
                audioStream = AudioInputStream.createPushStream(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
                recognizer = new SpeechRecognizer(speechConfig, AudioConfig.fromStreamInput(audioStream));
            }

            PropertyCollection properties = recognizer.getProperties();
            // Set on the recognizer's properties before any recognition starts.
            properties.setProperty(PropertyId.SpeechServiceConnection_RecoMode, "CONVERSATION");

            log("------------------------------------------------");
            for (PropertyId id : PropertyId.values()) {
                // Keep the subscription key and authorization token out of the log
                if (id == PropertyId.SpeechServiceConnection_Key || id == PropertyId.SpeechServiceAuthorization_Token) {
                    continue;
                }
                String value = properties.getProperty(id);
                log(id.name() + ": " + value);
            }
            log("------------- -----------------------------------");

            recognizer.recognizing.addEventListener((sender, event) -> {
                final String recognizedText = event.getResult().getText();
                log("Intermediate result: " + recognizedText);
                // Any result marks the session as alive, so a later cancel in that session does
                // not report lost service.
                gotResult = true;
                if (canceled) {
                    canceled = false;
                    sendNoService(false);
                }
                listener.onIntermediateResult(recognizedText, null);
            });

            recognizer.recognized.addEventListener((sender, event) -> {
                RecognitionResult result = event.getResult();
                final String recognizedText = event.getResult().getText();
                log("Final result: " + recognizedText);
                gotResult = true;
                if (canceled) {
                    canceled = false;
                    sendNoService(false);
                }
                // Offset and duration arrive in 100-nanosecond ticks; dividing by 10000 gives
                // milliseconds, so 25000000 ticks becomes 2500 ms.
                listener.onFinalResult(recognizedText, null, result.getOffset().longValue() / 10000L, result.getDuration().longValue() / 10000L);
            });

            recognizer.canceled.addEventListener((sender, event) -> {
                log("Canceled: " + event.getErrorDetails());
                // Reports lost service only for a session with no result that has not already been
                // reported; the pending reset is removed first so it cannot clear the new flag.
                // The restart below runs for every cancel.
                if (!gotResult && !canceled) {
                    handler.removeCallbacks(restartTask);
                    canceled = true;
                    sendNoService(true);
                }
                restart();
            });

        } catch (Exception exception) {
            logError(exception);
        }
    }

    private void restart() {
        executor.submit(() -> {
            log("Restart");
            // Acts only while running, so a cancel that arrives after stop does not bring the
            // recognizer back; running stays false during the rebuild.
            if (running.compareAndSet(true, false)) {

                synchronized (recognizerLock) {
                    // The stream is closed under the lock before the recognizer stops, so
                    // writeAudio finds null and returns instead of writing to a closed stream.
                    if (audioStream != null) {
                        audioStream.close();
                        audioStream = null;
                    }
                }

                if (recognizer != null) {
                    try {
                        recognizer.stopContinuousRecognitionAsync().get();
                    } catch (ExecutionException | InterruptedException exception) {
                        logError(exception);
                    }
                    recognizer.close();
                    recognizer = null;
                }

                gotResult = false;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    logError(exception);
                }

                createRecognizer();

                // running is set back to true before the new session starts. The reset task is
                // posted for five seconds later: if canceled is still set then, CancelResetTask
                // clears it and reports the service back.
                if (running.compareAndSet(false, true) && recognizer != null) {
                    handler.postDelayed(restartTask, 5000);
                    try {
                        // Blocks this executor task until the new session has started.
                        recognizer.startContinuousRecognitionAsync().get();
                    } catch (ExecutionException | InterruptedException exception) {
                        logError(exception);
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // Returns before the stop has run, because stop only queues the work.
        stop();
    }

    @Override
    public void writeAudio(byte[] b, int offset, int length) {

        synchronized (recognizerLock) {
            // Drops empty writes and writes with no stream; the stream is null before the first
            // start, after a stop and during a restart.
            if (length == 0 || audioStream == null) {
                return;
            }
            if (running.get()) {
                // The whole array is written, so the reused buffer must match length exactly; a
                // change in size, such as 640 then 320 bytes, allocates a new buffer.
                if (audioBuffer == null || audioBuffer.length != length) {
                    audioBuffer = new byte[length];
                }
                System.arraycopy(b, offset, audioBuffer, 0, length);
                audioStream.write(audioBuffer);
            }
        }
    }

    @Override
    public void start() {

        executor.submit(() -> {

            // Does nothing when already running; the recognizer is created here only on the first
            // start or after stop has set it to null.
            if (running.compareAndSet(false, true)) {

                if (recognizer == null) {
                    createRecognizer();
                }

                // Starts recognizing.
                log("startRecognize +");
                if (recognizer != null) {
                    try {
                        recognizer.startContinuousRecognitionAsync().get();
                    } catch (ExecutionException | InterruptedException exception) {
                        logError(exception);
                    }
                }
                log("startRecognize -");
            }
        });
    }

    @Override
    public void stop() {
        // Queued behind a pending start or restart, so the stop isn't lost while the recognizer
        // is being created.
        executor.submit(() -> {

            if (running.compareAndSet(true, false)) {

                synchronized (recognizerLock) {
                    if (audioStream != null) {
                        audioStream.close();
                        audioStream = null;
                    }
                }

                if (recognizer != null) {
                    log("stopRecognize +");
                    try {
                        recognizer.stopContinuousRecognitionAsync().get();
                    } catch (ExecutionException | InterruptedException exception) {
                        logError(exception);
                    }
                    recognizer.close();
                    recognizer = null;
                    log("stopRecognize -");
                }

                // Withdraws a pending lost-service report on stop, so the listener is not left in
                // that state.
                if (canceled) {
                    canceled = false;
                    sendNoService(false);
                }
            }
        });
    }
}
