/*
 * When run, shows the used-time hint string through the UIManager obtained for the logger's app
 * context.
 */
package com.branovik.hearbysee;

class UsedTimeHintAltRunnable implements Runnable {

    final AudioLogger logWriter;

    UsedTimeHintAltRunnable(AudioLogger logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void run() {
        UIManager.getInstance(logWriter.appContext).useTimeResult(logWriter.appContext.getResources().getString(R.string.hint_used_time));
    }
}
