/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls, under the (obfuscated) names it
 * calls them by. The update check finds no update; crash reports and feedback stay on the device.
 */
package com.pgyersdk.i;

import android.util.Log;

/** The update manager. */
public class c_2 {
    /** downloads and installs the package at url: there is never one to fetch here */
    public static void a(String url) {
        Log.i("pgyer", "no download from " + url);
    }

    /** The update check's builder; register() runs the check. */
    public static class a_2 {
        private d_2 listener;

        /** forced update */
        public a_2 b(boolean forced) {
            return this;
        }

        /** user can retry */
        public a_2 c(boolean retry) {
            return this;
        }

        /** delete the old package */
        public a_2 a(boolean delete) {
            return this;
        }

        public a_2 a(d_2 listener) {
            this.listener = listener;
            return this;
        }

        /** register: the check finds no newer version */
        public void a() {
            if (listener != null) {
                listener.a();
            }
        }
    }
}
