package com.branovik.hearbysee.speech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import com.melsalio.azure.translationsdk.TranslationResult;
import com.melsalio.azure.translationsdk.Translate;
import com.melsalio.cognitive.speech.service.AzureSpeechRecognizer;
import com.melsalio.cognitive.speech.service.SpeechRecognizerBase;
import com.melsalio.cognitive.speech.service.SpeechResultListener;
import com.melsalio.cognitive.speech.service.AzureSpeechSynthesizer;
import com.melsalio.cognitive.speech.service.TranslationRecognizer;
import com.melsalio.host.iflytek.IflytekSpeechRecognizer;
import com.melsalio.host.iflytek.IflytekSpeechSynthesizer;
import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.AudioLogger;
import com.branovik.hearbysee.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton that drives both speech engines. The `running` object is also the lock
 * that guards `listener` and the recognizer fields, for both engines' callbacks and for
 * TranslationObserver.
 */
public class SpeechService implements SpeechResultListener, IflytekSpeechRecognizer.RecognizeCallback {
    @SuppressLint("StaticFieldLeak")
    private static SpeechService sInstance;
    // iFlytek speech service
    @SuppressLint("StaticFieldLeak")
    private static IflytekSpeechSynthesizer sIflytekService;
    // Cognitive speech service
    private static AzureSpeechSynthesizer sCloudService;

    Context context;
    private SpeechRecognizerBase cloudRecognizer;
    private IflytekSpeechRecognizer iflytekRecognizer;
    RecognizerListener listener;
    final AtomicBoolean running = new AtomicBoolean(false);
    String sourceLanguage;
    String translationLanguage;

    private SpeechService(Context context) {
        // Only the application context is kept, so the static instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();

        if (sIflytekService == null)
            sIflytekService = new IflytekSpeechSynthesizer(this.context);

        // The cloud synthesizer is created only when the stored config is non-empty and contains "
        // = ". Otherwise it stays null and every cloud speak or synthesize call is skipped without
        // notice.
        if (sCloudService == null) {
            String key = AppPreferences.getAzureSpeechConfig(this.context);
            if (!TextUtils.isEmpty(key) && key.contains(" = ")) {
                sCloudService = new AzureSpeechSynthesizer(key);
            } else {
                Log.i("DBug", "[SpeechService] invalid key");
            }
        }
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static SpeechService peekInstance() {
        return sInstance;
    }

    public interface AudioDataListener {
        void onAudio(byte[] buffer);
    }

    @Keep
    public static SpeechService getInstance(Context context) {
        // Created on the first call. Later calls ignore the context argument.
        if (sInstance == null)
            sInstance = new SpeechService(context);
        return sInstance;
    }

    public void applyVoiceParams(int rate, int pitch, int volume) {
        if (sIflytekService != null) {
            String speaker = AppPreferences.getIflytekTtsSpeaker(context);
            sIflytekService.setVoiceParams(speaker, rate, pitch, volume);
        }

        if (sCloudService != null) {
            String speaker = AppPreferences.getAzureTtsSpeaker(context);
            // 50 is neutral for rate and pitch. For example, rate 50 gives 0, rate 100 gives 30
            // and rate 0 gives -30; pitch 100 gives 250; volume 80 gives 0.8.
            float rateOffset = (rate - 50) * 0.6f;
            float pitchOffset = (pitch - 50) * 5.0f;
            float volumeScale = volume / 100.0f;
            sCloudService.setVoice(speaker, rateOffset, pitchOffset, volumeScale);
        }
    }

    public void speakText(String text) {
        // The cloud engine is used when the default engine is selected, otherwise iFlytek. If the
        // chosen engine was never created, nothing is spoken or logged.
        if (AppPreferences.isDefaultSpeechEngine(context)) {
            if (sCloudService != null) {
                sCloudService.speak(text);

                AudioLogger.getInstance(context).logMicrosoftText(
                        AppPreferences.getSupportedLanguageCode(context,
                                AppPreferences.getTextTranslationLanguage(context)),
                        text,
                        AppPreferences.getAzureTtsSpeaker(context));
            }
        } else {
            if (sIflytekService != null) {
                sIflytekService.speak(text);

                AudioLogger.getInstance(context).logIflytekText(
                        AppPreferences.getIflytekRecognitionLanguage(context),
                        text,
                        AppPreferences.getIflytekTtsSpeaker(context));
            }
        }
    }

    public void synthesizeSpeech(String text, AudioDataListener listener) {
        // With no listener there is nowhere to deliver audio, so synthesis is not started.
        if (listener == null)
            return;

        if (AppPreferences.isDefaultSpeechEngine(context)) {
            if (sCloudService != null)
                sCloudService.synthesize(text, listener::onAudio);
        } else {
            if (sIflytekService != null)
                sIflytekService.synthesizeToFile(text, listener::onAudio);
        }
    }

    @Override
    public void onFinalResult(String text, String translatedText, long startTime, long endTime) {
        synchronized (running) {
            if (listener != null) {
                // Results pass straight through unless the cloud engine is active, text is
                // non-null and the speech languages differ. In that case the recognizer's
                // translatedText is translated again as text, asynchronously.
                if (!AppPreferences.isDefaultSpeechEngine(context) ||
                        text == null || !AppPreferences.isSpeechLanguageDifferent(context)) {
                    listener.onFinalResult(text, translatedText);
                    AudioLogger.getInstance(context).logMicrosoftStt(sourceLanguage, translationLanguage, text, translatedText, startTime, endTime);
                } else {
                    // The listener hears about this result later, on the main thread, and only if
                    // a listener is still set then.
                    translateAndNotify(translatedText, true, startTime, endTime);
                }
            }
        }
    }

    @Override
    public void onIntermediateResult(String text, String translatedText) {
        synchronized (running) {
            if (listener != null) {
                if (!AppPreferences.isDefaultSpeechEngine(context) ||
                        text == null || !AppPreferences.isSpeechLanguageDifferent(context)) {
                    listener.onIntermediateResult(text, translatedText);
                } else {
                    translateAndNotify(translatedText, false, 0, 0);
                }
            }
        }
    }

    public void translateAndNotify(String source, boolean isFinal, long startTime, long endTime) {
        // Runs on the io scheduler and delivers on the main thread. Several translations are
        // joined with "\n". A null or unparseable-to-empty response yields "", which is still
        // delivered.
        Single.create((SingleOnSubscribe<String>) emitter -> {
            if (emitter.isDisposed())
                return;

            try {
                String result = Translate.translate(source, translationLanguage);
                StringBuilder str = new StringBuilder();
                if (result != null) {
                    List<TranslationResult> results = TranslationResult.parse(result);
                    if (results != null && results.size() > 0) {
                        for (TranslationResult tr : results) {
                            if (tr != null && tr.translations != null && tr.translations.size() > 0) {
                                for (TranslationResult.Translation translation : tr.translations) {
                                    String text = translation.text;
                                    if (str.length() > 0)
                                        str.append("\n");
                                    str.append(text);
                                }
                            }
                        }
                    }
                }
                // A disposed emitter must not be signalled, so each exit path checks first.
                if (!emitter.isDisposed())
                    emitter.onSuccess(str.toString());
            } catch (Exception e) {
                if (!emitter.isDisposed())
                    emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TranslationObserver(this, isFinal, source, startTime, endTime));
    }

    @Keep
    public void onAudioData(byte[] audio_data, int offset, int count) {
        // Audio goes to whichever recognizer is active. With neither, it is dropped.
        synchronized (running) {
            if (cloudRecognizer != null) {
                cloudRecognizer.writeAudio(audio_data, offset, count);

                // Usage is logged only while MainActivity reports both a connection and internet
                // access.
                if (MainActivity.connected && MainActivity.internetAvailable) {
                    AudioLogger.getInstance(context).logMicrosoftRecognition(
                            sourceLanguage, translationLanguage, count);
                }
            }
            if (iflytekRecognizer != null) {
                iflytekRecognizer.writeAudio(audio_data, offset, count);

                if (MainActivity.connected && MainActivity.internetAvailable) {
                    AudioLogger.getInstance(context).logIflytekRecognition(
                            sourceLanguage, translationLanguage, count);
                }
            }
        }
    }

    @Override
    public void onRecognized(String text, boolean isFinal) {
        synchronized (running) {
            if (listener != null) {
                if (isFinal) {
                    // iFlytek gives no translation, so the second argument is always null here.
                    listener.onFinalResult(text, null);
                    AudioLogger.getInstance(context).logIflytekStt(sourceLanguage, translationLanguage, text);
                } else {
                    listener.onIntermediateResult(text, null);
                }
            }
        }
    }

    @Keep
    public void startRecognizer(ServiceConfig config, RecognizerListener listener) {
        synchronized (running) {
            // Tearing down first means at most one recognizer is ever active. Calling it while
            // holding the lock is fine because Java monitors are reentrant.
            stopRecognizer();

            this.listener = listener;

            if (AppPreferences.isDefaultSpeechEngine(context)) {
                String key = AppPreferences.getAzureSpeechConfig(context);
                // On an unusable config this returns with the listener set, no recognizer and
                // `running` still false.
                if (TextUtils.isEmpty(key) || !key.contains(" = ")) {
                    return;
                }

                if (config.isSTTNeedTranslate()) {
                    sourceLanguage = AppPreferences.getSupportedLanguageCode(context,
                            config.getSTTLanguage());

                    translationLanguage = AppPreferences.getSupportedLanguageCode(context,
                            config.getSTTTranslationLanguage());

                    cloudRecognizer = new TranslationRecognizer(context,
                            AppPreferences.getAzureSpeechConfig(context),
                            AppPreferences.getSupportedLanguageCode(context,
                                    config.getSTTLanguage()),
                            AppPreferences.getSupportedLanguageCode(context,
                                    config.getSTTTranslationLanguage()),
                            this);
                } else {
                    sourceLanguage = AppPreferences.getSupportedLanguageCode(context,
                            config.getSTTLanguage());

                    // Cleared so that logging does not carry over a translation language from an
                    // earlier session.
                    translationLanguage = "";

                    cloudRecognizer = new AzureSpeechRecognizer(context,
                            AppPreferences.getAzureSpeechConfig(context),
                            AppPreferences.getSupportedLanguageCode(context,
                                    config.getSTTLanguage()), this);
                }
                cloudRecognizer.start();
            } else {
                // In iFlytek mode these two fields hold the recognition language and the accent,
                // which are also what gets logged.
                sourceLanguage = AppPreferences.getIflytekRecognitionLanguage(context);
                translationLanguage = AppPreferences.getIflytekAccentLanguage(context);
                iflytekRecognizer = new IflytekSpeechRecognizer(context, sourceLanguage, translationLanguage);
                iflytekRecognizer.setCallback(this);
                iflytekRecognizer.startRecognize();
            }

            // Set only after a recognizer has started. The early return above leaves it false.
            running.set(true);
        }
    }

    @Keep
    public void stopRecognizer() {
        synchronized (running) {
            if (cloudRecognizer != null) {
                // Stop is called before close. The fields are nulled so later onAudioData calls
                // drop their data.
                cloudRecognizer.stop();
                cloudRecognizer.close();
                cloudRecognizer = null;
            }

            if (iflytekRecognizer != null) {
                iflytekRecognizer.stopRecognize();
                iflytekRecognizer.release();
                iflytekRecognizer = null;
            }

            // Clearing the listener makes translations still in flight drop their result on
            // arrival.
            listener = null;
            running.set(false);
        }
    }
}
