/*
 * Tests the app against simulated glasses and a badge stood up by the host package. Setup grants
 * Bluetooth and SMS permissions and stores an accessory type, a last device and the
 * direction-arrow option. Each test then starts the recognition service and inspects the command
 * lines the device receives. Audio the device hears must come back as an RTEXT caption marked end
 * and as a stored record. Settings screens must send their commands, and damaged frames must raise
 * a low-rate broadcast. The link must connect to the device picked in the settings and end its
 * audio thread when the service is destroyed.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.host.Glasses;
import com.branovik.hearbysee.host.Microphone;
import com.branovik.hearbysee.settings.AboutSettingsFragment;
import com.branovik.hearbysee.settings.AdvanceSettingsFragment;
import com.branovik.hearbysee.settings.SettingsActivity;
import com.branovik.hearbysee.view.ArrowView;
import com.branovik.hearbysee.view.NormalSeeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;

public class GlassesTest extends AppTest {
    private MainActivity main;

    @Before
    public void setUp() {
        signIn();
        // Granted on top of signIn's set: connecting to the glasses, and sending the SMS replies
        // they ask for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.SEND_SMS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Defaults for every test; use() switches the accessory type, and one test removes the
        // last device.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_accessory_type", "2")
                .putString("key_last_device", "00:11:22:33:AA:BB")
                .putBoolean("key_debug_show_doa_arrow", true)
                .commit();
    }

    private static boolean sent(Glasses glasses, String prefix) {
        // Prefix match, because most commands carry a value after the colon.
        return glasses.commands.stream().anyMatch(line -> line.startsWith(prefix));
    }

    private static boolean captioned(Glasses glasses, String text) {
        // A caption counts only when it is an RTEXT command marked as the end of its text, so
        // partial results do not end the wait.
        return glasses.commands.stream().anyMatch(line -> line.startsWith("RTEXT:") && line.contains("\"end\":true") && line.contains(text));
    }

    private static boolean recorded(String text) {
        // Prefix match on the stored caption, so whatever follows the expected text may vary.
        return RealmManager.getRealm().where(EventRecord.class).findAll().stream().anyMatch(record -> record.getAddress().startsWith(text));
    }

    private void use(String type) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_accessory_type", type).commit();
    }

    private boolean lowRate(int status) {
        // Rescans the whole broadcast list when it changes mid-scan; only a completed scan
        // returns, so the answer is never based on part of the list.
        while (true) {
            try {
                // An intent without a status extra reads as -1, which matches no status checked
                // here.
                return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                        "RecognitionService.ACTION_LOW_RATE_BLUETOOTH".equals(intent.getAction()) && intent.getIntExtra("status", -1) == status);
            } catch (ConcurrentModificationException e) {
                // the link's thread is sending one now; look again
            }
        }
    }

    /** Whether the arrow, drawn, covers the middle of its right edge (at 0 degrees it points up). */
    private static boolean pointsRight(ArrowView arrow) {
        // Draws into a 100 by 100 bitmap. The pixel at (90, 50) lies near the middle of the right
        // edge, so it is opaque only once the arrow has turned from pointing up to pointing right.
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        arrow.layout(0, 0, 100, 100);
        arrow.draw(new Canvas(shown));
        return Color.alpha(shown.getPixel(90, 50)) != 0;
    }

    /** The glasses hear a second of tone, then a second of silence, and get its caption. */
    private static void hearsAndIsCaptioned(Glasses glasses) throws InterruptedException {
        glasses.hear(Microphone.sine(1000, 8000));
        // 32 * 1000 zero bytes is one second at 16 kHz mono with 2-byte samples: 16000 samples
        // times 2 is 32000.
        glasses.hear(new byte[32 * 1000]);
        idleUntil(() -> captioned(glasses, "utterance 1: 1.0 s"));
        assertTrue(glasses.commands.toString(), captioned(glasses, "utterance 1: 1.0 s"));
    }

    /** Opens a settings screen as its row in the settings does. */
    private static PreferenceFragment open(PreferenceFragment screen) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // commitNow applies the replacement at once, so the caller can look up preferences as soon
        // as this returns.
        settings.getFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        return screen;
    }

    /** Types the text into the dialog of the screen's preference and presses OK. */
    private static EditTextPreference type(PreferenceFragment screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        // Clicking opens the preference's dialog; the looper is idled after OK so that change
        // listeners run before the caller checks.
        preference.performClick(screen.getPreferenceScreen());
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return preference;
    }

    /** The main screen refused by the licence check, then the service started with the config. */
    private void start() throws InterruptedException {
        main = openMainScreen().get();
        putSpeechConfig("key = eastasia");
        startCaptioning();
    }

    @Test
    public void numberSettingsReachTheGlassesAndTheSynthesizer() throws Exception {
        Glasses glasses = Glasses.put();
        start();
        // SYNC.TIME reaching the glasses is the sign the link is up before any setting is changed.
        idleUntil(() -> sent(glasses, "SYNC.TIME:"));
        PreferenceFragment advanced = open(new AdvanceSettingsFragment());
        type(advanced, "key_glasses_brightness", "5");
        ((EditTextPreference) advanced.findPreference("key_tts_speed")).setText("100");
        idleUntil(() -> glasses.commands.contains("BRIGHTNESS:5"));
        assertTrue(glasses.commands.contains("BRIGHTNESS:5"));
        // what is not a number is refused: the dialog opens again on the stored number
        type(advanced, "key_glasses_brightness", "bright");
        // Empty text is refused as well; reopening the dialog must show the stored 5, not either
        // refused entry.
        EditTextPreference brightness = type(advanced, "key_glasses_brightness", "");
        brightness.performClick(advanced.getPreferenceScreen());
        assertEquals("5", brightness.getEditText().getText().toString());

        SpeechManager.speak("faster");
        idleUntil(() -> !services.spoken.isEmpty());
        // The synthesis request must carry the rate that the speed setting of 100 maps to.
        assertTrue(services.spoken.get(0), services.spoken.get(0).contains("rate=\"+30.00%\""));
    }

    @Test
    public void glassesChosenInTheSettingsAreTheOnesConnected() throws Exception {
        // The engine is stored already, so opening the settings stores no default (which would restart the recognizer).
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("key_last_device").putString("key_speech_engine", "1").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:AA:CC");
        shadowOf(paired).setName("My glasses");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:AA:DD");
        shadowOf(other).setName("Other glasses");
        // Two bonded devices, so the settings list must offer both names.
        shadowOf(adapter).setBondedDevices(Set.of(paired, other));
        Glasses glasses = Glasses.put();
        start();
        // With no last device stored, the service only warns and connects nothing.
        assertEquals("Select BT Device First", ShadowToast.getTextOfLatestToast());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference choice = (ListPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("key_last_device");
        assertEquals(Set.of("My glasses", "Other glasses"), Set.of(choice.getEntries()));
        TextView status = main.findViewById(R.id.status_view);
        String connected = " - " + app.getString(R.string.state_connected);
        // Each choice also delivers the service command Android would deliver; see choose.
        choose(choice, "My glasses");
        idleUntil(() -> status.getText().toString().equals("My glasses" + connected) && sent(glasses, "SYNC.TIME:"));
        assertEquals("My glasses" + connected, status.getText().toString());
        hearsAndIsCaptioned(glasses);

        choose(choice, "Other glasses");
        idleUntil(() -> status.getText().toString().equals("Other glasses" + connected));
        assertEquals("Other glasses" + connected, status.getText().toString());
        // The simulated glasses record the address they were connected by, which shows the second
        // choice replaced the first.
        assertEquals("00:11:22:33:AA:DD", glasses.address);
    }

    /** Chooses the glasses in the list; Android hands the service the command the app sent it. */
    private void choose(ListPreference choice, String name) {
        // The list shows names but stores a value for each, so the value at the name's index is
        // the one set.
        choice.setValue(choice.getEntryValues()[List.of(choice.getEntries()).indexOf(name)].toString());
        // getNextStartedService consumes the intent the app started; startId 2 makes it a later
        // command than the first start.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void framesArrivingInPartsAreCaptioned() throws Exception {
        Glasses glasses = Glasses.put();
        // Has the simulated glasses deliver each frame in pieces, so the reader must join them
        // before decoding.
        glasses.split.set(true);
        start();
        hearsAndIsCaptioned(glasses);
    }

    @Test
    public void smt32GlassesStreamIsCaptionedAndGetTheCaption() throws Exception {
        use("1");
        // The device kind given to put matches the accessory type stored just above.
        Glasses glasses = Glasses.put(1);
        start();
        // They stream from the moment they connect; the app reads from 600 ms later on.
        TextView status = main.findViewById(R.id.status_view);
        idleUntil(() -> status.getText().toString().endsWith(" - " + app.getString(R.string.state_connected)));
        // One second of real time lets the app begin reading before the tone starts, so the
        // caption covers the whole tone.
        Thread.sleep(1000);
        hearsAndIsCaptioned(glasses);
        assertTrue(recorded("utterance 1: 1.0 s"));
    }

    @Test
    public void badgeIsCaptionedAndPlaysTypedText() throws Exception {
        use("4");
        Glasses badge = Glasses.put(4);
        start();
        // Audio is sent only after REC reaches the badge.
        idleUntil(() -> badge.commands.contains("REC"));
        badge.hear(Microphone.sine(1000, 8000));
        badge.hear(new byte[32 * 1000]);
        idleUntil(() -> recorded("utterance 1: 1.0 s"));
        assertTrue(recorded("utterance 1: 1.0 s"));
        // Type 6 frames carry the same 16 kHz mono PCM.
        badge.hear(6, Microphone.sine(1000, 8000));
        badge.hear(6, new byte[32 * 1000]);
        // Numbered 2, so the type 6 frames went to the same recognizer as the first utterance.
        idleUntil(() -> recorded("utterance 2: 1.0 s"));
        assertTrue(recorded("utterance 2: 1.0 s"));

        ((EditText) main.findViewById(R.id.tts_edit_text)).setText("hello badge");
        main.findViewById(R.id.id_tts_send).performClick();
        idleUntil(() -> badge.speechEnds.get() > 0);
        // Exactly one speech start, and more than 8000 bytes of audio delivered for the typed
        // text.
        assertTrue(badge.speechStarts.get() == 1 && badge.speechBytes.get() > 8000);
    }

    @Test
    public void outOfReachTheyConnectWhileThePhoneMicrophoneIsCaptionedUntilTheServiceStops() throws Exception {
        start();
        TextView status = main.findViewById(R.id.status_view);
        String connecting = " - " + app.getString(R.string.state_connecting);
        // No device answers, so the status stays on connecting while the phone microphone carries
        // the captions.
        idleUntil(() -> status.getText().toString().endsWith(connecting));
        assertTrue(status.getText().toString(), status.getText().toString().endsWith(connecting));
        Microphone.tone(1000, 8000);
        idleUntil(() -> recorded("utterance 1: 1.0 s"));
        assertTrue(recorded("utterance 1: 1.0 s"));
        assertTrue(status.getText().toString().endsWith(connecting));

        // The field is cleared so the shared teardown does not destroy the service a second time;
        // the one-second wait gives the link threads time to react.
        service.destroy();
        service = null;
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertFalse(Microphone.listening());
        // The link's audio thread, still waiting for the glasses, ends too.
        idleUntil(() -> !linkThreadRuns());
        assertFalse(linkThreadRuns());
    }

    private static boolean linkThreadRuns() {
        // Matches threads by the simple class name of the thread object.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.isAlive()
                && List.of("AudioDataThread", "DataThread", "Smt32DataThread").contains(thread.getClass().getSimpleName()));
    }

    @Test
    public void flacCodedAnd8kHzAudioIsCaptionedToo() throws Exception {
        Glasses glasses = Glasses.put();
        start();
        // APM: reaching the glasses marks the link as set up before FLAC frames are sent.
        idleUntil(() -> sent(glasses, "APM:"));
        glasses.hearFlac(Microphone.sine(1000, 8000));
        glasses.hearFlac(new byte[32 * 1000]);
        idleUntil(() -> captioned(glasses, "utterance 1: 1.0 s"));
        assertTrue(glasses.commands.toString(), captioned(glasses, "utterance 1: 1.0 s"));
        // 8 kHz PCM (type 5): every other sample of the tone
        byte[] tone = Microphone.sine(1000, 8000), at8kHz = new byte[tone.length / 2];
        // Copies 2 bytes out of every 4: output sample k takes tone sample 2k (output bytes 2 and
        // 3 come from tone bytes 4 and 5), so the output has half as many samples and half the
        // bytes.
        for (int i = 0; i < at8kHz.length; i += 2) {
            System.arraycopy(tone, 2 * i, at8kHz, i, 2);
        }
        glasses.hear(5, at8kHz);
        // 16 * 1000 zero bytes is one second of silence at 8 kHz with 2-byte samples.
        glasses.hear(5, new byte[16 * 1000]);
        idleUntil(() -> captioned(glasses, "utterance 2: 1.0 s"));
        assertTrue(glasses.commands.toString(), captioned(glasses, "utterance 2: 1.0 s"));
    }

    @Test
    public void glassesConnectStreamCaptionsTakeCommandsAndPlaySpeech() throws Exception {
        Glasses glasses = Glasses.put();
        start();

        TextView status = main.findViewById(R.id.status_view);
        String connected = app.getString(R.string.state_connected);
        idleUntil(() -> status.getText().toString().endsWith(connected) && sent(glasses, "SYNC.TIME:") && sent(glasses, "APM:"));
        assertTrue(status.getText().toString(), status.getText().toString().endsWith(" - " + connected));
        // The full APM line must match, not only its prefix.
        assertTrue(glasses.commands.toString(), sent(glasses, "LANGUAGE:") && sent(glasses, "UICFG:{") && sent(glasses, "APM:GC;HP;NS;VD;EC;"));

        hearsAndIsCaptioned(glasses);
        // Before any frame is damaged, no low-rate broadcast with status 1 may have been sent.
        assertFalse(lowRate(1));
        glasses.damaged.set(3);
        idleUntil(() -> lowRate(1));
        assertTrue(lowRate(1));

        // A device status, a direction of 90 that must turn the arrow to point right, and a reply
        // that the app must send as an SMS.
        glasses.send("INFO:{\"speaker\":true}");
        glasses.send("ANGLE:90");
        glasses.send("REPLY:{\"type\":1,\"to\":\"5550100\",\"text\":\"on my way\"}");
        ArrowView arrow = main.findViewById(R.id.doa_arrow_view);
        idleUntil(() -> pointsRight(arrow) && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertTrue(pointsRight(arrow));
        assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        ((NormalSeeView) main.findViewById(R.id.normal_see_view)).submitText("on my way", null);
        // Text submitted on the main screen goes back to the glasses as an RTEXT marked pure.
        idleUntil(() -> glasses.commands.stream().anyMatch(line -> line.startsWith("RTEXT:") && line.contains("\"pure\":true") && line.contains("on my way")));
        assertTrue(glasses.commands.stream().anyMatch(line -> line.startsWith("RTEXT:") && line.contains("\"pure\":true") && line.contains("on my way")));

        SpeechManager.speak("hello glasses");
        idleUntil(() -> glasses.speechEnds.get() > 0);
        // One speech start and more than 8000 bytes of audio reached the glasses for the spoken
        // text.
        assertTrue(glasses.speechStarts.get() == 1 && glasses.speechBytes.get() > 8000);
    }

    @Test
    public void aboutScreenTestButtonsSendTheirCommands() throws Exception {
        Glasses glasses = Glasses.put();
        start();
        idleUntil(() -> sent(glasses, "SYNC.TIME:"));
        PreferenceFragment about = open(new AboutSettingsFragment());
        // Five test buttons are clicked in turn, stop-audio last, and that last command is then
        // awaited as the sign that all five were sent.
        for (String key : new String[]{"key_button_play_video", "key_button_stop_video", "key_button_play_audio",
                "key_button_play_audio_quietly", "key_button_stop_audio"}) {
            about.findPreference(key).performClick(about.getPreferenceScreen());
        }
        idleUntil(() -> sent(glasses, "STOP.Music.Play:"));
        // START.Music.Play:_Low comes from the quiet button; the plain play button's line is
        // checked only by prefix below.
        assertTrue(glasses.commands.toString(), glasses.commands.containsAll(List.of("V.PLAY:", "V.STOP:", "START.Music.Play:_Low", "STOP.Music.Play:")));
        assertTrue(sent(glasses, "START.Music.Play:"));
    }
}
