package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.branovik.hearbysee.host.HostRunner;
import com.branovik.hearbysee.host.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(services.requests.contains("/hearbysee/v1/getEngineInfo"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.hint_error_code)));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, main.findViewById(R.id.normal_see_view).getVisibility());
    }
}
