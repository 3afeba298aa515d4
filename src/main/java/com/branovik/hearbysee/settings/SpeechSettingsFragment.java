/*
 * Builds the translation settings screen and keeps four language lists and a voice list linked.
 * Speech recognition pairs with text translation, and speech translation pairs with text input, so
 * setting one side of a pair also sets its partner. Each translation list relabels the entry equal
 * to its source language with the language_no_translate text. The voice list is rebuilt from
 * azure_supported_tts_speaker for the current language. A receiver registered from onResume to
 * onPause keeps the input method summary current.
 */
package com.branovik.hearbysee.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.R;

import java.util.LinkedList;
import java.util.List;

public class SpeechSettingsFragment extends PreferenceFragment {

    /**
     * The last values seen for the four language keys. They are loaded from preferences in
     * onCreate before any bind, so the listener can tell a real change from a repeat.
     */
    private String speechRecognitionLanguage;
    private String speechTranslationLanguage;
    private String textInputLanguage;
    private String textTranslationLanguage;
    private SharedPreferences prefs;
    private ListPreference speakerPreference;
    /**
     * Registered in onResume and unregistered in onPause, so the two calls stay paired over the
     * fragment's visible period.
     */
    private BroadcastReceiver inputMethodReceiver = new InputMethodChangeReceiver(this);

    /**
     * Reads the default input method id from secure settings and sets the summary to the label of
     * the enabled input method with that id. If the id is null or nothing matches, the summary is
     * left as it was.
     */
    final void updateInputMethodSummary() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            String curId = Settings.Secure.getString(
                    getActivity().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            if (curId != null) {
                for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
                    if (curId.equals(imi.getId())) {
                        CharSequence label = imi.loadLabel(getActivity().getPackageManager());
                        findPreference("key_pref_select_input_method").setSummary(label);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the voice list for a language index. Each speaker string that contains the locale
     * code is used. Its first character picks the gender ('M' gives male, anything else female),
     * and the string minus its first two characters becomes the stored value sv. The label is the
     * text that starts two characters after the locale code and runs up to the next ')', followed
     * by the gender. For example, a 5-character locale at index 10 of sv makes the label start at
     * index 17.
     */
    private void populateSpeakerList(int language) {
        Context ctx = getContext();
        String locale = AppPreferences.getSupportedLanguageCode(ctx, language);
        List<String> entries = new LinkedList<>();
        List<String> entryValues = new LinkedList<>();
        boolean found = false;
        String[] voices = ctx.getResources().getStringArray(R.array.azure_supported_tts_speaker);
        // The stored voice. If no matching speaker equals it, the first matching one is selected,
        // shown and saved in its place.
        final String voice = AppPreferences.getAzureTtsSpeaker(ctx);
        for (String speaker: voices) {
            // Matching is a plain substring test against the locale code.
            if (!speaker.contains(locale)) continue;
            //Found one speaker supported for the language
            boolean male = speaker.charAt(0) == 'M';
            String gender = ctx.getString(male ? R.string.gender_male : R.string.gender_female);

            String sv = speaker.substring(2);
            entryValues.add(sv);

            String se = sv.substring(sv.indexOf(locale) + locale.length() + 2);
            String e = se.substring(0, se.indexOf(')')) + " - " + gender;
            entries.add(e);

            if (sv.equals(voice)) {
                speakerPreference.setSummary(e);
                found = true;
            }
        }
        speakerPreference.setEntries(entries.toArray(new String[0]));
        speakerPreference.setEntryValues(entryValues.toArray(new String[0]));

        if (!found) {
            speakerPreference.setValue(entryValues.get(0));
            speakerPreference.setSummary(entries.get(0));
            AppPreferences.setAzureTtsSpeaker(ctx, entryValues.get(0));
        }
    }

    /**
     * A null lang means the stored recognition language is used. Entries are reloaded from
     * resources, the first one whose value equals the source is relabelled, and the listener then
     * runs with the stored translation value so its summary uses the new labels.
     */
    private void populateSpeechTranslationLanguages(String lang) {
        String[] entries = getResources().getStringArray(R.array.all_support_languages);
        String[] entryValues = getResources().getStringArray(R.array.all_support_languages_values);

        String selectedLanguage = lang;
        if (selectedLanguage == null) {
            selectedLanguage = prefs.getString("key_speech_recognition_language", "");
        }

        if (selectedLanguage == null) {
            selectedLanguage = "";
        }

        ListPreference pref = (ListPreference) findPreference("key_speech_translation_language");
        for (int i = 0; i < entryValues.length; i++) {
            if (selectedLanguage.equals(entryValues[i])) {
                entries[i] = getResources().getString(R.string.language_no_translate);
                break;
            }
        }
        pref.setEntries(entries);
        pref.setEntryValues(entryValues);
        String stored =
                prefs.getString("key_speech_translation_language", "");
        languageChangeListener.onPreferenceChange(pref, stored);

    }

    /**
     * Same as the speech version but for the text pair, falling back to the stored text input
     * language when lang is null.
     */
    private void populateTextTranslationLanguages(String lang) {
        String[] entries = getResources().getStringArray(R.array.all_support_languages);
        String[] entryValues = getResources().getStringArray(R.array.all_support_languages_values);

        String selectedLanguage = lang;
        if (selectedLanguage == null) {
            selectedLanguage = prefs.getString("key_text_input_language", "");
        }

        if (selectedLanguage == null) {
            selectedLanguage = "";
        }

        ListPreference pref = (ListPreference) findPreference("key_text_translation_language");
        for (int i = 0; i < entryValues.length; i++) {
            if (selectedLanguage.equals(entryValues[i])) {
                entries[i] = getResources().getString(R.string.language_no_translate);
                break;
            }
        }
        pref.setEntries(entries);
        pref.setEntryValues(entryValues);
        String stored =
                prefs.getString("key_text_translation_language", "");
        languageChangeListener.onPreferenceChange(pref, stored);
    }

    /**
     * One listener for the four language lists and the voice list. Each branch compares with its
     * cached field and updates the partner only on a real change, so a repeated value only
     * refreshes lists and summaries. For example, choosing recognition value X rebuilds the speech
     * translation list with X marked, sets text translation to X, and rebuilds the voices for X's
     * index in the text translation list. The voice key matches no branch and only gets a summary.
     */
    private Preference.OnPreferenceChangeListener
            languageChangeListener = (preference, value) -> {

        String stringValue = value.toString();
        boolean TRs = "key_speech_recognition_language".equals(preference.getKey());
        if (TRs) {
            populateSpeechTranslationLanguages(stringValue);
            // The translation list is rebuilt before this test, so its labels follow the value
            // even when nothing changed.
            if (!speechRecognitionLanguage.equals(stringValue)) {
                speechRecognitionLanguage = stringValue;
                textTranslationLanguage = speechRecognitionLanguage;
                ListPreference pref = (ListPreference) findPreference("key_text_translation_language");
                pref.setValue(speechRecognitionLanguage);
                int index = pref.findIndexOfValue(speechRecognitionLanguage);
                pref.setSummary(index >= 0 ? pref.getEntries()[index] : null);
                // The voice list takes the index of the new value in the text translation list,
                // not the value string.
                populateSpeakerList(index);
            }
        }
        else if ("key_speech_translation_language".equals(preference.getKey())) {
            if (!speechTranslationLanguage.equals(stringValue)) {
                speechTranslationLanguage = stringValue;
                textInputLanguage = speechTranslationLanguage;
                ListPreference pref = (ListPreference) findPreference("key_text_input_language");
                pref.setValue(speechTranslationLanguage);
                int index = pref.findIndexOfValue(speechTranslationLanguage);
                pref.setSummary(index >= 0 ? pref.getEntries()[index] : null);
                // Text input now equals the new translation language, so the text translation list
                // is rebuilt with that language marked.
                populateTextTranslationLanguages(stringValue);
            }
        }
        else if ("key_text_input_language".equals(preference.getKey())) {
            populateTextTranslationLanguages(stringValue);
            if (!textInputLanguage.equals(stringValue)) {
                textInputLanguage = stringValue;
                speechTranslationLanguage = textInputLanguage;
                ListPreference pref = (ListPreference) findPreference("key_speech_translation_language");
                pref.setValue(textInputLanguage);
                int index = pref.findIndexOfValue(speechTranslationLanguage);
                pref.setSummary(index >= 0 ? pref.getEntries()[index] : null);
            }
        }
        else if ("key_text_translation_language".equals(preference.getKey())) {
            // Mirror of the recognition branch: text translation W sets recognition to W, marks W
            // in the speech translation list and rebuilds the voices for W.
            if (!textTranslationLanguage.equals(stringValue)) {
                textTranslationLanguage = stringValue;
                speechRecognitionLanguage = textTranslationLanguage;
                ListPreference pref = (ListPreference) findPreference("key_speech_recognition_language");
                pref.setValue(textTranslationLanguage);
                int index = pref.findIndexOfValue(textTranslationLanguage);
                pref.setSummary(index >= 0 ? pref.getEntries()[index] : null);
                populateSpeechTranslationLanguages(stringValue);
                populateSpeakerList(((ListPreference)preference).findIndexOfValue(stringValue));
            }
        }
        // Runs after any branch, so the changed preference's own summary uses its list as it is
        // now.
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
     * Attaches the shared listener and calls it once with the stored value, which may rebuild a
     * translation list as a side effect.
     */
    private void bindPreference(Preference pref) {
        pref.setOnPreferenceChangeListener(languageChangeListener);
        String stored = prefs.getString(pref.getKey(), "");
        languageChangeListener.onPreferenceChange(pref, stored);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        addPreferencesFromResource(R.xml.azure_settings);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.azure_settings, false);

        // Loaded before the binds so that each bind sees its own stored value as unchanged and
        // does not push it onto its partner.
        speechRecognitionLanguage = prefs.getString("key_speech_recognition_language", "");
        speechTranslationLanguage = prefs.getString("key_speech_translation_language", "");
        textInputLanguage = prefs.getString("key_text_input_language", "");
        textTranslationLanguage = prefs.getString("key_text_translation_language", "");

        bindPreference(findPreference("key_speech_recognition_language"));
        bindPreference(findPreference("key_speech_translation_language"));
        bindPreference(findPreference("key_text_input_language"));
        bindPreference(findPreference("key_text_translation_language"));

        //First initialize the supported language lists.
        //This will cause #onPreferenceChange being involved,
        //and the on change listener will bind languages in both sides consistently.

        populateSpeechTranslationLanguages(null);
        populateTextTranslationLanguages(null);


        // Assigned only after the language binds. populateSpeakerList writes to it, and the
        // earlier binds reach that method only on a changed value, which the preloaded fields
        // prevent.
        speakerPreference =
                (ListPreference) findPreference("key_azure_tts_speaker");
        //The speaker list only depends on the selection of Translation Language in destination
        int index = AppPreferences.getTextTranslationLanguage(getContext());
        // Filled before the bind, so the summary lookup in the bind finds the stored voice among
        // the new entries.
        populateSpeakerList(index);
        bindPreference(speakerPreference);

        // Opens the system input method picker. The resulting change reaches this screen through
        // the broadcast receiver, not through this listener.
        findPreference("key_pref_select_input_method").setOnPreferenceClickListener(pref -> {
            InputMethodManager mgr =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.showInputMethodPicker();
            }
            return true;
        });
        // Sets the first summary here, because the receiver only reports later changes.
        updateInputMethodSummary();
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, matching the registration in onResume.
        getActivity().unregisterReceiver(inputMethodReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the system input-method-changed broadcast while the fragment is resumed.
        IntentFilter imeChangeIntentFilter = new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");
        getActivity().registerReceiver(inputMethodReceiver, imeChangeIntentFilter);
    }
}
