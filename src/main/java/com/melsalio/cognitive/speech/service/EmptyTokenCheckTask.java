/*
 * Timer task that fetches a new token only if the manager holds none when it runs, so a check
 * queued before a success does nothing.
 */
package com.melsalio.cognitive.speech.service;

import android.text.TextUtils;

import java.util.TimerTask;

class EmptyTokenCheckTask extends TimerTask {

    final AccessTokenManager manager;

    EmptyTokenCheckTask(AccessTokenManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(manager.accessToken)) {
            manager.refreshToken();
        }
    }
}
