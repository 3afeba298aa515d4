/*
 * Base for recognizers that take pushed audio. It keeps the context, a main-looper handler for
 * delayed callbacks and one scheduled single-thread executor shared by all subclasses, and it
 * broadcasts changes in no-service status.
 */
package com.melsalio.cognitive.speech.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class SpeechRecognizerBase {
    /**
     * Static, so every recognizer's tasks run in one queue, one at a time.
     */
    protected static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    protected Context context;

    protected Handler handler;

    protected SpeechRecognizerBase(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    public abstract void close();

    public abstract void writeAudio(byte[] buffer, int offset, int length);

    public abstract void start();

    public abstract void stop();

    /**
     * The status extra is true to report no service and false to clear that report; nothing is
     * sent without a context.
     */
    protected void sendNoService(boolean noService) {
        if (context != null) {
            Intent intent = new Intent("com.melsalio.cognitive.speech.service.AzureSpeechRecognizer.ACTION_NO_SERVICE");
            intent.putExtra("status", noService);
            context.sendBroadcast(intent);
        }
    }
}
