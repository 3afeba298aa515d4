/*
 * Stand-in for the iFlytek speech SDK (a cloud service behind a native library that cannot be had
 * here): only the members the app calls. Recognition finds the utterances in the written 16 kHz
 * audio by their energy and reports each, at its end, with a text computed from that audio;
 * synthesis is handed on to espeak-ng and played, or written as raw 16 kHz PCM.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private SpeechUtility() {
    }

    /** params such as "appid=..." */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
