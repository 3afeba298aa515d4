/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls, under the (obfuscated) names it
 * calls them by. The update check finds no update; crash reports and feedback stay on the device.
 */
package com.pgyersdk.d;

import android.util.Log;

/** The crash manager: uncaught exceptions are logged, then handled as before. */
public class b_2 {
    /** register */
    public static void b() {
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
