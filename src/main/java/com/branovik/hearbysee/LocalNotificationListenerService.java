/*
 * Notification listener that forwards each posted notification to this app as a broadcast
 * restricted to its own package, carrying the source package, the ongoing and clearable flags, the
 * ticker and whichever standard text extras the notification has. Lifecycle events and postings
 * are logged under the DBug tag, with full notification text only when that tag's debug level is
 * loggable. The connected flag follows the system's connect and disconnect callbacks, and removals
 * are only logged, never forwarded.
 */
package com.branovik.hearbysee;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocalNotificationListenerService extends NotificationListenerService {
    /**
     * True between onListenerConnected and onListenerDisconnected, false before the first connect.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Builds the forwarded intent. setPackage limits delivery to receivers inside this app. The
     * private fields use underscore-prefixed keys, while the text extras keep their
     * Notification.EXTRA_* names so receivers can read them with the same constants.
     */
    private void broadcastNotification(StatusBarNotification sbn) {
        Intent intent = new Intent("com.branovik.hearbysee.LocalNotificationListenerService.ACTION_NEW_NOTIFICATION");
        intent.setPackage(getPackageName());

        intent.putExtra("_package", sbn.getPackageName());
        intent.putExtra("_ongoing", sbn.isOngoing());
        intent.putExtra("_clearable", sbn.isClearable());

        Notification notification = sbn.getNotification();

        CharSequence ticker = notification.tickerText;
        // A missing ticker is sent as an empty string, so receivers always find the _ticker key.
        intent.putExtra("_ticker", ticker == null ? "" : ticker);

        // Each text extra is copied only when the notification has it, so absent extras stay
        // absent in the intent rather than being sent as null.
        if (notification.extras.containsKey(Notification.EXTRA_TITLE)) {
            intent.putExtra(Notification.EXTRA_TITLE, notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        if (notification.extras.containsKey(Notification.EXTRA_TEXT)) {
            intent.putExtra(Notification.EXTRA_TEXT, notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_SUB_TEXT)) {
            intent.putExtra(Notification.EXTRA_SUB_TEXT, notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_INFO_TEXT)) {
            intent.putExtra(Notification.EXTRA_INFO_TEXT, notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_SUMMARY_TEXT)) {
            intent.putExtra(Notification.EXTRA_SUMMARY_TEXT, notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_TITLE_BIG)) {
            intent.putExtra(Notification.EXTRA_TITLE_BIG, notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
        }
        if (notification.extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
            intent.putExtra(Notification.EXTRA_BIG_TEXT, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }

        sendBroadcast(intent);
    }

    /**
     * All messages share the DBug tag and a prefix, so this service's lines can be filtered from
     * the rest of the log.
     */
    private void log(String text) {
        Log.i("DBug", "[NotificationListener] " + text);
    }

    /**
     * Builds a multi-line description with aligned labels: a header with package, id and any
     * ongoing or non-clearable marks, then one line per present text extra.
     */
    private String describeNotification(StatusBarNotification sbn) {
        StringBuilder builder = new StringBuilder();

        builder.append("Notification: ");
        builder.append(sbn.getPackageName());
        builder.append(" : ");
        builder.append(sbn.getId());
        if (sbn.isOngoing()) {
            builder.append(" | Ongoing");
        }
        if (!sbn.isClearable()) {
            builder.append(" | No Clearable");
        }


        Notification notification = sbn.getNotification();
        builder.append("\n    Ticker   : ");
        // The ticker line is always written; a null ticker appends the text "null".
        builder.append(notification.tickerText);

        if (notification.extras.containsKey(Notification.EXTRA_TITLE)) {
            builder.append("\n    Title    : ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        if (notification.extras.containsKey(Notification.EXTRA_TEXT)) {
            builder.append("\n    Content  : ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_SUB_TEXT)) {
            builder.append("\n    Sub Text : ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_INFO_TEXT)) {
            builder.append("\n    Info     : ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_SUMMARY_TEXT)) {
            builder.append("\n    Summary  : ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        }
        if (notification.extras.containsKey(Notification.EXTRA_TITLE_BIG)) {
            builder.append("\n    Big Title: ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
        }
        if (notification.extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
            builder.append("\n    Big Text : ");
            builder.append(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }

        return builder.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        log("onListenerConnected");
        connected.set(true);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        log("onListenerDisconnected");
        connected.set(false);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // What notifications say stays out of the log unless DBug's debug level is switched on.
        String text = Log.isLoggable("DBug", Log.DEBUG) ? describeNotification(sbn)
                : sbn.getPackageName() + " : " + sbn.getId();
        log("onNotificationPosted: " + text);
        // Forwarding happens whatever the log level, so receivers get full details even when the
        // log holds only package and id.
        broadcastNotification(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        // Only package and id are logged on removal.
        log("onNotificationRemoved: " + sbn.getPackageName() + " : " + sbn.getId());
    }
}
