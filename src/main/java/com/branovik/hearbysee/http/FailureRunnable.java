/*
 * Carries a failed request's command, call and error so that ResponseCallback.postFailure can
 * deliver onFailure on the main looper through its handler.
 */
package com.branovik.hearbysee.http;

import okhttp3.Call;

class FailureRunnable implements Runnable {
    final ResponseCallback callback;
    final byte cmd;
    final Call call;
    final Exception error;

    FailureRunnable(ResponseCallback callback, byte cmd, Call call, Exception error) {
        this.callback = callback;
        this.cmd = cmd;
        this.call = call;
        this.error = error;
    }

    public void run() {
        callback.onFailure(cmd, call, error);
    }
}
