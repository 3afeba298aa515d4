package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.branovik.hearbysee.host.HostRunner;
import com.branovik.hearbysee.host.Services;
import com.branovik.hearbysee.settings.SettingsActivity;
import com.branovik.hearbysee.view.NormalSeeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class MainScreenTest {
    private Services services;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new Services();
        services.configure(app);
        TestSupport.signIn(app);
    }

    @After
    public void tearDown() {
        services.close();
    }

    @Test
    public void opensAndIsRefusedTheEngineInfo() throws Exception {
        TestSupport.putSpeechConfig(app, "key = eastasia");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(services.requests.contains("/hearbysee/v1/getEngineInfo"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.hint_error_code)));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", AppPreferences.getAzureSpeechConfig(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.normal_see_view).getVisibility());
        // The probe host is out of reach here: connected, but no internet.
        TextView banner = main.findViewById(R.id.network_status_view);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_connected_no_internet), banner.getText().toString());
    }

    private ActivityController<MainActivity> open() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return controller;
    }

    @Test
    public void menusOpenHistoryAndSettingsAndTheTranscriptClears() throws Exception {
        MainActivity main = open().get();
        shadowOf(main).clickMenuItem(R.id.menu_history);
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        NormalSeeView seeView = main.findViewById(R.id.normal_see_view);
        ListView transcript = main.findViewById(R.id.recognised_result_view);
        seeView.submitText("see you", null);
        TestSupport.idleUntil(() -> transcript.getAdapter().getCount() == 2);
        assertEquals(2, transcript.getAdapter().getCount());
        main.onContextItemSelected(new RoboMenuItem(R.id.menu_clear_screen));
        assertEquals(1, transcript.getAdapter().getCount());

        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(RecognitionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void languageChangeRestartsThroughSplash() throws Exception {
        ActivityController<MainActivity> controller = open();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_translation_language", "11").commit();
        controller.pause().resume();
        assertEquals(SplashActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void directionArrowShowsOnceTheServiceRunsWithDebugSet() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_debug_show_doa_arrow", true).commit();
        MainActivity main = open().get();
        View arrow = main.findViewById(R.id.doa_arrow_view);
        assertEquals(View.GONE, arrow.getVisibility());
        ServiceController<RecognitionService> service = Robolectric.buildService(RecognitionService.class).create();
        TestSupport.idleUntil(() -> arrow.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        service.destroy();
    }

    @Test
    public void updateDialogCancelQuitsOnlyForAThirdFieldOfOne() throws Exception {
        MainActivity main = open().get();
        com.pgyersdk.i.a.a_2 update = new com.pgyersdk.i.a.a_2();
        update.d("2.1");
        new UpdateCheckListener(main).a(update);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        update.d("2.1.1");
        new UpdateCheckListener(main).a(update);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }
}
