/*
 * Stops the microphone view's frame animation and shows its first frame again, but only while the
 * view is marked animating; MicrophoneView posts it 1 s after the last audio level.
 */
package com.branovik.hearbysee.view;

import android.graphics.drawable.AnimationDrawable;

class MicrophoneAnimator implements Runnable {
    final MicrophoneView microphoneView;

    MicrophoneAnimator(MicrophoneView microphoneView) {
        this.microphoneView = microphoneView;
    }

    @Override
    public void run() {
        if (microphoneView.animating) {
            microphoneView.animating = false;

            AnimationDrawable backgroundAnim = (AnimationDrawable) this.microphoneView.getBackground();
            backgroundAnim.stop();
            backgroundAnim.selectDrawable(0);
        }
    }
}
