package com.branovik.hearbysee.view;

/**
 * What the touch pad and the speech engine report to the screen.
 */
public interface GestureCallback {
    void onSpeechEngineStart();

    void onSpeechEngineStop();

    void onSpeechEngineError();

    void onSpeechEngineReady();

    void onSpeechEngineBusy();

    void onSpeechEngineIdle();

    void onSpeechEngineDone();

    void onSpeechEngineStarted();

    void onSpeechEngineStopping();

    void onSpeechEngineCancel();

    void onSpeechEngineFinish();

    void onTranslateDone();
}
