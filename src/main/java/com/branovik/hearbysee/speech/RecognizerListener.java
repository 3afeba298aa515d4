package com.branovik.hearbysee.speech;

import android.support.annotation.Keep;

/**
 * Receives recognized text; translatedText is null for results coming from the iFlytek engine.
 */
@Keep
public interface RecognizerListener {
    void onIntermediateResult(String text, String translatedText);

    void onFinalResult(String text, String translatedText);
}
