/*
 * Drives captioning end to end on the phone microphone. Each test signs in, opens the main screen,
 * stores a speech config, starts the recognition service, feeds a tone and waits for a stored
 * EventRecord. The checks cover the caption text and flag, the transcript list, translation into
 * another language, the untranslated fallback when the translator fails, the second engine
 * setting, and the banner shown when recognition is refused.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.host.Microphone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class CaptionTest extends AppTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test begins with a signed-in user and the granted
        // permissions.
        signIn();
    }

    /** The main screen after the licence check refused it, then the captioning service started with the config. */
    private MainActivity caption(String config) throws InterruptedException {
        MainActivity main = openMainScreen().get();
        putSpeechConfig(config);
        startCaptioning();
        // The wait below ends as soon as any record exists, or at idleUntil's 20 s limit, in which
        // case onlyRecord then fails on the count.
        Microphone.tone(1200, 8000);
        idleUntil(() -> !RealmManager.getRealm().where(EventRecord.class).findAll().isEmpty());
        return main;
    }

    private static EventRecord onlyRecord() {
        List<EventRecord> records = RealmManager.getRealm().where(EventRecord.class).findAll();
        // Fails unless exactly one record was kept, so a duplicated or a missing caption is caught
        // by every test that reads it.
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    public void phoneMicrophoneSpeechIsCaptionedShownAndKept() throws Exception {
        MainActivity main = caption("key = eastasia");
        // The record's address holds the caption text; passing it as the message shows the actual
        // text when the prefix does not match.
        assertTrue(onlyRecord().getAddress(), onlyRecord().getAddress().startsWith("utterance 1: 1."));
        assertTrue(onlyRecord().isFlagged());
        ListView transcript = main.findViewById(R.id.recognised_result_view);
        // The adapter fills after the record is stored, so the list gets a wait of its own.
        idleUntil(() -> transcript.getAdapter().getCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < transcript.getAdapter().getCount(); i++) {
            // Builds each row's view through the adapter and reads its text view, so the check
            // does not depend on which rows are laid out on screen.
            shown.add(((TextView) transcript.getAdapter().getView(i, null, transcript).findViewById(R.id.text)).getText().toString());
        }
        assertTrue(shown.toString(), shown.contains(onlyRecord().getAddress()));
    }

    @Test
    public void otherLanguageCaptionsAreTranslated() throws Exception {
        // Stored before captioning starts, so the service reads the translation language from the
        // beginning.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_translation_language", "11").commit();
        caption("secret-0042 = eastasia");
        assertTrue(services.requests.contains("/translate"));
        // With translation on, the address holds the language tag and the translated text, while
        // the note keeps the original caption.
        assertTrue(onlyRecord().getAddress(), onlyRecord().getAddress().startsWith("[en] utterance 1: 1."));
        assertTrue(onlyRecord().getNote().startsWith("utterance 1: 1."));
        // The key part of the config must not appear in any log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("secret-0042")));
    }

    @Test
    public void captionsStayUntranslatedWhenTheTranslatorFails() throws Exception {
        // Points the translator at a local address the test expects to fail; the caption must
        // still be kept, untranslated.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_translation_language", "11")
                .putString("key_translator_url", "http://127.0.0.1:9/translate?api-version=3.0").commit();
        caption("key = eastasia");
        assertTrue(onlyRecord().getAddress(), onlyRecord().getAddress().startsWith("utterance 1: 1."));
    }

    @Test
    public void iflytekEngineCaptionsToo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_engine", "2").commit();
        // An empty config: this engine must caption without one.
        caption("");
        assertTrue(onlyRecord().getAddress(), onlyRecord().getAddress().startsWith("utterance 1: 1."));
    }

    @Test
    public void refusedRecognitionShowsNoService() throws Exception {
        MainActivity main = openMainScreen().get();
        // A config with nothing before the '=' must be refused by recognition, and the banner has
        // to report it.
        putSpeechConfig(" = eastasia");
        startCaptioning();
        TextView banner = main.findViewById(R.id.network_status_view);
        String noService = app.getString(R.string.network_no_service);
        // Waits for the banner text itself, so a slow refusal does not fail the test on timing.
        idleUntil(() -> noService.equals(banner.getText().toString()));
        assertEquals(noService, banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
