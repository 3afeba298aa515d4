package com.selritec.saipreprocess.client.listener.event;

public interface WakeupEventListener {
    void onWakeup(String sessionId, float angle, boolean hasUserSetWakeUpAngle);

    /**
     * Same as onWakeup but without an angle.
     */
    void onWakeupUnableDetermineAngle(String sessionId, boolean hasUserSetWakeUpAngle);
}
