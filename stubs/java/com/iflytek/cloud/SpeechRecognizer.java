/*
 * Stand-in for the iFlytek speech SDK (a cloud service behind a native library that cannot be had
 * here): only the members the app calls. Recognition finds the utterances in the written 16 kHz
 * audio by their energy and reports each, at its end, with a text computed from that audio;
 * synthesis is handed on to espeak-ng and played, or written as raw 16 kHz PCM.
 */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.UtteranceDetector;

public class SpeechRecognizer extends SpeechSession implements UtteranceDetector.Listener {
    private RecognizerListener listener;
    private UtteranceDetector detector;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        return ready(new SpeechRecognizer(), initListener);
    }

    /** Opens a session; it ends with the first utterance. */
    public synchronized int startListening(RecognizerListener listener) {
        this.listener = listener;
        this.detector = new UtteranceDetector(this);
        return 0;
    }

    public synchronized int writeAudio(byte[] data, int offset, int length) {
        if (detector == null) {
            return 21004;
        }
        boolean before = detector.inUtterance();
        detector.write(data, offset, length);
        if (!before && detector != null && detector.inUtterance()) {
            RecognizerListener target = listener;
            handler.post(target::onBeginOfSpeech);
        }
        return 0;
    }

    public synchronized void stopListening() {
        if (detector != null) {
            detector.end();
        }
        detector = null;
    }

    public synchronized void destroy() {
        detector = null;
        listener = null;
    }

    @Override
    public void onPartial(String text, long offsetMs, long durationMs) {
    }

    @Override
    public void onFinal(String text, long offsetMs, long durationMs) {
        RecognizerListener target = listener;
        detector = null;
        if (target == null) {
            return;
        }
        RecognizerResult result = new RecognizerResult(toJson(text));
        handler.post(() -> {
            target.onResult(result, true);
            target.onEndOfSpeech();
        });
    }

    /** The service's result form: one session ("sn" 1), last ("ls"), a word per space. */
    static String toJson(String text) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : text.split("(?<= )")) {
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
            }
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
