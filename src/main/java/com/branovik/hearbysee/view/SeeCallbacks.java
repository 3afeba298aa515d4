/*
 * Display operations implemented by FloatSeeView, which forwards them to its inner NormalSeeView,
 * and by NormalSeeView itself.
 */
package com.branovik.hearbysee.view;

public interface SeeCallbacks {
    void refresh();

    void setStatus(int resId, int level);

    void showText(String text);

    void showResult(String recognised, String translated, String language);

    void showRecognised(String text, boolean partial, boolean scroll);

    void setActive(boolean recording);

    void feedAudio(byte[] audio, int length, int format, int sampleRate);

    void clearScreen();

    boolean isShowing();

    void hideAll();
}
