package com.branovik.hearbysee.http;

import e.f_2;

class FailureRunnable implements Runnable {
    final ResponseCallback callback;
    final byte cmd;
    final f_2 call;
    final Exception error;

    FailureRunnable(ResponseCallback callback, byte cmd, f_2 call, Exception error) {
        this.callback = callback;
        this.cmd = cmd;
        this.call = call;
        this.error = error;
    }

    public void run() {
        callback.onFailure(cmd, call, error);
    }
}
