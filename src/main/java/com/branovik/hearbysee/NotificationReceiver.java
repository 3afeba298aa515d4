/*
 * Turns notification broadcasts into text shown on screen and sent to the connected accessory.
 * onReceive checks the preference, then drops broadcasts that have no extras or package, come from
 * the system or one of the two messaging apps, come from this app itself, or are marked ongoing.
 * It resolves the posting app's label, reads the title and text, and stops if both are missing.
 * The result goes to the active callback under UIManager's shared lock, and to the SPP client when
 * one is set.
 */
package com.branovik.hearbysee;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

class NotificationReceiver extends BroadcastReceiver {

    final UIManager uiManager;

    NotificationReceiver(UIManager uiManager) {
        this.uiManager = uiManager;
    }

    /**
     * Builds a multi-line debug dump of the notification extras; the ticker line is always
     * written, even when its value is null, while each other field appears only if its key is
     * present.
     */
    private String describeExtras(Bundle extras) {
        StringBuilder sb = new StringBuilder();
        sb.append("    Ticker   : ").append(extras.getCharSequence("_ticker"));
        if (extras.containsKey(Notification.EXTRA_TITLE))
            sb.append("\n    Title    : ").append(extras.getCharSequence(Notification.EXTRA_TITLE));
        if (extras.containsKey(Notification.EXTRA_TEXT))
            sb.append("\n    Content  : ").append(extras.getCharSequence(Notification.EXTRA_TEXT));
        if (extras.containsKey(Notification.EXTRA_SUB_TEXT))
            sb.append("\n    Sub Text : ").append(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        if (extras.containsKey(Notification.EXTRA_INFO_TEXT))
            sb.append("\n    Info     : ").append(extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        if (extras.containsKey(Notification.EXTRA_SUMMARY_TEXT))
            sb.append("\n    Summary  : ").append(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        if (extras.containsKey(Notification.EXTRA_TITLE_BIG))
            sb.append("\n    Big Title: ").append(extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
        if (extras.containsKey(Notification.EXTRA_BIG_TEXT))
            sb.append("\n    Big Text : ").append(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first, so with the preference off nothing else runs and nothing is logged.
        if (!AppPreferences.isShowNotification(uiManager.mContext)) return;

        String packageName, who, title = null, content = null;
        JSONObject payload = new JSONObject();
        boolean ongoing;

        Bundle extras = intent.getExtras();
        if (null == extras) {
            uiManager.logInfo("No extras found");
            return;
        }

        // The package and ongoing flag come from extras keyed "_package" and "_ongoing"; a missing
        // ongoing key counts as false.
        packageName = extras.getString("_package");
        if (null == packageName || packageName.length() == 0) {
            uiManager.logInfo("Null package name");
            return;
        }

        ongoing = extras.getBoolean("_ongoing", false);

        if ("android".equals(packageName)) {
            uiManager.logInfo("Ignore system notification");
            return;
        }

        // Both messaging packages are skipped; incoming SMS is announced through SmsObserver
        // instead.
        if ("com.android.messaging".equals(packageName)
                || "com.google.android.apps.messaging".equals(packageName)) {// sms
            uiManager.logInfo("Ignore sms");
            return;
        }

        if (uiManager.mContext.getPackageName().equals(packageName)) {
            uiManager.logInfo("Ignore self notification");
            return;
        }

        if (ongoing) {
            uiManager.logInfo("Ignore ongoing notification");
            return;
        }

        // What notifications say stays out of the log unless DBug's debug level is switched on.
        if (Log.isLoggable("DBug", Log.DEBUG)) {
            uiManager.logInfo(describeExtras(extras));
        }

        PackageManager pm = uiManager.mContext.getPackageManager();
        try {
            // The sender shown to the user is the installed app's label; a package that is not
            // installed throws NameNotFoundException, which is logged, and processing ends at the
            // null check below.
            who = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            uiManager.logError(e);
            who = null;
        }

        if (null == who) {
            uiManager.logInfo("Can not get application label");
            return;
        }

        // Objects.toString with a null default keeps a present-but-null CharSequence as null
        // rather than turning it into the text "null".
        if (extras.containsKey(Notification.EXTRA_TITLE))
            title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);

        if (extras.containsKey(Notification.EXTRA_TEXT))
            content = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);

        // With neither title nor text there is nothing to display, so the notification is dropped.
        if (null == title && null == content) return;

        try {
            payload.put("package", packageName);
            payload.put("who", who);
            if (null != title) payload.put("title", title);
            if (null != content) payload.put("content", content);
            payload.put("reply", false);
        } catch (JSONException e) {
            uiManager.logError(e);
        }

        // Same lock SmsObserver takes around sActiveCallback. Keep every read of the callback
        // inside it.
        synchronized (UIManager.sCallbackLock) {
            if (UIManager.sActiveCallback != null) {
                UIManager.sActiveCallback.showResult(who, title, content);
            }
        }

        // The accessory gets the raw package name as well as the label, unlike the on-screen
        // callback.
        if (uiManager.mSppClient != null) {
            uiManager.mSppClient.onNotification(packageName, who, title, content);
        }
    }

}
