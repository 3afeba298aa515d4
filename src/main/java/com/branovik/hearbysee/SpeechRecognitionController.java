/*
 * Runs one speech recognition session. start picks an engine and languages from AppPreferences,
 * clears the text buffers, starts the recognizer and then a capture thread. release stops capture
 * and azureRecognizer. The capture thread reads 16-bit PCM from the shared recorder stream,
 * reports its peak level to the view, and feeds each chunk to the recognizer that exists. While
 * MainActivity reports a connection, it also logs the chunk length to AudioLogger. Recognizer
 * callbacks fill the final and interim source text. In translation mode, each result is translated
 * asynchronously, and TranslationObserver fills the translated buffers and the view.
 */
package com.branovik.hearbysee;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import com.melsalio.azure.translationsdk.Translate;
import com.melsalio.azure.translationsdk.TranslationResult;
import com.melsalio.cognitive.speech.service.SpeechRecognizerBase;
import com.melsalio.cognitive.speech.service.SpeechResultListener;
import com.melsalio.cognitive.speech.service.TranslationRecognizer;
import com.melsalio.cognitive.speech.service.AzureSpeechRecognizer;
import com.melsalio.host.iflytek.IflytekSpeechRecognizer;
import com.branovik.hearbysee.audio.BuiltinAudioRecorder;
import com.branovik.hearbysee.audio.WritableInputStream;
import com.branovik.hearbysee.view.AudioInputView;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeechRecognitionController
        implements Runnable, SpeechResultListener, IflytekSpeechRecognizer.RecognizeCallback {
    Context context;
    /**
     * Final buffers collect every final result of the session. Interim buffers hold only the
     * latest partial result, and every recognizer callback clears them.
     */
    private StringBuilder finalSourceText;
    private StringBuilder interimSourceText;
    StringBuilder finalTranslatedText;
    StringBuilder interimTranslatedText;
    String sourceLanguage;
    String targetLanguage;
    /**
     * True only with the default engine and different input and output language indexes.
     */
    private boolean translationMode;
    /**
     * Can be true only in translation mode. It decides whether TranslationObserver shows the
     * translation next to the source text.
     */
    boolean showTranslation;

    /**
     * start creates one of these two per call. run feeds azureRecognizer when it is set, and
     * otherwise iflytekRecognizer.
     */
    private SpeechRecognizerBase azureRecognizer;
    private IflytekSpeechRecognizer iflytekRecognizer;

    private InputStream inputStream;
    private byte[] audioBuffer;
    /**
     * compareAndSet makes startCapture and stopCapture run their bodies only on a real change of
     * state. The capture loop exits once the flag is false.
     */
    private AtomicBoolean capturing = new AtomicBoolean(false);
    private Thread captureThread;

    AudioInputView inputView;

    public SpeechRecognitionController(Context context) {
        this.context = context;
        finalSourceText = new StringBuilder();
        interimSourceText = new StringBuilder();
        finalTranslatedText = new StringBuilder();
        interimTranslatedText = new StringBuilder();
    }

    /**
     * (min * 2) >> 1 gives back the minimum buffer size for 16 kHz mono 16-bit input; for example,
     * 1280 becomes 2560 and then 1280 again. Each read asks for at most that many bytes.
     */
    private void startCapture() {
        if (capturing.compareAndSet(false, true)) {
            int readBufferSize = (AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2) >> 1;
            audioBuffer = new byte[readBufferSize];
            inputStream = BuiltinAudioRecorder.getInstance().openStream();
            captureThread = new Thread(this);
            // The thread runs this object's run method, so audioBuffer and inputStream must be set
            // before start is called.
            captureThread.start();

            UIManager uiManager = UIManager.peekInstance();
            if (uiManager != null) {
                uiManager.setAudioSink((WritableInputStream)null);
            }
        }
    }

    /**
     * Capturing is cleared before the stream is closed, so when run's read returns or fails, the
     * loop sees the flag and stops. join waits at most two seconds and then goes on either way.
     * The stream goes back to the recorder only after that wait.
     */
    private void stopCapture() {
        if (capturing.compareAndSet(true, false)) {
            UIManager uiManager = UIManager.peekInstance();
            if (uiManager != null) {
                uiManager.clearAudioSink();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (captureThread != null) {
                    try {
                        captureThread.join(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    captureThread = null;
                }

                BuiltinAudioRecorder.getInstance().releaseStream(inputStream);
                inputStream = null;
            }
        }
    }

    /**
     * Final text followed by the current partial result.
     */
    public String getSourceText() {
        StringBuilder builder = new StringBuilder();
        builder.append(finalSourceText.toString());
        builder.append(interimSourceText.toString());
        return builder.toString();
    }

    /**
     * Reads the engine choice and languages, builds the recognizer, resets the view and buffers,
     * starts the recognizer, and starts capture last, so the first audio chunk already has a
     * recognizer to go to.
     */
    public void start(AudioInputView view) {
        inputView = view;

        boolean useMicrosoft = AppPreferences.isDefaultSpeechEngine(context);
        if (useMicrosoft) {
            int inputLangIndex = AppPreferences.getTextInputLanguage(context);
            int outputLangIndex = AppPreferences.getTextTranslationLanguage(context);
            // Equal input and output indexes mean plain recognition without translation.
            translationMode = inputLangIndex != outputLangIndex;
            if (translationMode) {
                sourceLanguage = AppPreferences.getSupportedLanguageCode(context, inputLangIndex);
                targetLanguage = AppPreferences.getSupportedLanguageCode(context, outputLangIndex);

                azureRecognizer = new TranslationRecognizer(
                        context,
                        AppPreferences.getAzureSpeechConfig(context),
                        sourceLanguage,
                        targetLanguage,
                        this);
            } else {
                sourceLanguage = AppPreferences.getSupportedLanguageCode(context, inputLangIndex);
                targetLanguage = "";

                azureRecognizer = new AzureSpeechRecognizer(
                        context,
                        AppPreferences.getAzureSpeechConfig(context),
                        sourceLanguage,
                        this);
            }
        } else {
            // This engine never translates. Its second language is the accent setting, passed as
            // targetLanguage to the recognizer and to the usage logs.
            translationMode = false;
            sourceLanguage = AppPreferences.getIflytekRecognitionLanguage(context);
            targetLanguage = AppPreferences.getIflytekAccentLanguage(context);

            iflytekRecognizer = new IflytekSpeechRecognizer(context, sourceLanguage, targetLanguage);
            iflytekRecognizer.setCallback(this);
        }

        showTranslation = translationMode ? AppPreferences.isDisplaysTranslation(context) : false;

        if (inputView != null) {
            inputView.clearText();
            inputView.setShowTranslation(showTranslation);
        }

        // Buffers are cleared before the recognizer starts, so text from an earlier session cannot
        // mix into this one.
        interimSourceText.setLength(0);
        finalSourceText.setLength(0);
        interimTranslatedText.setLength(0);
        finalTranslatedText.setLength(0);

        if (useMicrosoft) {
            azureRecognizer.start();
        } else {
            iflytekRecognizer.startRecognize();
        }

        startCapture();
    }

    /**
     * In translation mode, the source text is stored at once, but showing and logging wait for the
     * translation in TranslationObserver. Otherwise, the result is shown and logged here with its
     * audio offsets.
     */
    @Override
    public void onFinalResult(String resultText,
                              String sourceText,
                              long audioStartOffset,
                              long audioEndOffset) {
        interimSourceText.setLength(0);
        interimTranslatedText.setLength(0);

        if (translationMode) {
            finalSourceText.append(sourceText);
            translateText(sourceText, true, audioStartOffset, audioEndOffset);
        } else {
            finalSourceText.append(resultText);
            if (inputView != null) {
                inputView.appendText(resultText, false);
            }
            AudioLogger.getInstance(context).logMicrosoftStt(sourceLanguage,
                    targetLanguage,
                    resultText,
                    sourceText,
                    audioStartOffset,
                    audioEndOffset);
        }
    }

    /**
     * Every result from this callback is final. It is added to the final text and the view, then
     * logged as a text record with zero offsets.
     */
    @Override
    public void onRecognized(String text, boolean inKeyword) {
        interimSourceText.setLength(0);
        interimTranslatedText.setLength(0);

        finalSourceText.append(text);
        if (inputView != null) {
            inputView.appendText(text, false);
        }

        AudioLogger.getInstance(context).logIflytekStt(sourceLanguage,
                targetLanguage,
                text);
    }

    /**
     * Translates off the main thread on Schedulers.io() and delivers to TranslationObserver on the
     * main thread. Several translations are joined with "\n", and a null response yields "".
     * Nothing is emitted once emitter.isDisposed() returns true.
     */
    public void translateText(String text,
                              boolean isFinal,
                              long audioStartOffset,
                              long audioEndOffset) {
        Single.create((SingleOnSubscribe<String>) emitter -> {
                if (emitter.isDisposed()) {
                    return;
                }

                try {
                    // targetLanguage is read when the Single runs on the io thread, not when
                    // translateText was called.
                    String result = Translate.translate(text, targetLanguage);

                    StringBuilder builder = new StringBuilder();
                    if (result != null) {
                        List<TranslationResult> list = TranslationResult.parse(result);
                        if (list != null && list.size() > 0) {
                            for (TranslationResult r : list) {
                                if (r != null && r.translations != null && r.translations.size() > 0) {
                                    for (TranslationResult.Translation translation : r.translations) {
                                        String translatedText = translation.text;
                                        if (builder.length() > 0) {
                                            builder.append("\n");
                                        }
                                        builder.append(translatedText);
                                    }
                                }
                            }
                        }
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(builder.toString());
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TranslationObserver(this,
                        isFinal,
                        text,
                        audioStartOffset,
                        audioEndOffset));
    }

    /**
     * Final translation followed by the current partial translation.
     */
    public String getTranslatedText() {
        StringBuilder builder = new StringBuilder();
        builder.append(finalTranslatedText.toString());
        builder.append(interimTranslatedText.toString());
        return builder.toString();
    }

    public boolean isTranslationMode() {
        return translationMode;
    }

    /**
     * inputView is cleared first, so callbacks that arrive later skip view updates, since each one
     * checks for null.
     */
    public void release() {
        inputView = null;
        stopCapture();

        if (azureRecognizer != null) {
            azureRecognizer.stop();
            azureRecognizer.close();
            azureRecognizer = null;
        }
    }

    /**
     * Replaces the partial text instead of adding to it. In translation mode, a partial
     * translation with zero offsets is requested. Partial results are never logged.
     */
    @Override
    public void onIntermediateResult(String resultText, String sourceText) {
        interimSourceText.setLength(0);
        interimTranslatedText.setLength(0);

        if (translationMode) {
            interimSourceText.append(sourceText);
            translateText(sourceText, false, 0, 0);
        } else {
            interimSourceText.append(resultText);
            if (inputView != null) {
                inputView.appendText(resultText, true);
            }
        }
    }

    @Override
    public void run() {
        int n = 0;

        while (capturing.get()) {
            try {
                // A read error counts as zero bytes and leads to the sleep branch below.
                n = inputStream.read(audioBuffer, 0, audioBuffer.length);
            } catch (IOException e) {
                e.printStackTrace();
                n = 0;
            }

            if (n > 0) {
                ByteBuffer buffer = ByteBuffer.wrap(audioBuffer, 0, n);
                buffer.order(ByteOrder.nativeOrder());

                // Peak amplitude of the 16-bit samples for the level meter
                int maxSample = 0;
                // Reads n / 2 whole samples and ignores an odd trailing byte; for example, n =
                // 1281 reads 640 samples. Math.abs works on the int value, so -32768 gives 32768.
                int i = n / 2;
                while (i > 0) {
                    short s = buffer.getShort();
                    int a = Math.abs(s);
                    if (maxSample < a) {
                        maxSample = a;
                    }
                    i -= 1;
                }

                if (inputView != null) {
                    inputView.setVolumeLevel(maxSample);
                }

                // The whole chunk always reaches the recognizer. Its byte count is logged only
                // while MainActivity reports both connected and internetAvailable.
                if (azureRecognizer != null) {
                    azureRecognizer.writeAudio(audioBuffer, 0, n);
                    if (MainActivity.connected && MainActivity.internetAvailable) {
                        AudioLogger.getInstance(context).logMicrosoftRecognition(sourceLanguage, targetLanguage, n);
                    }
                } else {
                    if (iflytekRecognizer != null) {
                        iflytekRecognizer.writeAudio(audioBuffer, 0, n);
                        if (MainActivity.connected && MainActivity.internetAvailable) {
                            AudioLogger.getInstance(context).logIflytekRecognition(sourceLanguage, targetLanguage, n);
                        }
                    }
                }
            } else {
                // An empty read while capture is still on waits 200 ms before reading again, so
                // the loop does not spin.
                if (!capturing.get()) {
                    break;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
    }
}
