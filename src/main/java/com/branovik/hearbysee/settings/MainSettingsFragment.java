/*
 * Builds the main settings screen. It shows the stored accessory type by name, fills the device
 * list from paired Bluetooth devices, and keeps the summaries of the speech engine and the chosen
 * device in line with stored values. It also opens a configuration activity that depends on the
 * engine and shows a feedback dialog. Summaries come from one change listener, which
 * bindPreference attaches and calls once with the stored string.
 */
package com.branovik.hearbysee.settings;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.R;
import com.pgyersdk.feedback.PgyerFeedbackManager;

import java.util.ArrayList;
import java.util.List;

public class MainSettingsFragment extends PreferenceFragment {

    private SharedPreferences prefs;

    /**
     * For a ListPreference the summary is the entry at the matching value's index, so a stored
     * device address shows as that device's name. A value that matches nothing gives a null
     * summary.
     */
    private Preference.OnPreferenceChangeListener changeListener = (preference, value) -> {

            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For other preferences (i.e., EditTextPreference),
                // set the summary to the value's simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
    };

    /**
     * Calls the listener by hand after attaching it, because the listener does not run for a value
     * that is already stored. Depends on prefs having been set in onCreate.
     */
    private void bindPreference(Preference pref) {
        pref.setOnPreferenceChangeListener(changeListener);
        String stored = prefs.getString(pref.getKey(), "");
        changeListener.onPreferenceChange(pref, stored);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        addPreferencesFromResource(R.xml.settings);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.settings, false);

        int type = AppPreferences.getAccessoryType(getContext());
        // Type 0 leaves the summary unchanged. Any other type indexes pref_accessory_types from
        // one, so type 1 shows names[0] and type 3 shows names[2].
        if (type != 0) {
            Preference pref = findPreference("key_accessory_type");
            if (pref != null) {
                String[] names = getResources().getStringArray(R.array.pref_accessory_types);
                pref.setSummary(names[type - 1]);
            }
        }
        Preference pref = findPreference("key_speech_engine");
        bindPreference(pref);

        // The glasses are chosen among the paired Bluetooth devices: shown by name, kept by address.
        ListPreference device = (ListPreference) findPreference("key_last_device");
        List<String> names = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter both lists stay empty and the device list has no entries.
        if (adapter != null) {
            for (BluetoothDevice paired : adapter.getBondedDevices()) {
                names.add(paired.getName());
                addresses.add(paired.getAddress());
            }
        }
        // Names and addresses are added in the same loop, so index i holds the name and address of
        // the same device.
        device.setEntries(names.toArray(new String[0]));
        device.setEntryValues(addresses.toArray(new String[0]));
        bindPreference(device);

        pref = findPreference("key_speech_engine_config");
        pref.setOnPreferenceClickListener(preference -> {
            Intent i = null;
            // With no engine stored the value is "1". "1" opens AzureActivity, "2" opens
            // IflytekActivity, and any other value does nothing while still reporting the click as
            // handled.
            String engineType = prefs.getString("key_speech_engine", "1");
            if ("1".equals(engineType)) {
                i = new Intent(getContext(), AzureActivity.class);
                startActivity(i);
            }
            else if ("2".equals(engineType)) {
                i = new Intent(getContext(), IflytekActivity.class);
                startActivity(i);
            }
            return true;
        });

        findPreference("key_feedback").setOnPreferenceClickListener(preference -> {
            // Shows the feedback prompt as a dialog, with shake-to-open turned off.
            PgyerFeedbackManager.PgyerFeedbackBuilder builder = new PgyerFeedbackManager.PgyerFeedbackBuilder();
            builder.setShakeInvoke(false);
            builder.setDisplayType(PgyerFeedbackManager.TYPE.DIALOG_TYPE);
            builder.setColorDialogTitle("#FFC103");
            builder.builder().invoke();
            return true;
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onCreate summary logic so that a type stored while this screen was hidden
        // appears when it returns.
        int type = AppPreferences.getAccessoryType(getContext());
        if (type != 0) {
            Preference pref = findPreference("key_accessory_type");
            if (pref != null) {
                String[] names = getResources().getStringArray(R.array.pref_accessory_types);
                pref.setSummary(names[type - 1]);
            }
        }
    }
}
