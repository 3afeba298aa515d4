package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.branovik.hearbysee.settings.AboutSettingsFragment;
import com.branovik.hearbysee.settings.AdvanceSettingsFragment;
import com.branovik.hearbysee.settings.AzureActivity;
import com.branovik.hearbysee.settings.IflytekActivity;
import com.branovik.hearbysee.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SettingsTest extends AppTest {
    private static PreferenceFragment shown(Activity activity) {
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenOpensTheEngineAdvancedAndAboutScreens() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_accessory_type", "2").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment main = shown(settings);
        assertEquals("Bluetooth glasses", main.findPreference("key_accessory_type").getSummary());
        assertEquals("Azure", main.findPreference("key_speech_engine").getSummary());

        click(main, "key_speech_engine_config");
        assertEquals(AzureActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        ((ListPreference) main.findPreference("key_speech_engine")).setValue("2");
        click(main, "key_speech_engine_config");
        assertEquals(IflytekActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(main, "key_advance_settings");
        PreferenceFragment advanced = shown(settings);
        assertTrue(advanced instanceof AdvanceSettingsFragment);
        // What the feature flags switch off is gone.
        assertNull(advanced.findPreference("key_touch_area"));
        assertNull(advanced.findPreference("key_adv_settings_debug_group"));
        assertTrue(advanced.findPreference("key_tts_output_device").isEnabled());

        settings.onBackPressed();
        click(shown(settings), "key_about");
        assertTrue(shown(settings) instanceof AboutSettingsFragment);
    }

    @Test
    public void speechScreenLinksItsLanguagesAndOffersTheirVoices() {
        PreferenceFragment speech = shown(Robolectric.buildActivity(AzureActivity.class).setup().get());
        ListPreference recognition = (ListPreference) speech.findPreference("key_speech_recognition_language");
        ListPreference speaker = (ListPreference) speech.findPreference("key_azure_tts_speaker");
        assertTrue(speaker.getEntryValues()[0].toString().contains("zh-CN"));
        assertEquals(app.getString(R.string.language_no_translate),
                ((ListPreference) speech.findPreference("key_speech_translation_language")).getEntries()[0]);

        recognition.getOnPreferenceChangeListener().onPreferenceChange(recognition, "11");
        assertEquals("11", ((ListPreference) speech.findPreference("key_text_translation_language")).getValue());
        for (CharSequence voice : speaker.getEntryValues()) {
            assertTrue(voice.toString().contains("en-US"));
        }
        assertTrue(AppPreferences.getAzureTtsSpeaker(app).contains("en-US"));
    }

    @Test
    public void iflytekAccentOnlyForMandarin() {
        PreferenceFragment iflytek = shown(Robolectric.buildActivity(IflytekActivity.class).setup().get());
        assertTrue(iflytek.findPreference("key_iflytek_accent_language").isEnabled());
        ListPreference language = (ListPreference) iflytek.findPreference("key_iflytek_recognition_language");
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "en_us");
        assertFalse(iflytek.findPreference("key_iflytek_accent_language").isEnabled());
    }
}
