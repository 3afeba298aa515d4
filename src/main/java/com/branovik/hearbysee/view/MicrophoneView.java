/*
 * Shows a frame animation as the microphone background that runs while audio levels keep arriving
 * and stops 1 s after they cease.
 */
package com.branovik.hearbysee.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.branovik.hearbysee.R;

public class MicrophoneView extends AppCompatImageView {
    private Runnable animationRunnable = new MicrophoneAnimator(this);
    /**
     * Shared with MicrophoneAnimator, which clears it when it stops the animation.
     */
    volatile boolean animating = false;

    public MicrophoneView(Context context) {
        this(context, null);
    }

    public MicrophoneView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MicrophoneView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setBackgroundResource(R.drawable.microphone_anim);
    }

    public void onAudioLevel(short[] data, int maxLevel, int anyCache) {
        if (!animating) {
            animating = true;
            ((AnimationDrawable) getBackground()).start();
        }
        // Each call moves the stop to 1 s from now; the level data and other arguments are not
        // read.
        removeCallbacks(animationRunnable);
        postDelayed(animationRunnable, 1000);
    }
}
