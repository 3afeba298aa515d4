/*
 * Stand-in for the iFlytek speech SDK (a cloud service behind a native library that cannot be had
 * here): only the members the app calls. Recognition finds the utterances in the written 16 kHz
 * audio by their energy and reports each, at its end, with a text computed from that audio;
 * synthesis is handed on to espeak-ng and played, or written as raw 16 kHz PCM.
 */
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** What the recognizer and the synthesizer share: their parameters and the main thread. */
abstract class SpeechSession {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Map<String, String> parameters = new HashMap<>();

    /** The listener hears onInit(0) on the main thread once the session is ready. */
    static <T extends SpeechSession> T ready(T session, InitListener initListener) {
        if (initListener != null) {
            session.handler.post(() -> initListener.onInit(0));
        }
        return session;
    }

    /** A null value clears the key; "params" = null clears them all. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }
}
