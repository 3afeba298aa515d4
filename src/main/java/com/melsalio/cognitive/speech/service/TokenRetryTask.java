/*
 * One-shot timer task that repeats a failed token fetch by calling refreshToken again.
 */
package com.melsalio.cognitive.speech.service;

import java.util.TimerTask;

class TokenRetryTask extends TimerTask {

    final AccessTokenManager manager;

    TokenRetryTask(AccessTokenManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.refreshToken();
    }
}
