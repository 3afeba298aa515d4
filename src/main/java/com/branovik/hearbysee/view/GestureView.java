/*
 * A blank view that passes every touch to a GestureDetector. The detector's listener is given this
 * view, so it can read the longPressed flag and the GestureCallback set here.
 */
package com.branovik.hearbysee.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch pad: flings are turned into GestureCallback calls by GestureFlingListener.
 */
public class GestureView extends View {
    /**
     * Package-private, so classes in this package can reach these fields.
     */
    boolean longPressed;
    GestureCallback listener;
    private final GestureDetector detector;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureFlingListener(this));
        // Long-press detection is off, so a held finger produces no onLongPress from the detector.
        detector.setIsLongpressEnabled(false);
    }

    public void setListener(GestureCallback listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes the event, the view's default handling is skipped.
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
