/*
 * Callbacks through which the preprocessing layer reports errors, speech events tied to a dialog,
 * network changes and startup progress to its user.
 */
package com.selritec.saipreprocess.kernal.api;

import com.selritec.saipreprocess.error.ErrorMessage;

/**
 * 事件监听
 */
public interface SaiApiEventListener {

    void onError(ErrorMessage errorMessage);

    /**
     * Most speech callbacks carry a dialogId, so a listener can tie wakeup, VAD and ASR reports to
     * one dialog; onDetectVadEndTimeout carries none.
     */
    void onNoSpeechDetected(String dialogId);

    void onWakeup(String dialogId, float angle, boolean hasUserSetWakeUpAngle);

    void onWakeupUnableDetermineAngle(String dialogId, boolean hasUserSetWakeUpAngle);

    void onVadBegin(String dialogId);

    void onDetectVadEndTimeout();

    void onVadEnd(String dialogId);

    void onReceiveAsrResult(String dialogId, String text);

    void feedbackAsrDataInfo(String dialogId, long dataLen);

    void onNetStatusChanged(int netStatus, String errorMsg);

    void onSystemInitSuccess();

    void onServiceStartSuccess();

    void onOneshotStatus(int eventStatus);

    void onVoicePrintRegStatus(int eventStatus);
}
