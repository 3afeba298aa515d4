/*
 * Shows a full-screen logo for two seconds, then opens LoginActivity and finishes.
 */
package com.branovik.hearbysee;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SplashActivity extends AppCompatActivity {
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        //fullscreen
        findViewById(R.id.logo_view)
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Handler is made on each resume, so onPause clears the one holding the current
        // timer.
        handler = new Handler(getMainLooper());
        // Posted on each resume with a 2000 ms delay and removed on pause; the splash finishes
        // once the login screen is started.
        handler.postDelayed(() -> {
            Intent it = new Intent(SplashActivity.this, LoginActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }, 2000L);
    }

    @Override
    protected void onPause() {
        // Removing every pending callback on pause stops the login screen from opening while the
        // splash is in the background; the next onResume posts a fresh one with a new two-second
        // wait.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

}
