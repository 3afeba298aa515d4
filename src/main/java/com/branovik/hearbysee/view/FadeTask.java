/*
 * Fades the button's window alpha over 500 ms, updating its layout params through the window
 * manager on each animation frame. The animator, params and shown flag all live on the owner.
 */
package com.branovik.hearbysee.view;

import android.animation.ValueAnimator;

/**
 * Fades the floating button from 0.9 to 0.3 once it has not been touched for a while.
 */
class FadeTask implements Runnable {
    final FloatSeeView owner;

    FadeTask(FloatSeeView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cancels any running animation so that two never set the alpha at the same time.
        if (owner.animator != null) {
            owner.animator.cancel();
        }
        owner.animator = ValueAnimator.ofFloat(0.9f, 0.3f);
        owner.animator.setDuration(500);
        owner.animator.addUpdateListener(animation -> {
            // Frames that arrive after the button is hidden change nothing.
            if (owner.buttonShown) {
                owner.buttonParams.alpha = (float) animation.getAnimatedValue();
                owner.windowManager.updateViewLayout(owner.buttonView, owner.buttonParams);
            }
        });
        owner.animator.start();
    }
}
