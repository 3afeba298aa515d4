/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls, under the (obfuscated) names it
 * calls them by. The update check finds no update; crash reports and feedback stay on the device.
 */
package com.pgyersdk.h;

import android.util.Log;

/** The feedback manager. */
public class c_2 {
    /** display types */
    public enum b_2 {
        DIALOG_TYPE
    }

    private final b_2 type;

    c_2(b_2 type) {
        this.type = type;
    }

    /** invoke: feedback goes to the service, which is not reachable from here */
    public void d() {
        Log.i("pgyer", "feedback (" + type + ") is not available");
    }

    /** The feedback builder. */
    public static class a_2 {
        private b_2 type = b_2.DIALOG_TYPE;

        /** shake to invoke */
        public a_2 a(boolean shake) {
            return this;
        }

        public a_2 a(b_2 type) {
            this.type = type;
            return this;
        }

        /** colour of the dialog */
        public a_2 a(String colour) {
            return this;
        }

        /** builder */
        public c_2 a() {
            return new c_2(type);
        }
    }
}
