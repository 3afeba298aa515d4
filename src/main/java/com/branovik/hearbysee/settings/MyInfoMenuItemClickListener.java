/*
 * Sends popup menu choices back to MyInfoActivity: the camera item calls checkPermissions and the
 * gallery item calls openGallery. Any other item is ignored.
 */
package com.branovik.hearbysee.settings;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.branovik.hearbysee.R;

class MyInfoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final MyInfoActivity activity;
    MyInfoMenuItemClickListener(MyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_camera:
                activity.checkPermissions();
                break;
            case R.id.menu_gallery:
                activity.openGallery();
                break;
        }
        // Returns false for every item, including the two it handles, so no click is reported as
        // consumed.
        return false;
    }
}
