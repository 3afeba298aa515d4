/*
 * Builds a settings screen of five buttons that start or stop video, audio and quiet audio
 * playback on the accessory through the UIManager singleton. Each click fetches the instance with
 * peekInstance. It acts only when that instance exists and reports an SPP connection; otherwise it
 * shows a short offline toast. On each resume the stored accessory type is read, and for any type
 * other than 2 all five buttons are greyed out with a not-supported summary.
 */
package com.branovik.hearbysee.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.R;
import com.branovik.hearbysee.UIManager;

public class AboutSettingsFragment extends PreferenceFragment {

    /**
     * Drops any dependency on another preference, then disables the preference and shows the
     * not-supported text as its summary. There is no null check, so every key passed in must exist
     * in about_settings.
     */
    private void disablePreference(Preference pref) {
        pref.setDependency(null);
        pref.setEnabled(false);
        pref.setSummary(R.string.current_accessory_not_supported);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_settings);

        Preference playVideo = findPreference("key_button_play_video");
        playVideo.setOnPreferenceClickListener(preference -> {
            // peekInstance can return null, so the null test comes before the connection test.
            // With no instance or no SPP link, the click only shows the toast.
            UIManager uim = UIManager.peekInstance();
            if (uim != null && uim.isSPPConnected()) {
                uim.startVoicePlay();
            }
            else {
                Toast.makeText(getContext(), R.string.accessory_offline, Toast.LENGTH_SHORT).show();
            }
            // Returning true reports the click as handled, whether or not anything was started.
            return true;
        });

        Preference stopVideo = findPreference("key_button_stop_video");
        stopVideo.setOnPreferenceClickListener(preference -> {
            UIManager uim = UIManager.peekInstance();
            if (uim != null && uim.isSPPConnected()) {
                uim.stopVoicePlay();
            }
            else {
                Toast.makeText(getContext(), R.string.accessory_offline, Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        Preference playAudio = findPreference("key_button_play_audio");
        playAudio.setOnPreferenceClickListener(preference -> {
            UIManager uim = UIManager.peekInstance();
            if (uim != null && uim.isSPPConnected()) {
                uim.startPlayback();
            }
            else {
                Toast.makeText(getContext(), R.string.accessory_offline, Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        Preference playAudioQt =
                findPreference("key_button_play_audio_quietly");
        playAudioQt.setOnPreferenceClickListener(preference -> {
            UIManager uim = UIManager.peekInstance();
            if (uim != null && uim.isSPPConnected()) {
                // Same path as the plain audio button, but it calls startMusic with the "_Low"
                // argument instead of startPlayback.
                uim.startMusic("_Low");
            }
            else {
                Toast.makeText(getContext(), R.string.accessory_offline, Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        Preference stopAudio = findPreference("key_button_stop_audio");
        stopAudio.setOnPreferenceClickListener(preference -> {
            UIManager uim = UIManager.peekInstance();
            if (uim != null && uim.isSPPConnected()) {
                uim.stopMusicPlay();
            }
            else {
                Toast.makeText(getContext(), R.string.accessory_offline, Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so an accessory type stored after onCreate is applied when
        // the screen returns. Only type 2 leaves the buttons as they are.
        int accType = AppPreferences.getAccessoryType(getContext());
        if (accType != 2) {
            disablePreference(findPreference("key_button_play_video"));
            disablePreference(findPreference("key_button_stop_video"));
            disablePreference(findPreference("key_button_play_audio"));
            disablePreference(findPreference("key_button_play_audio_quietly"));
            disablePreference(findPreference("key_button_stop_audio"));
        }
    }
}
