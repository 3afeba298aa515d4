/*
 * Passes every received broadcast to its SpeechSettingsFragment, which refreshes the input method
 * summary. The fragment registers this receiver in onResume and unregisters it in onPause.
 */
package com.branovik.hearbysee.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class InputMethodChangeReceiver extends BroadcastReceiver {

    final SpeechSettingsFragment fragment;
    InputMethodChangeReceiver(SpeechSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.updateInputMethodSummary();
    }
}
