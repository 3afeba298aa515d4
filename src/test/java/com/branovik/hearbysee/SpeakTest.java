/*
 * Covers the ways the main screen speaks for the user: typed text, typed text translated first,
 * hold-to-talk speech from the host microphone, and picks from the common-words list. Each spoken
 * item must end as an EventRecord in Realm and as a /cognitiveservices/v1 entry in the services
 * request log. `send` and the later waits poll for both, because speaking runs asynchronously.
 * `open` brings up the main screen, clears its toast, and can then store the speech config so
 * speaking is allowed.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.host.Microphone;
import com.branovik.hearbysee.view.AudioInputView;
import com.branovik.hearbysee.view.CommonWordsView;
import com.branovik.hearbysee.view.NormalSeeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SpeakTest extends AppTest {
    private MainActivity main;

    @Before
    public void setUp() {
        signIn();
    }

    /** The main screen after the licence check refused it; then the speech config is put in. */
    private void open(boolean withConfig) throws InterruptedException {
        main = openMainScreen().get();
        // The toast is reset after opening so later checks see only toasts the test caused.
        ShadowToast.reset();
        if (withConfig) {
            putSpeechConfig("key = eastasia");
        }
    }

    /**
     * Types the text and presses send; the field must clear at once. It then waits until a record
     * is stored and the speech request has been seen, and returns all records.
     */
    private List<EventRecord> send(String text) throws InterruptedException {
        EditText field = main.findViewById(R.id.tts_edit_text);
        field.setText(text);
        main.findViewById(R.id.id_tts_send).performClick();
        assertEquals("", field.getText().toString());
        idleUntil(() -> !RealmManager.getRealm().where(EventRecord.class).findAll().isEmpty()
                && services.requests.contains("/cognitiveservices/v1"));
        return RealmManager.getRealm().where(EventRecord.class).findAll();
    }

    @Test
    public void typedTextIsSpokenShownAndKept() throws Exception {
        open(false);
        // Without a speech config, send only shows the unuse-service hint.
        main.findViewById(R.id.id_tts_send).performClick();
        assertEquals(app.getString(R.string.hint_unuse_service), ShadowToast.getTextOfLatestToast());

        putSpeechConfig("key = eastasia");
        List<EventRecord> records = send("good morning");
        assertEquals(1, records.size());
        // The typed text is kept as the record's address, and the record is not flagged.
        assertEquals("good morning", records.get(0).getAddress());
        assertFalse(records.get(0).isFlagged());
        assertTrue(services.requests.contains("/cognitiveservices/v1"));

        // A long text is spoken in parts, a long stretch with no punctuation among them.
        send("la ".repeat(210) + ". good night");
        // "la " repeated 210 times gives 630 characters before the first period. The check only
        // needs some spoken SSML to hold part of that run.
        idleUntil(() -> services.spoken.stream().anyMatch(ssml -> ssml.contains("la la")));
        assertTrue(services.spoken.stream().anyMatch(ssml -> ssml.contains("la la")));
    }

    @Test
    public void typedTextInAnotherLanguageIsTranslatedFirst() throws Exception {
        // Stored before opening so typed text is translated. The record keeps the original as its
        // address and the "[en]"-tagged translation as its note.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_text_translation_language", "11").commit();
        open(true);
        List<EventRecord> records = send("good morning");
        assertEquals("good morning", records.get(0).getAddress());
        assertEquals("[en] good morning", records.get(0).getNote());
        assertTrue(services.requests.contains("/translate"));
    }

    private void touch(View button, int action, float x, float y) {
        // Dispatches a single-pointer event at (x, y) with down and event times of 0, then idles
        // so work posted by the touch has run.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void heldToTalkSpeechIsShownThenSentOnReleaseInside() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_translation_language", "11").commit();
        open(true);
        View button = main.findViewById(R.id.audio_input_button);
        // The hold-to-talk button stays hidden until the input switch turns on host audio input
        // mode. That mode also hides the text field and is saved in preferences.
        assertEquals(View.GONE, button.getVisibility());
        main.findViewById(R.id.id_input_switch).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tts_edit_text).getVisibility());
        assertTrue(AppPreferences.isHostAudioInputMode(app));
        AudioInputView input = main.findViewById(R.id.audio_input_view);
        // Touch points come from the button's rect as NormalSeeView.getViewRect gives it: the
        // centre is inside, and right+50, bottom+50 is outside.
        RectF inside = NormalSeeView.getViewRect(button);
        touch(button, MotionEvent.ACTION_DOWN, inside.centerX(), inside.centerY());
        assertEquals(View.VISIBLE, input.getVisibility());
        Microphone.tone(1000, 8000);
        // The overlay shows the level, then the recognized text.
        TextView heard = (TextView) input.getChildAt(1);
        // The overlay's second child holds the recognized text, which appears while the button is
        // still held.
        idleUntil(() -> heard.getText().toString().startsWith("utterance 1: 1."));
        assertTrue(heard.getText().toString(), heard.getText().toString().startsWith("utterance 1: 1."));
        // Releasing inside hides the overlay and sends what was heard, which is stored as a single
        // record.
        touch(button, MotionEvent.ACTION_UP, inside.centerX(), inside.centerY());
        assertEquals(View.GONE, input.getVisibility());
        idleUntil(() -> services.requests.contains("/cognitiveservices/v1"));
        List<EventRecord> records = RealmManager.getRealm().where(EventRecord.class).findAll();
        assertEquals(1, records.size());
        assertTrue(records.get(0).getAddress().startsWith("utterance 1: 1."));

        // Released outside the button, what was said is dropped.
        touch(button, MotionEvent.ACTION_DOWN, inside.centerX(), inside.centerY());
        Microphone.tone(600, 8000);
        idleUntil(() -> heard.getText().length() > 0);
        // Released 50 pixels right of and below the rect. After 1.5 s and an idle, the record
        // count is still 1, so nothing more was sent.
        touch(button, MotionEvent.ACTION_UP, inside.right + 50, inside.bottom + 50);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, RealmManager.getRealm().where(EventRecord.class).findAll().size());
    }

    @Test
    public void commonWordsAreListedFilteredAddedAndSpoken() throws Exception {
        open(true);
        CommonWordsView words = main.findViewById(R.id.common_words);
        View favorite = main.findViewById(R.id.id_tts_favorite);
        // The favourite button opens the word list with its mask. Entries show their language in
        // parentheses.
        favorite.performClick();
        assertTrue(words.isWordListShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.common_words_mask).getVisibility());
        assertEquals("Hello (zh-CN)", words.getWord(0));

        EditText field = main.findViewById(R.id.tts_edit_text);
        // While "Thank" is typed, the list narrows to one entry and the favourite button is
        // selected.
        field.setText("Thank");
        assertTrue(favorite.isSelected());
        assertEquals(1, words.getAdapter().getCount());
        field.setText("See you tomorrow");
        // Pressing favourite with new text adds it. With the field emptied, all 4 entries show and
        // the button is no longer selected.
        favorite.performClick();
        field.setText("");
        assertFalse(favorite.isSelected());
        assertEquals(4, words.getAdapter().getCount());

        // The added phrase is at position 3, the last of the 4. Clicking it speaks it like sent
        // text and stores it as the record's address.
        words.performItemClick(null, 3, 3);
        idleUntil(() -> !RealmManager.getRealm().where(EventRecord.class).findAll().isEmpty()
                && services.requests.contains("/cognitiveservices/v1"));
        assertEquals("See you tomorrow", RealmManager.getRealm().where(EventRecord.class).findAll().get(0).getAddress());
    }
}
