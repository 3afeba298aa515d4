/*
 * When run, delivers one progress value, together with the task's total byte count, to the
 * listener on the task's request body.
 */
package com.branovik.hearbysee.http;

class ProgressRunnable implements Runnable {
    final ProgressSink task;
    final float progress;

    ProgressRunnable(ProgressSink task, float progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        task.requestBody.listener.onProgress(progress, task.totalBytes);
    }
}
