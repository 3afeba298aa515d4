package com.branovik.hearbysee.settings;

import android.app.Fragment;

/**
 * The iFlytek speech engine's settings: language, accent and voice.
 */
public class IflytekActivity extends SettingsActivity {
    @Override
    protected Fragment createFragment() {
        return new IflytekSettingsFragment();
    }
}
