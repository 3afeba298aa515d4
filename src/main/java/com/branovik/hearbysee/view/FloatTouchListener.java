/*
 * Moves the floating button with the finger and treats a touch that stays within 5 px as a tap
 * that opens the panel. Every event first cancels the pending hide and any started animator,
 * restores alpha 0.9 and reposts the hide for 2 s. During a drag the finger's offset from the down
 * point is added to the owner's committed position and applied through a scratch copy of the
 * layout. Only ACTION_UP overwrites that committed position, and ACTION_CANCEL moves the button
 * back to it.
 */
package com.branovik.hearbysee.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class FloatTouchListener implements View.OnTouchListener {
    final FloatSeeView owner;
    float downX;
    float downY;
    boolean moved;
    /**
     * Scratch layout that carries the on-screen position during a drag, so owner.buttonParams
     * keeps the start position that every offset is added to.
     */
    WindowManager.LayoutParams params;

    FloatTouchListener(FloatSeeView owner) {
        this.owner = owner;
        this.params = new WindowManager.LayoutParams();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        owner.handler.removeCallbacks(owner.hideRunnable);
        if (owner.animator != null && owner.animator.isStarted()) {
            owner.animator.cancel();
        }

        if (owner.buttonParams.alpha != 0.9f) {
            owner.buttonParams.alpha = 0.9f;
            if (owner.windowManager != null) {
                owner.windowManager.updateViewLayout(owner.buttonView, owner.buttonParams);
            }
        }
        owner.handler.postDelayed(owner.hideRunnable, 2000);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // True here means the gesture still counts as a tap; ACTION_MOVE clears it.
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                params.copyFrom(owner.buttonParams);
                int dx = (int) (event.getRawX() - downX);
                int dy = (int) (event.getRawY() - downY);
                // Once either axis passes 5 px the gesture stops counting as a tap until the next
                // ACTION_DOWN, even if the finger comes back.
                if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                    moved = false;
                }
                params.x = owner.buttonParams.x + dx;
                params.y = owner.buttonParams.y + dy;
                // Keeps a 5 px margin: with a 1080 px screen and a 132 px button, x stays within
                // 5..943, so a start of 943 dragged 100 px right stays at 943.
                if (params.x < 5) {
                    params.x = 5;
                } else if (params.x > owner.screenWidth - 5 - owner.buttonWidth) {
                    params.x = owner.screenWidth - 5 - owner.buttonWidth;
                }
                if (params.y < 5) {
                    params.y = 5;
                } else if (params.y > owner.screenHeight - 5 - owner.buttonHeight) {
                    params.y = owner.screenHeight - 5 - owner.buttonHeight;
                }
                owner.windowManager.updateViewLayout(owner.buttonView, params);
                break;
            case MotionEvent.ACTION_UP:
                params.copyFrom(owner.buttonParams);
                dx = (int) (event.getRawX() - downX);
                dy = (int) (event.getRawY() - downY);
                params.x = owner.buttonParams.x + dx;
                params.y = owner.buttonParams.y + dy;
                if (params.x < 5) {
                    params.x = 5;
                } else if (params.x > owner.screenWidth - 5 - owner.buttonWidth) {
                    params.x = owner.screenWidth - 5 - owner.buttonWidth;
                }
                if (params.y < 5) {
                    params.y = 5;
                } else if (params.y > owner.screenHeight - 5 - owner.buttonHeight) {
                    params.y = owner.screenHeight - 5 - owner.buttonHeight;
                }
                owner.windowManager.updateViewLayout(owner.buttonView, params);
                owner.buttonParams.x = params.x;
                owner.buttonParams.y = params.y;

                // Opens the panel only for a tap and only if it is not already shown.
                if (moved && !owner.extendsShown) {
                    owner.showOverflowExtends();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                owner.windowManager.updateViewLayout(owner.buttonView, owner.buttonParams);
                break;
        }
        // Always consumes the event, so later events of the same gesture keep arriving here.
        return true;
    }
}
