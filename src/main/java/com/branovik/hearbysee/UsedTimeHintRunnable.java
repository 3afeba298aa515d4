/*
 * When run, passes the used-time hint string to UIManager's useTimeResult, using the logger's app
 * context.
 */
package com.branovik.hearbysee;

class UsedTimeHintRunnable implements Runnable {

    final AudioLogger logWriter;

    UsedTimeHintRunnable(AudioLogger logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void run() {
        UIManager.getInstance(logWriter.appContext).useTimeResult(logWriter.appContext.getResources().getString(R.string.hint_used_time));
    }

}
