/*
 * Flushes DebugLog's writer under DebugLog.lock, then reposts DebugLog.flushTask after 5000 ms.
 * The cycle ends once the weakly held handler is gone, and handlerRef must be set before the first
 * run.
 */
package com.branovik.hearbysee;

import android.os.Handler;

final class LogFlushTask implements Runnable {

    LogFlushTask() {
    }

    @Override
    public void run() {
        synchronized (DebugLog.lock) {
            if (DebugLog.writer != null) {
                DebugLog.writer.flush();
            }
        }
        Handler handler = DebugLog.handlerRef.get();
        if (handler != null) {
            handler.postDelayed(DebugLog.flushTask, 5000);
        }
    }
}
