package com.branovik.hearbysee.speech;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import com.branovik.hearbysee.AudioLogger;

/**
 * Delivers one asynchronous translation on the main thread. It takes the service lock and rechecks
 * the listener, so a result that arrives after stopRecognizer is dropped.
 */
class TranslationObserver implements SingleObserver<String> {
    final SpeechService service;
    final boolean isFinal;
    final String sourceText;
    final long startTime;
    final long endTime;

    TranslationObserver(SpeechService service, boolean isFinal, String source, long startTime, long endTime) {
        this.service = service;
        this.isFinal = isFinal;
        sourceText = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(String translation) {
        Log.i("DBug", "onTranslation: " + translation);

        synchronized (service.running) {
            if (service.listener != null) {
                if (isFinal) {
                    // The translated string becomes the text argument, and the string that was
                    // sent for translation becomes the second argument.
                    service.listener.onFinalResult(translation, sourceText);
                    AudioLogger.getInstance(service.context).logMicrosoftStt(
                            service.sourceLanguage, service.translationLanguage,
                            translation, sourceText, startTime, endTime);
                } else {
                    service.listener.onIntermediateResult(translation, sourceText);
                }
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.i("DBug", "onError: " + e.toString());
        // A final result still reaches the listener and the log, untranslated, as it does when no
        // translation is asked for.
        synchronized (service.running) {
            if (isFinal && service.listener != null) {
                service.listener.onFinalResult(sourceText, null);
                AudioLogger.getInstance(service.context).logMicrosoftStt(
                        service.sourceLanguage, service.translationLanguage,
                        sourceText, null, startTime, endTime);
            }
        }
    }
}
