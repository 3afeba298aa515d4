/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls. The update check finds no update;
 * crash reports and feedback stay on the device.
 */
package com.pgyersdk.update;

import android.util.Log;

/** The update manager. */
public class PgyUpdateManager {
    /** Downloads and installs the package at url: there is never one to fetch here. */
    public static void downLoadApk(String url) {
        Log.i("pgyer", "no download from " + url);
    }

    /** The update check's builder; register() runs the check. */
    public static class Builder {
        private UpdateManagerListener listener;

        public Builder setForced(boolean forced) {
            return this;
        }

        public Builder setUserCanRetry(boolean retry) {
            return this;
        }

        public Builder setDeleteHistroyApk(boolean delete) {
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.listener = listener;
            return this;
        }

        /** The check finds no newer version. */
        public void register() {
            if (listener != null) {
                listener.onNoUpdateAvailable();
            }
        }
    }
}
