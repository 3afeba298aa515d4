/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls. The update check finds no update;
 * crash reports and feedback stay on the device.
 */
package com.pgyersdk.update;

import com.pgyersdk.update.javabean.AppBean;

/** The update check's listener. */
public interface UpdateManagerListener {
    void onNoUpdateAvailable();

    void onUpdateAvailable(AppBean appBean);

    void checkUpdateFailed(Exception e);
}
