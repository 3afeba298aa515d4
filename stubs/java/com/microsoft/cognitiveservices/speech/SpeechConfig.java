/*
 * Stand-in for the cloud speech SDK, whose recognition runs in the cloud and cannot be reached
 * here: only the members the app calls. Recognition finds the utterances in the pushed 16 kHz
 * 16-bit mono audio by their energy and reports each one, first as it grows, then when a pause
 * ends it, with a text computed from that audio (its length and loudness). A recognizer whose key
 * is empty is refused, as the service refuses it.
 */
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    final PropertyCollection properties = new PropertyCollection();

    protected SpeechConfig(String key, String region) {
        properties.setProperty(PropertyId.SpeechServiceConnection_Key, key);
    }

    public static SpeechConfig fromSubscription(String key, String region) {
        return new SpeechConfig(key, region);
    }

    public void setSpeechRecognitionLanguage(String language) {
    }
}
