/*
 * Watches the SMS provider and announces each new unread incoming message once. On a change not
 * caused by this observer it reads the message at the changed URI, skips a repeat of the last URI,
 * looks up a contact name when READ_CONTACTS is granted, and logs the message. It then sends it to
 * the active callback under UIManager's lock and to the SPP client.
 */
package com.branovik.hearbysee;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.branovik.hearbysee.util.ContactsUtils;
import com.branovik.hearbysee.util.SmsUtils;

class SmsObserver extends ContentObserver {

    /**
     * URI of the last message announced; a second change for the same URI is ignored, though only
     * the most recent URI is remembered.
     */
    private String lastUri;
    final UIManager uiManager;

    SmsObserver(UIManager uiManager, Handler handler) {
        super(handler);
        this.uiManager = uiManager;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        uiManager.logInfo("SMS Provider changed: " + uri.toString());

        super.onChange(selfChange, uri);

        if (!selfChange) {
            SmsUtils.SmsMessage smsMessage = SmsUtils.readSms(uiManager.mContext, uri);
            if (smsMessage != null
                    && smsMessage.type == 1
                    && !smsMessage.read) {
                if (uri.toString().equals(lastUri)) return;
                lastUri = uri.toString();//ensure give only once

                String name = smsMessage.address;
                // Without the permission, the sender's address itself is shown as the name.
                if (uiManager.mContext.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    name = ContactsUtils.lookupDisplayName(uiManager.mContext, name);
                }

                uiManager.logInfo("New Sms Arrived");
                uiManager.logInfo("Address : " + smsMessage.address);
                uiManager.logInfo("Name    : " + name);
                uiManager.logInfo("Content : " + smsMessage.body);

                synchronized (UIManager.sCallbackLock) {
                    if (UIManager.sActiveCallback != null)
                        UIManager.sActiveCallback.showResult("", uiManager.mContext.getString(R.string.from) + name, smsMessage.body);
                }

                if (uiManager.mSppClient != null) {
                    // The accessory gets both the raw address and the display name, plus whether
                    // replying from the glasses is enabled.
                    uiManager.mSppClient.onTrackInfo("com.android.messaging", smsMessage.address, uiManager.mContext.getString(R.string.from) + name, smsMessage.body, AppPreferences.isReplyMessageFromGlasses(uiManager.mContext));
                }
            }
        }
    }


}
