/*
 * Receives broadcasts for MainActivity: for the low-rate action, a status extra of 1 sets lowRate
 * true and any other or missing value false, and every broadcast received, whatever its action,
 * then refreshes the network status.
 */
package com.branovik.hearbysee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LowRateReceiver extends BroadcastReceiver {
    final MainActivity activity;

    LowRateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RecognitionService.ACTION_LOW_RATE_NETWORK".equals(intent.getAction())) {
            activity.lowRate = intent.getIntExtra("status", 0) == 1;
            activity.logMessage("LowRateReceiver: network " + activity.lowRate);
        }
        activity.refreshNetworkStatus();
    }
}
