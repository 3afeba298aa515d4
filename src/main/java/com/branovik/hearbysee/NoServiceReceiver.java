/*
 * Copies the broadcast's boolean "status" extra into MainActivity.noService, using false when the
 * extra is absent. It then logs the value and has the activity refresh its network status.
 */
package com.branovik.hearbysee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NoServiceReceiver extends BroadcastReceiver {
    final MainActivity activity;

    NoServiceReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.noService = intent.getBooleanExtra("status", false);
        activity.logMessage("NoServiceReceiver: " + activity.noService);
        activity.refreshNetworkStatus();
    }
}
