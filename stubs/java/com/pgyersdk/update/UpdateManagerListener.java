/*
 * Stand-in for the update, crash-report and feedback service SDK, which is a cloud service and not
 * served by any registry here. Only the members the app calls, under the (obfuscated) names it
 * calls them by. The update check finds no update; crash reports and feedback stay on the device.
 */
package com.pgyersdk.i;

import com.pgyersdk.i.a.a_2;

/** The update check's listener. */
public interface d_2 {
    /** no update available */
    void a();

    /** an update is available */
    void a(a_2 appBean);

    /** the check failed */
    void a(Exception e);
}
