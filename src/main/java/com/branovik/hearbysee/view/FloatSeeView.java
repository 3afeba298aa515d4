/*
 * Shows a floating overlay for the recognition screen as two alternative windows added through the
 * WindowManager: a small draggable button and a panel below the status bar that hosts a
 * NormalSeeView. showOverflowButton detaches the panel and attaches the button, and
 * showOverflowExtends does the reverse. The buttonShown and extendsShown flags record which
 * windows are attached, so a view is removed only when present and never added twice. A tap on the
 * button, detected by FloatTouchListener, opens the panel, and a click on the panel's root goes
 * back to the button; the SeeCallbacks methods forward to the inner view.
 */
package com.branovik.hearbysee.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.branovik.hearbysee.R;

public class FloatSeeView implements SeeCallbacks {

    int screenWidth;
    int screenHeight;
    private int statusBarHeight;
    WindowManager windowManager;

    View buttonView;
    int buttonWidth;
    int buttonHeight;
    WindowManager.LayoutParams buttonParams;
    boolean buttonShown;

    private View extendsView;
    private NormalSeeView seeView;
    private WindowManager.LayoutParams extendsParams;
    private Context context;
    /**
     * Posted 2000 ms after the button appears; FloatTouchListener removes and reposts it on every
     * touch, so it runs only after 2 s without touches.
     */
    Runnable hideRunnable = new FadeTask(this);
    Handler handler;
    ValueAnimator animator;
    boolean extendsShown;

    public FloatSeeView(Context context) {
        this.context = context;
        // Bound to the main looper, so the delayed hideRunnable runs on the UI thread whichever
        // thread builds this object.
        this.handler = new Handler(this.context.getMainLooper());
        init();
    }

    private void logError(Throwable e) {
        Log.w("DBug", "[FloatSeeView]", e);
    }

    private void logInfo(String message) {
        Log.i("DBug", "[FloatSeeView] " + message);
    }

    @SuppressLint("InflateParams")
    private void init() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        float density = metrics.density;
        // The button is 48 dp square; with density 2.75 that is (int) 132.0 = 132 px per side.
        buttonWidth = (int) (density * 48.0f);
        buttonHeight = (int) (48.0f * density);

        // A 24 dp fallback, replaced by the platform's own status bar dimension when the
        // reflective lookup works; the three caught reflection failures leave the fallback in
        // place.
        statusBarHeight = (int) (density * 24.0f);
        logInfo("Status bar height: " + statusBarHeight);
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            int resourceId = clazz.getField("status_bar_height").getInt(null);
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            logInfo("Got status bar height: " + statusBarHeight);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            logError(e);
        }

        extendsView = LayoutInflater.from(context).inflate(R.layout.overflow_extends, null);
        seeView = extendsView.findViewById(R.id.normal_see_view);
        // Called after inflation, so the inner view can pass the float flag on to its common-words
        // list, which exists by then.
        seeView.setShowAsFloat(true);
        // Clicking the panel background collapses the overlay back to the button.
        extendsView.setOnClickListener((view) -> {
            if (extendsShown) {
                showOverflowButton();
            }
        });

        buttonView = LayoutInflater.from(context).inflate(R.layout.overflow_button, null);
        buttonView.setOnTouchListener(new FloatTouchListener(this));
    }

    /**
     * refresh calls this too, so a refresh collapses an open panel; when the button is already
     * attached it returns before the hide timer is restarted.
     */
    private void showOverflowButton() {
        logInfo("showOverflowButton");
        if (windowManager == null) {
            return;
        }
        if (extendsShown) {
            windowManager.removeViewImmediate(extendsView);
            extendsShown = false;
        }
        if (buttonShown) {
            return;
        }
        // Built once and reused, so the position that FloatTouchListener writes back on ACTION_UP
        // survives hiding and re-showing the button.
        if (buttonParams == null) {
            // Android O and later need TYPE_APPLICATION_OVERLAY for app overlays; earlier versions
            // use TYPE_SYSTEM_ALERT.
            buttonParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new WindowManager.LayoutParams(
                    buttonWidth, buttonHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    0, PixelFormat.RGBA_8888) : new WindowManager.LayoutParams(
                    buttonWidth, buttonHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    0, PixelFormat.RGBA_8888);
            buttonParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // Not focusable and not touch-modal, so the button takes no keyboard focus and touches
            // outside its small window reach the windows behind it.
            buttonParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            buttonParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            buttonParams.gravity = Gravity.TOP | Gravity.START;
            // Starts 5 px from the right edge and a third of the way down; on a 1080 x 1920 screen
            // with a 132 px button that is x = 943, y = 640.
            buttonParams.x = screenWidth - buttonWidth - 5;
            buttonParams.y = screenHeight / 3;
            buttonParams.alpha = 0.9f;
        }
        windowManager.addView(buttonView, buttonParams);
        buttonShown = true;
        // Removing first leaves a single pending hide, timed from this moment.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2000);
    }

    /*package*/ final void showOverflowExtends() {
        logInfo("showOverflowExtends");
        if (windowManager == null) {
            return;
        }
        if (buttonShown) {
            windowManager.removeViewImmediate(buttonView);
            buttonShown = false;
        }
        if (extendsShown) {
            return;
        }
        int width = screenWidth;
        // The panel fills the screen below the status bar and is placed at y = statusBarHeight;
        // with 1920 px and a 72 px bar it is 1848 px tall.
        int height = screenHeight - statusBarHeight;

        seeView.setActive(true);
        ViewGroup.LayoutParams params = seeView.getLayoutParams();
        // The inner view gets half the full screen height, e.g. 960 px of 1920, whatever the panel
        // height.
        params.height = (int) (screenHeight / 2f);
        seeView.setLayoutParams(params);

        if (extendsParams == null) {
            extendsParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new WindowManager.LayoutParams(
                    width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    0, PixelFormat.RGBA_8888) : new WindowManager.LayoutParams(
                    width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    0, PixelFormat.RGBA_8888);
            // Unlike the button, the panel omits FLAG_NOT_FOCUSABLE, so its text field can take
            // focus, and ADJUST_RESIZE lets the window shrink for the soft keyboard.
            extendsParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            extendsParams.gravity = Gravity.TOP | Gravity.START;
            extendsParams.x = 0;
            extendsParams.y = statusBarHeight;
            extendsParams.alpha = 1.0f;
            extendsParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
        windowManager.addView(extendsView, extendsParams);
        extendsShown = true;
    }

    @Override
    public void refresh() {
        showOverflowButton();
    }

    @Override
    public void setStatus(int resId, int level) {
        if (seeView != null) {
            seeView.setStatus(resId, level);
        }
    }

    @Override
    public void showText(String text) {
        if (seeView != null) {
            seeView.showText(text);
        }
    }

    @Override
    public void showResult(String recognised, String translated, String language) {
        if (seeView != null) {
            seeView.showResult(recognised, translated, language);
        }
    }

    @Override
    public void showRecognised(String text, boolean partial, boolean scroll) {
        if (seeView != null) {
            seeView.showRecognised(text, partial, scroll);
        }
    }

    @Override
    public void setActive(boolean recording) {
        if (seeView != null) {
            seeView.setActive(recording);
        }
    }

    @Override
    public void feedAudio(byte[] audio, int length, int format, int sampleRate) {
        // Audio is dropped while only the button is shown.
        if (extendsShown && seeView != null) {
            seeView.feedAudio(audio, length, format, sampleRate);
        }
    }

    @Override
    public void clearScreen() {
        if (seeView != null) {
            seeView.clearScreen();
        }
    }

    @Override
    public boolean isShowing() {
        return buttonShown || extendsShown;
    }

    @Override
    public void hideAll() {
        // Removes whichever windows are attached and clears their flags; does nothing if no
        // WindowManager was obtained.
        if (windowManager != null) {
            if (buttonShown) {
                windowManager.removeViewImmediate(buttonView);
                buttonShown = false;
            }
            if (extendsShown) {
                windowManager.removeViewImmediate(extendsView);
                extendsShown = false;
            }
        }
    }

}
