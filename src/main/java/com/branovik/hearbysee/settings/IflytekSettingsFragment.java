/*
 * Shows the speech engine options kept in default shared preferences, with each list's summary
 * matching the label of its stored value. One change listener refreshes summaries and enables the
 * accent list only while the recognition language is "zh_cn". bindPreference attaches that
 * listener and calls it once with the stored value, so the screen starts out consistent. onResume
 * repeats the accent check straight from preferences.
 */
package com.branovik.hearbysee.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.branovik.hearbysee.R;

public class IflytekSettingsFragment extends PreferenceFragment {
    private SharedPreferences prefs;

    /**
     * Receives the value about to be stored. For a list, a value not among its entry values gives
     * index -1 and a null summary.
     */
    private Preference.OnPreferenceChangeListener changeListener = (preference, value) -> {

        String stringValue = value.toString();
        if ("key_iflytek_recognition_language".equals(preference.getKey())) {
            boolean chinese = "zh_cn".equals(stringValue);
            Preference accent = findPreference("key_iflytek_accent_language");
            accent.setEnabled(chinese);
        }

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        }
        else {
            // For other preferences (i.e., EditTextPreference),
            // set the summary to the value's simple string representation.
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Needs prefs to be set first and the XML to be loaded. onCreate runs setDefaultValues before
     * the binds, so the stored strings read here already include the XML defaults.
     */
    private void bindPreference(Preference pref) {
        pref.setOnPreferenceChangeListener(changeListener);
        String stored = prefs.getString(pref.getKey(), "");
        changeListener.onPreferenceChange(pref, stored);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        addPreferencesFromResource(R.xml.iflytek_settings);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.iflytek_settings, false);

        bindPreference(findPreference("key_iflytek_recognition_language"));
        bindPreference(findPreference("key_iflytek_accent_language"));
        bindPreference(findPreference("key_iflytek_tts_speaker"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "zh_cn" fallback enables the accent list when no recognition language is stored.
        String currRecognLang = prefs.getString("key_iflytek_recognition_language", "zh_cn");
        boolean isChinese = "zh_cn".equals(currRecognLang);
        Preference accent = findPreference("key_iflytek_accent_language");
        accent.setEnabled(isChinese);
    }
}
