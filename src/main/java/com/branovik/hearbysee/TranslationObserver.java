/*
 * Applies the result of one translation request to the SpeechRecognitionController that made it,
 * writing straight into the controller's package-visible buffers, view and settings. translateText
 * delivers it on the main thread, where the controller's callbacks also touch the view.
 */
package com.branovik.hearbysee;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

class TranslationObserver implements SingleObserver<String> {
    final SpeechRecognitionController controller;
    /**
     * Chooses in onSuccess between adding to the final translation and replacing the interim one.
     */
    final boolean isFinalText;
    final String recognizedText;
    final long audioStartOffset;
    final long audioEndOffset;

    TranslationObserver(SpeechRecognitionController controller,
                        boolean finalText,
                        String recognizedText,
                        long audioStartOffset,
                        long audioEndOffset) {
        this.controller = controller;
        this.isFinalText = finalText;
        this.recognizedText = recognizedText;
        this.audioStartOffset = audioStartOffset;
        this.audioEndOffset = audioEndOffset;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    /**
     * A final result adds its translation to the final buffer, shows the recognized text with or
     * without the translation, and logs both with the audio offsets. A partial result replaces the
     * interim translation and is shown as interim, but is not logged.
     */
    @Override
    public void onSuccess(String translatedText) {
        Log.i("DBug", "onTranslation: " + translatedText);
        if (isFinalText) {
            controller.interimTranslatedText.setLength(0);
            controller.finalTranslatedText.append(translatedText);
            if (controller.inputView != null) {
                if (controller.showTranslation) {
                    controller.inputView.appendTexts(recognizedText, translatedText, false);
                } else {
                    controller.inputView.appendText(recognizedText, false);
                }
            }
            AudioLogger.getInstance(controller.context)
                    .logMicrosoftStt(controller.sourceLanguage,
                            controller.targetLanguage,
                            translatedText,
                            recognizedText,
                            audioStartOffset,
                            audioEndOffset);
        } else {
            controller.interimTranslatedText.setLength(0);
            controller.interimTranslatedText.append(translatedText);
            if (controller.inputView != null) {
                if (controller.showTranslation) {
                    controller.inputView.appendTexts(recognizedText, translatedText, true);
                } else {
                    controller.inputView.appendText(recognizedText, true);
                }
            }
        }
    }

    /**
     * For a partial result, the error is only written to logcat. The interim translation stays as
     * the last recognizer callback left it.
     */
    @Override
    public void onError(Throwable throwable) {
        Log.i("DBug", "onError: " + throwable.toString());
        // A final result still shows and is logged, with no translation.
        if (isFinalText) {
            onSuccess("");
        }
    }
}
