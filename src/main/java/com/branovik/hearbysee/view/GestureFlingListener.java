/*
 * Turns flings on a GestureView into speech-engine callbacks on its listener and clears its
 * longPressed flag. The faster axis picks a pair and the sign picks one of it: right gives
 * onSpeechEngineReady, left onSpeechEngineFinish, down onSpeechEngineStop and up
 * onSpeechEngineCancel, with screen y growing downward.
 */
package com.branovik.hearbysee.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {
    final GestureView gestureView;

    GestureFlingListener(GestureView gestureView) {
        this.gestureView = gestureView;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling slower than 500 in both directions is ignored, and still consumed.
        if (Math.abs(velocityX) <= 500f && Math.abs(velocityY) <= 500f) {
            return true;
        }
        gestureView.longPressed = false;
        // Equal speeds count as vertical; vx = -800, vy = 300 is a left fling and calls
        // onSpeechEngineFinish.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX > 0f) {
                if (gestureView.listener != null) {
                    gestureView.listener.onSpeechEngineReady();
                }
            } else {
                if (gestureView.listener != null) {
                    gestureView.listener.onSpeechEngineFinish();
                }
            }
        } else {
            if (velocityY > 0f) {
                if (gestureView.listener != null) {
                    gestureView.listener.onSpeechEngineStop();
                }
            } else {
                if (gestureView.listener != null) {
                    gestureView.listener.onSpeechEngineCancel();
                }
            }
        }
        return true;
    }
}
