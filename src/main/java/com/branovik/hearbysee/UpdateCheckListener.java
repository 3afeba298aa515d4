/*
 * Handles the Pgyer update check for MainActivity. It logs when there is no update or the check
 * fails. When a new version exists, it shows a dialog that only its buttons can close: OK
 * downloads the APK, and Cancel either just closes the dialog or, for a required update, shuts the
 * app down.
 */
package com.branovik.hearbysee;

import android.app.AlertDialog;
import android.util.Log;

import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;

class UpdateCheckListener implements UpdateManagerListener {
    final MainActivity activity;

    UpdateCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNoUpdateAvailable() {
        Log.d("pgyer", "there is no new version");
    }

    @Override
    public void onUpdateAvailable(AppBean updateInfo) {
        Log.d("pgyer", "there is new version can update" +
                "new versionCode is " + updateInfo.getVersionCode());
        Log.d("pgyer", "versionName=" + updateInfo.getVersionName());

        // The third dot-separated part of the version name marks a required update. For 2.3.1,
        // arr[2] is "1", so Cancel starts CleanupThread, stops the recognition service and
        // finishes MainActivity along with the activities below it that share its affinity. For
        // 2.3.0, Cancel only closes the dialog.
        final String[] arr = updateInfo.getVersionName().split("\\.");
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity.context);
        alertDialog.setTitle(this.activity.getString(R.string.pref_update_tips));
        alertDialog.setMessage(this.activity.getString(R.string.pref_update_or_not));

        alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            Log.d("pgyer", "arr[2]=" + arr[2]);

            if ("1".equals(arr[2])) {
                new CleanupThread(this).start();
                this.activity.stopRecognitionService();
                this.activity.finishAffinity();
            }
        });

        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) ->
                PgyUpdateManager.downLoadApk(updateInfo.getDownloadURL()));

        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    @Override
    public void checkUpdateFailed(Exception e) {
        Log.e("pgyer", "check update failed ", e);
    }
}
