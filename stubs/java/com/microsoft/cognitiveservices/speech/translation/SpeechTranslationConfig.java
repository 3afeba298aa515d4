/*
 * Stand-in for the cloud speech SDK, whose recognition runs in the cloud and cannot be reached
 * here: only the members the app calls. Recognition finds the utterances in the pushed 16 kHz
 * 16-bit mono audio by their energy and reports each one, first as it grows, then when a pause
 * ends it, with a text computed from that audio (its length and loudness). A recognizer whose key
 * is empty is refused, as the service refuses it.
 */
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.SpeechConfig;

public class SpeechTranslationConfig extends SpeechConfig {
    private SpeechTranslationConfig(String key, String region) {
        super(key, region);
    }

    public static SpeechTranslationConfig fromSubscription(String key, String region) {
        return new SpeechTranslationConfig(key, region);
    }

    public void addTargetLanguage(String language) {
    }
}
