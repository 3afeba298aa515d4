/*
 * Periodic timer task that logs and calls refreshToken; the manager schedules it every nine
 * minutes.
 */
package com.melsalio.cognitive.speech.service;

import java.util.TimerTask;

class TokenRefreshTask extends TimerTask {

    final AccessTokenManager manager;

    TokenRefreshTask(AccessTokenManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        AccessTokenManager.log("Nine minutes fetch access token");
        manager.refreshToken();
    }
}
