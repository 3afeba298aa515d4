/*
 * Runnable that copies the nickname, email and phone from the activity's userInfo into its three
 * text fields, reading them at run time rather than at construction.
 */
package com.branovik.hearbysee.settings;

class MyInfoTextUpdater implements Runnable {

    final MyInfoActivity activity;
    MyInfoTextUpdater(MyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.etNickname.setText(activity.userInfo.userNickname);
        activity.etEmail.setText(activity.userInfo.userEmail);
        activity.etPhone.setText(activity.userInfo.userPhone);
    }
}
