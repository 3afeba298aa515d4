/*
 * Keeps one shared access token for the speech service, fetched by an HTTP POST that carries the
 * subscription key, and refreshes it in the background. The constructor starts a one-off fetch on
 * its own thread and a timer that runs TokenRefreshTask every nine minutes. A failed fetch
 * schedules a TokenRetryTask on the same timer one second later, until the retry count runs out.
 * Every fetch goes through the synchronized refreshToken, so the first thread and the timer tasks
 * never fetch at the same time. Callers read the token through getToken, which returns at once and
 * queues an EmptyTokenCheckTask when the token is empty or older than nine minutes.
 */
package com.melsalio.cognitive.speech.service;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.HostApplication;

import java.net.HttpURLConnection;

class AccessTokenManager {

    /**
     * Null before the first successful fetch and again while each request runs, because
     * requestToken clears it first; EmptyTokenCheckTask reads it directly.
     */
    String accessToken;
    TimerTask refreshTask = new TokenRefreshTask(this);

    /**
     * Time of the last successful fetch in milliseconds; it stays zero until then, so getToken
     * treats the token as expired.
     */
    private long tokenTime;
    private Timer timer;
    private Credentials subscription;
    private static AccessTokenManager instance;
    /**
     * Retries left after a failed fetch; every success sets it back to 10.
     */
    private int retryCount;

    private AccessTokenManager(String subscriptionId) {

        if (TextUtils.isEmpty(subscriptionId) || !subscriptionId.contains(" = ")) {
            throw new IllegalArgumentException("Illegal Key");
        }

        // Splits at the first " = " and skips its three characters, so "k = r" gives "k" and "r".
        int i = subscriptionId.indexOf(" = ");
        this.subscription = new Credentials(subscriptionId.substring(0, i), subscriptionId.substring(i + 3));

        this.retryCount = 10;
        logInfo("Init try fetch access token");
        Thread thread = new Thread(() -> AccessTokenManager.this.refreshToken());
        try {
            thread.start();
        } catch (Exception e) {
            logError(e);
        }

        this.timer = new Timer();
        // 9 × 60 × 1000 = 540000 ms; the first periodic run also waits this long, leaving the
        // initial fetch to the thread above.
        this.timer.schedule(refreshTask, 60 * 9 * 1000, 60 * 9 * 1000);
    }

    static void log(String msg) {
        logInfo(msg);
    }

    private static void logError(Throwable e) {
        Log.w("DBug", "[Authentication]", e);
    }

    /**
     * Created lazily and then shared; later calls ignore their argument, and the getToken call
     * queues a fetch if none has succeeded yet.
     */
    static AccessTokenManager getInstance(String subscriptionId) {
        if (instance == null) {
            instance = new AccessTokenManager(subscriptionId);
        }
        AccessTokenManager result = instance;
        result.getToken();
        return result;
    }

    private void requestToken() {
        // Cleared first so that a failed request leaves no token, and refreshToken's emptiness
        // check then schedules a retry.
        accessToken = null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(AppPreferences.getSpeechTokenUrl(HostApplication.getContext()));
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Ocp-Apim-Subscription-Key", subscription.subscriptionKey);
            conn.setRequestMethod("POST");
            byte[] data = "".getBytes();

            conn.setRequestProperty("content-length", String.valueOf(data.length));
            conn.connect();

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            // Read response from the input stream and close the streams
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators, so the token is the whole response body with
            // its line breaks removed.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            isr.close();
            is.close();

            this.accessToken = sb.toString();
            this.retryCount = 10;
            this.tokenTime = System.currentTimeMillis();
        } catch (Exception e) {
            logError(e);
        } finally {
            // Also on a failed request, so the connection and its streams are never left open.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    synchronized final void refreshToken() {
        this.requestToken();
        if (!TextUtils.isEmpty(this.accessToken)) {
            logInfo("Access Token fetched");
        } else {
            logInfo("Retry ...");
            // Post-decrement: starting from 10 this allows ten retries, one second apart, before
            // the check fails.
            if (this.retryCount-- > 0 && timer != null) {
                timer.schedule(new TokenRetryTask(this), 1000);
            }
        }
    }

    private static void logInfo(String msg) {
        Log.i("DBug", "[Authentication] " + msg);
    }

    String getToken() {
        // Returns the current value at once, which may be null or stale; the queued check runs 100
        // ms later on the timer thread.
        if (timer != null && (TextUtils.isEmpty(accessToken) || System.currentTimeMillis() - tokenTime > 60 * 9 * 1000)) {
            this.timer.schedule(new EmptyTokenCheckTask(this), 100);
        }
        return accessToken;
    }
}
