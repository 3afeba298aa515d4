/*
 * Broadcast receiver tied to one MainActivity: every broadcast it gets is logged under a fixed
 * label and makes the activity refresh its network status.
 */
package com.branovik.hearbysee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceStateReceiver extends BroadcastReceiver {
    final MainActivity activity;

    DeviceStateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.logMessage("AccessoryStateChangeReceiver");

        activity.refreshNetworkStatus();
    }
}
