/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls. The update check finds no update;
 * crash reports and feedback stay on the device.
 */
package com.pgyersdk.crash;

import android.util.Log;

/** The crash manager: uncaught exceptions are logged, then handled as before. */
public class PgyCrashManager {
    public static void register() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashLogger) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(previous));
    }

    private static class CrashLogger implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashLogger(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("pgyer", "crash in " + t.getName(), e);
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        }
    }
}
