/*
 * Checks app start: the launcher entry resolves to the splash screen, which starts the login
 * screen and finishes after two seconds of main-looper time, or starts nothing if paused first;
 * the login screen then shows its three login icons.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsSplashThenLogin() {
        assertTrue(app instanceof HostApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Before the looper runs, nothing has been started, so the hand-off to login is a delayed
        // task rather than an immediate start.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // getNextStartedActivity removes the intent, so the peek after the second splash sees only
        // what that splash starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Left within the two seconds, the splash opens nothing.
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // The login screen is built from the very intent the splash sent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : new int[]{R.id.iv_wechat_login, R.id.iv_qq_login, R.id.iv_weibo_login}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
