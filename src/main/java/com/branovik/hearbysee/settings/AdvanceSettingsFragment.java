/*
 * Builds the advanced settings screen from advance_settings, removes entries by feature flag, and
 * puts two message-related switches behind Android permission checks. When either switch is turned
 * on, its change listener checks the access it needs. If access is missing, it shows a dialog
 * whose OK button opens the system grant flow, stores false for the key and rejects the change. On
 * each resume the stored accessory type selects a list of keys, and each preference still on the
 * screen is disabled with a not-supported summary. The blank category and the debug group are
 * removed unconditionally at the end of onCreate.
 */
package com.branovik.hearbysee.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.FeatureFlags;
import com.branovik.hearbysee.R;

public class AdvanceSettingsFragment extends PreferenceFragment {
    /**
     * Tolerates null because getKeysToDisable can name a key that a feature flag already removed
     * in onCreate, and findPreference then returns null.
     */
    private void disablePreference(Preference pref) {
        if (pref != null) {
            pref.setDependency(null);
            pref.setEnabled(false);
            pref.setSummary(R.string.current_accessory_not_supported);
        }
    }
    /**
     * Maps the stored accessory type to the keys it does not support. Type 2 disables none, type 1
     * disables two, type 4 disables three, and any other value disables all four, including the
     * TTS output device.
     */
    private String[] getKeysToDisable() {
        int type = AppPreferences.getAccessoryType(getContext());
        switch (type) {
            case 4:
                return new String[] {
                        "key_show_notification",
                        "key_reply_message_from_glasses",
                        "key_touch_area"
                };
            case 1:
                return new String[] {
                        "key_reply_message_from_glasses",
                        "key_touch_area"
                };
            case 2:
                return new String[] {};
            default:
                return new String[] {
                        "key_tts_output_device",
                        "key_show_notification",
                        "key_reply_message_from_glasses",
                        "key_touch_area"
                };
        }

    }

    /**
     * The lint suppression covers the synchronous commit() calls below, which write false before
     * the listener returns.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advance_settings);

        // Preferences removed here are gone from the screen, so later lookups of these keys return
        // null.
        if (!FeatureFlags.TOUCH_AREA_ENABLED) {
            getPreferenceScreen().removePreference(findPreference("key_touch_area"));
        }

        if (!FeatureFlags.REPLY_MESSAGE_ENABLED) {
            getPreferenceScreen().removePreference(findPreference("key_show_notification"));
            getPreferenceScreen().removePreference(findPreference("key_reply_message_from_glasses"));
        }
        else {

            Preference pref = findPreference("key_show_notification");
            // Runs before the new value is saved, and returning false keeps the old stored value.
            // Only switching on (newValue true) triggers the checks; switching off is always
            // accepted.
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                //Tell if the notification listener permission has been enabled.
                //If not, show a dialog to make it as a remind and allow the user to navigate Settings->Notification to enable it.
                if ((Boolean)newValue) {
                    Context ctx = getContext();
                    NotificationManager notificationManager =
                            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // With no notification service, or below Marshmallow, both checks are skipped
                    // and the change is accepted.
                    if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //If SDK version is Marshmallow or above, we need to check the notification policy
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("");
                            builder.setMessage(R.string.enable_notification_policy);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> {
                                        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // Writes false explicitly as well as rejecting the change, so the
                            // switch stays off until access is granted and the user turns it on
                            // again.
                            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                    .putBoolean("key_show_notification", false).commit();
                            return false;
                        }

                        //Also check the SMS permission to read the content of SMS.
                        boolean hasReadSmsPermission = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) ==
                                PackageManager.PERMISSION_GRANTED && ctx.checkCallingOrSelfPermission(Manifest.permission.RECEIVE_SMS) ==
                                PackageManager.PERMISSION_GRANTED;
                        // READ_SMS and RECEIVE_SMS must both be granted. If either is missing, the
                        // dialog appears, and its OK button requests both at once with request
                        // code 1000.
                        if (!hasReadSmsPermission) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("");
                            builder.setMessage(R.string.enable_read_sms_permission);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    (dialog, which) ->
                                            requestPermissions(new String[] {
                                                    Manifest.permission.READ_SMS,
                                                    Manifest.permission.RECEIVE_SMS
                                            }, 1000));

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                    .putBoolean("key_show_notification", false).commit();
                            return false;
                        }
                    }
                }
                return true;
            });

            Preference replyMsg = findPreference("key_reply_message_from_glasses");
            replyMsg.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean)newValue) {
                    // Unlike the notification switch, this check depends only on the SDK level,
                    // not on a system service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Context ctx = getContext();
                        //If SDK version is Marshmallow or above, we need to check the important permissions and request them here.
                        boolean hasPermission = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) ==
                                PackageManager.PERMISSION_GRANTED && ctx.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) ==
                                PackageManager.PERMISSION_GRANTED;
                        // READ_CONTACTS and SEND_SMS must both be granted. Otherwise the same
                        // dialog, store-false and reject pattern as the notification switch
                        // applies.
                        if (!hasPermission) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("");
                            builder.setMessage(R.string.enable_send_sms_and_contacts_permission);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    (dialog, which) ->
                                            requestPermissions(new String[] {
                                                    Manifest.permission.READ_CONTACTS,
                                                    Manifest.permission.SEND_SMS
                                            }, 1000));

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                    .putBoolean("key_reply_message_from_glasses", false).commit();
                            return false;
                        }
                    }
                }
                return true;
            });
        }
        //Remove the blank category
        getPreferenceScreen().removePreference(findPreference("key_adv_settings_blank"));
        //Remove the debug group
        getPreferenceScreen().removePreference(findPreference("key_adv_settings_debug_group"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume, so the disabled set follows the accessory type stored at that
        // moment.
        String[] keys = getKeysToDisable();
        for (String key : keys) {
            disablePreference(findPreference(key));
        }
    }
}
