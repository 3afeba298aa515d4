/*
 * A TimerTask that counts login wait ticks. Each run increments elapsedSeconds; the run that takes
 * it from 60 to 61 posts the timeout runnable to the activity's handler and cancels the timer.
 */
package com.branovik.hearbysee;

import java.util.TimerTask;

class LoginTimerTask extends TimerTask {
    final LoginActivity activity;

    LoginTimerTask(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public void run() {
        activity.elapsedSeconds++;
        if (activity.elapsedSeconds > 60) {
            activity.handler.post(activity.timeoutRunnable);
            activity.cancelTimeout();
        }
        activity.logDebug("Timer timeoutTime = " + activity.elapsedSeconds);
    }
}
