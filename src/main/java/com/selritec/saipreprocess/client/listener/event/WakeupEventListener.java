package com.selritec.saipreprocess.client.listener.event;

public interface WakeupEventListener {
    void onWakeup(String json, float angle, boolean guessVoiceSegmented);

    /**
     * Same as onWakeup but without an angle. The flag is SaiClient's accurate value.
     */
    void onWakeupUnableDetermineAngle(String json, boolean guessVoiceSegmented);
}
