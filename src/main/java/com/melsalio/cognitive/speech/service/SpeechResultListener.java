/*
 * Receives recognized text: partial results as they arrive, and final ones with their offset and
 * duration.
 */
package com.melsalio.cognitive.speech.service;

public interface SpeechResultListener {
    void onFinalResult(String text, String json, long offset, long duration);
    void onIntermediateResult(String text, String json);
}
