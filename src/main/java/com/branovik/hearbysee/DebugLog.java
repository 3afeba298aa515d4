/*
 * Holds the shared state for a debug log file in external storage: a writer guarded by lock, a
 * periodic flush task, and a weakly held Handler that schedules it.
 */
package com.branovik.hearbysee;

import android.os.Environment;
import android.os.Handler;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;

public class DebugLog {
    private static final String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DBug.log";
    static PrintWriter writer;
    static final Object lock = new Object();
    static Runnable flushTask = new LogFlushTask();
    static WeakReference<Handler> handlerRef;

    static void init() {

    }
}
