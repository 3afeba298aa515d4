/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls. The update check finds no update;
 * crash reports and feedback stay on the device.
 */
package com.pgyersdk.feedback;

import android.util.Log;

/** The feedback manager. */
public class PgyerFeedbackManager {
    public enum TYPE {
        DIALOG_TYPE
    }

    private final TYPE type;

    PgyerFeedbackManager(TYPE type) {
        this.type = type;
    }

    /** Feedback goes to the service, which is not reachable from here. */
    public void invoke() {
        Log.i("pgyer", "feedback (" + type + ") is not available");
    }

    /** The feedback builder. */
    public static class PgyerFeedbackBuilder {
        private TYPE type = TYPE.DIALOG_TYPE;

        public PgyerFeedbackBuilder setShakeInvoke(boolean shake) {
            return this;
        }

        public PgyerFeedbackBuilder setDisplayType(TYPE type) {
            this.type = type;
            return this;
        }

        public PgyerFeedbackBuilder setColorDialogTitle(String colour) {
            return this;
        }

        public PgyerFeedbackManager builder() {
            return new PgyerFeedbackManager(type);
        }
    }
}
