/*
 * Draws a filled orange arrow fitted to the view's bounds and turned by the angle given to
 * setAngle. Because setAngle redraws through postInvalidate, it may be called from any thread.
 */
package com.branovik.hearbysee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arrow pointing where the accessory hears the speaker: 0 degrees points up, angles turn
 * clockwise.
 */
public class ArrowView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw and reset first, so shapes from earlier frames don't build up.
     */
    private final Path arrow = new Path();
    private float angle;

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
    }

    public void setAngle(float angle) {
        this.angle = angle;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        arrow.reset();
        // The tip is at top centre, the head reaches down to half height, and the shaft is 20% of
        // the width wide and runs to the bottom; a 100x200 view gives tip (50,0) and head corners
        // (80,100) and (20,100).
        arrow.moveTo(w / 2, 0);
        arrow.lineTo(w * 0.8f, h / 2);
        arrow.lineTo(w * 0.6f, h / 2);
        arrow.lineTo(w * 0.6f, h);
        arrow.lineTo(w * 0.4f, h);
        arrow.lineTo(w * 0.4f, h / 2);
        arrow.lineTo(w * 0.2f, h / 2);
        arrow.close();
        canvas.save();
        // The rotation is about the view's centre, and save and restore keep it from affecting
        // later drawing on the same canvas.
        canvas.rotate(angle, w / 2, h / 2);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
