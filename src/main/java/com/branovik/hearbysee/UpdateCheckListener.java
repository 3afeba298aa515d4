package com.branovik.hearbysee;

import android.app.AlertDialog;
import android.util.Log;

import com.pgyersdk.i.a.a_2;
import com.pgyersdk.i.c_2;
import com.pgyersdk.i.d_2;

class UpdateCheckListener implements d_2 {
    final MainActivity activity;

    UpdateCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        Log.d("pgyer", "there is no new version");
    }

    @Override
    public void a(a_2 updateInfo) {
        Log.d("pgyer", "there is new version can update" +
                "new versionCode is " + updateInfo.c());
        Log.d("pgyer", "versionName=" + updateInfo.d());

        final String[] arr = updateInfo.d().split("\\.");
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
                c_2.a(updateInfo.a()));

        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    @Override
    public void a(Exception e) {
        Log.e("pgyer", "check update failed ", e);
    }
}
