/*
 * Drives LoginActivity under Robolectric through each way a sign-in can end: a social sign-in that
 * succeeds and is remembered, a refused or failed request, authorization errors and cancels, a
 * request that can't be sealed, and the login timer running out. Each case reads its outcome from
 * the latest toast and the next started activity. The `services` request log and the Realm user
 * records confirm the side effects. clickAndWait is the shared entry, and it returns only after
 * the asynchronous sign-in has reported back with a toast.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.branovik.hearbysee.c.EngineRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginTest extends AppTest {

    /**
     * Builds and sets up a fresh LoginActivity, taps the given button, then waits for any toast.
     * The sign-in answers asynchronously and its visible end is a toast, so later assertions must
     * wait for it.
     */
    private LoginActivity clickAndWait(int button) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(button).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void socialSignInOpensMainScreenAndIsRemembered() throws Exception {
        LoginActivity login = clickAndWait(R.id.iv_wechat_login);
        assertEquals(app.getString(R.string.hint_login_success), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(services.requests.contains("/hearbysee/v1/login"));
        // Exactly one record with level 1 must exist after sign-in. Its name must match the user
        // id saved in AppPreferences.
        List<EngineRecord> users = RealmManager.getRealm().where(EngineRecord.class).equalTo("level", 1).findAll();
        assertEquals(1, users.size());
        assertEquals("wechat-user", users.get(0).getName());
        assertEquals("wechat-user", AppPreferences.getUserId(app));

        // A saved sign-in goes straight on to the main screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrFailedSignInStaysWithItsHint() throws Exception {
        // With this login code, the sign-in answer is shown under the error-code hint and no
        // activity is started.
        services.loginCode = "2";
        LoginActivity login = clickAndWait(R.id.iv_qq_login);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.hint_error_code)));
        assertNull(shadowOf(login).getNextStartedActivity());

        // The toast is reset so the next clickAndWait waits for a new toast instead of returning
        // at once on the old one.
        ShadowToast.reset();
        // Closing the services makes the request itself fail, which gives the request-fail hint
        // instead of an error code.
        services.close();
        login = clickAndWait(R.id.iv_weibo_login);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.hint_request_fail)));
        assertNull(shadowOf(login).getNextStartedActivity());

        ShadowToast.reset();
        // onError and onCancel are the authorization callbacks, called here directly. The main
        // looper is idled after each call so its toast is showing before the check.
        login.onError(null, 8, new IllegalStateException("denied"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.hint_authorize_login_fail), ShadowToast.getTextOfLatestToast());
        login.onCancel(null, 8);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.hint_authorize_login_cancel), ShadowToast.getTextOfLatestToast());

        // A request that can't be sealed is not sent: the sign-in fails at once.
        ShadowToast.reset();
        // Overwrites the stored server public key with a value that can't seal the request, so the
        // sign-in ends with the authorize-fail hint.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_server_public_key", "bm8ga2V5").commit();
        clickAndWait(R.id.iv_qq_login);
        assertEquals(app.getString(R.string.hint_authorize_login_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerWithinAMinuteTimesOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the task by hand, with each call counting as one tick. Sixty calls pass with no
        // toast and the sixty-first shows the timeout hint, so the limit is crossed only after
        // more than 60 runs.
        LoginTimerTask timer = new LoginTimerTask(login);
        for (int second = 0; second < 60; second++) {
            timer.run();
        }
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        timer.run();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.hint_login_timeout), ShadowToast.getTextOfLatestToast());
    }
}
