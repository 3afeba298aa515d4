/*
 * Carries a parsed result with its command and tag so that ResponseCallback.postSuccess can
 * deliver onSuccess on the main looper through its handler.
 */
package com.branovik.hearbysee.http;

class SuccessRunnable implements Runnable {
    final ResponseCallback callback;
    final byte cmd;
    final String tag;
    final Object result;

    SuccessRunnable(ResponseCallback callback, byte cmd, String tag, Object result) {
        this.callback = callback;
        this.cmd = cmd;
        this.tag = tag;
        this.result = result;
    }

    public void run() {
        callback.onSuccess(cmd, tag, result);
    }
}
