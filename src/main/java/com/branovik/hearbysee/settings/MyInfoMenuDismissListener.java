/*
 * Dismiss listener for a MyInfoActivity popup menu; it keeps the activity reference but does
 * nothing when the menu closes.
 */
package com.branovik.hearbysee.settings;

import android.widget.PopupMenu;

class MyInfoMenuDismissListener implements PopupMenu.OnDismissListener {

    final MyInfoActivity activity;
    MyInfoMenuDismissListener(MyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
    }
}
