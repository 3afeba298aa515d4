/*
 * Runs once login has timed out: it hides the activity's progress indicator and shows a long toast
 * with the login-timeout hint.
 */
package com.branovik.hearbysee;

import android.widget.Toast;

class LoginTimeoutTask implements Runnable {
    final LoginActivity activity;

    LoginTimeoutTask(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public void run() {
        activity.dismissProgress();
        Toast.makeText(activity, activity.getResources().getString(R.string.hint_login_timeout), Toast.LENGTH_LONG).show();
    }
}
