/*
 * Exercises MainActivity after a sign-in. It covers the refused engine-info check, the network
 * banner driven by an internet probe URL, the menu routes and transcript clearing, a language
 * change that restarts through SplashActivity, the debug direction arrow, the update dialog's
 * cancel rule, and the notification listener's broadcast. Preferences are written before
 * openMainScreen so the activity reads them when it starts. Asynchronous results are awaited with
 * idleUntil, not a single looper idle.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.branovik.hearbysee.settings.SettingsActivity;
import com.branovik.hearbysee.view.NormalSeeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

public class MainScreenTest extends AppTest {

    @Before
    public void setUp() {
        // Every case starts signed in, so opening the main screen does not stop at login.
        signIn();
    }

    @Test
    public void opensAndIsRefusedTheEngineInfo() throws Exception {
        // The speech config is stored first so the test can show that the refused engine-info
        // answer clears it back to an empty string and starts no service.
        putSpeechConfig("key = eastasia");
        MainActivity main = openMainScreen().get();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.hint_error_code)));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", AppPreferences.getAzureSpeechConfig(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.normal_see_view).getVisibility());
        // The probe reaches its site: the banner turns to the good colour and hides.
        TextView banner = main.findViewById(R.id.network_status_view);
        int ok = app.getColor(R.color.network_ok);
        // Waits for the probe to finish: the banner background must become a ColorDrawable in the
        // network_ok colour before its visibility is checked.
        idleUntil(() -> banner.getBackground() != null && ((ColorDrawable) banner.getBackground()).getColor() == ok);
        assertEquals(ok, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void probeOutOfReachShowsNoInternet() throws Exception {
        int closed;
        // Binds a loopback socket on a free port and closes it at once. This leaves a port number
        // nothing listens on, so the probe's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Pointing the probe at that closed port makes the check fail. The banner then shows the
        // connected-but-no-internet text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_internet_probe_url", "http://127.0.0.1:" + closed).commit();
        TextView banner = openMainScreen().get().findViewById(R.id.network_status_view);
        idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_connected_no_internet), banner.getText().toString());
    }

    @Test
    public void menusOpenHistoryAndSettingsAndTheTranscriptClears() throws Exception {
        MainActivity main = openMainScreen().get();
        // Each menu route is read from the next started activity, which is taken once per click.
        shadowOf(main).clickMenuItem(R.id.menu_history);
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        NormalSeeView seeView = main.findViewById(R.id.normal_see_view);
        ListView transcript = main.findViewById(R.id.recognised_result_view);
        // After one submission the transcript holds 2 rows, and clearing leaves 1, so clearing
        // does not empty the list entirely.
        seeView.submitText("see you", null);
        idleUntil(() -> transcript.getAdapter().getCount() == 2);
        assertEquals(2, transcript.getAdapter().getCount());
        // Clear-screen is a context-menu entry, so it is passed straight to onContextItemSelected
        // as a RoboMenuItem.
        main.onContextItemSelected(new RoboMenuItem(R.id.menu_clear_screen));
        assertEquals(1, transcript.getAdapter().getCount());

        // Home stops RecognitionService, which is checked through the next stopped service.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(RecognitionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void languageChangeRestartsThroughSplash() throws Exception {
        ActivityController<MainActivity> controller = openMainScreen();
        // Changing the speech translation language while the screen is open and then pausing and
        // resuming makes the activity start SplashActivity and finish itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_translation_language", "11").commit();
        controller.pause().resume();
        assertEquals(SplashActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void directionArrowShowsOnceTheServiceRunsWithDebugSet() throws Exception {
        // The arrow needs both the debug flag and a running RecognitionService: it stays GONE
        // until the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_debug_show_doa_arrow", true).commit();
        MainActivity main = openMainScreen().get();
        View arrow = main.findViewById(R.id.doa_arrow_view);
        assertEquals(View.GONE, arrow.getVisibility());
        service = Robolectric.buildService(RecognitionService.class).create();
        idleUntil(() -> arrow.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, arrow.getVisibility());
    }

    @Test
    public void updateDialogCancelQuitsOnlyForAThirdFieldOfOne() throws Exception {
        MainActivity main = openMainScreen().get();
        // Offers an update to UpdateCheckListener and presses cancel in its dialog. With 2.1.0 the
        // activity keeps running; with 2.1.1 it finishes.
        com.pgyersdk.update.javabean.AppBean update = new com.pgyersdk.update.javabean.AppBean();
        update.setVersionName("2.1.0");
        new UpdateCheckListener(main).onUpdateAvailable(update);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the looper so any work posted by the click has run before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        update.setVersionName("2.1.1");
        new UpdateCheckListener(main).onUpdateAvailable(update);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void postedNotificationsAreBroadcastWithTheirStyledTextAndKeptOutOfTheLog() {
        SpannableString text = new SpannableString("code 4711");
        // A bold span over the first four characters makes the text styled. The broadcast must
        // still carry the same characters.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Ann").setContentText(text).build();
        // Posts a built StatusBarNotification straight to the listener's onNotificationPosted. The
        // broadcast is then found by an action ending in ACTION_NEW_NOTIFICATION.
        Robolectric.buildService(LocalNotificationListenerService.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.example.chat", "com.example.chat", 7, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().endsWith("ACTION_NEW_NOTIFICATION")).findFirst().get();
        assertEquals("code 4711", sent.getCharSequenceExtra(Notification.EXTRA_TEXT).toString());
        // ShadowLog collects every log call made during the test, so no message may contain the
        // notification's digits.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("4711")));
    }
}
