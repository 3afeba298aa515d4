package com.branovik.hearbysee.speech;

import android.support.annotation.Keep;

@Keep
public class ServiceConfig {
    private int mSTTLanguage;
    private int mSTTTranslationLanguage;

    public ServiceConfig(int language, int translationLanguage) {
        mSTTLanguage = language;
        mSTTTranslationLanguage = translationLanguage;
    }

    public int getSTTLanguage() {
        return mSTTLanguage;
    }

    public int getSTTTranslationLanguage() {
        return mSTTTranslationLanguage;
    }

    /**
     * Translation is requested whenever the two language indices differ. Equal indices make
     * SpeechService start plain recognition with an empty translation language.
     */
    public boolean isSTTNeedTranslate() {
        return getSTTLanguage() != getSTTTranslationLanguage();
    }
}
