/*
 * Timer task that clears the logger's pending record, first reporting usage when that record has a
 * positive duration, all while holding the lock on pendingFile so other code locking that object
 * cannot interleave.
 */
package com.branovik.hearbysee;

import java.util.TimerTask;

class LogRefreshTask extends TimerTask {

    final AudioLogger logWriter;

    LogRefreshTask(AudioLogger logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void run() {
        AudioLogger.logMessage("Refresh log");
        synchronized (logWriter.pendingFile) {
            if (logWriter.pendingRecord != null) {
                //report usage
                if (logWriter.pendingRecord.getDuration() > 0) {
                    logWriter.reportUsage();
                }
                logWriter.pendingRecord = null;
            }
        }
    }

}
