package com.branovik.hearbysee.settings;

import android.app.Fragment;

/**
 * The Azure speech engine's settings: languages, voice and input method.
 */
public class AzureActivity extends SettingsActivity {
    @Override
    protected Fragment createFragment() {
        return new SpeechSettingsFragment();
    }
}
