/*
 * Once UIManager has an instance, hands it the activity's arrow view or null according to the
 * debug preference, shows or hides that view to match, and refreshes the network status.
 */
package com.branovik.hearbysee;

import android.view.View;

import com.branovik.hearbysee.view.ArrowView;

class PendingTaskRunnable implements Runnable {
    final MainActivity activity;

    PendingTaskRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UIManager manager = UIManager.peekInstance();
        if (manager != null) {
            if (AppPreferences.isDebugShowDoaArrow(activity)) {
                manager.setArrowView(activity.arrowView);
                activity.arrowView.setVisibility(View.VISIBLE);
            } else {
                manager.setArrowView(null);
                activity.arrowView.setVisibility(View.GONE);
            }
            activity.refreshNetworkStatus();
        } else {
            // No instance yet: the activity's handler posts pendingTask again after 500 ms,
            // repeating until one exists.
            activity.handler.postDelayed(activity.pendingTask, 500);
        }
    }
}
