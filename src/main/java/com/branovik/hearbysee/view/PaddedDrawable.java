/*
 * A GradientDrawable whose reported padding is set by the caller, not derived from its shape.
 */
package com.branovik.hearbysee.view;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class PaddedDrawable extends GradientDrawable {
    private Rect padding = new Rect(0, 0, 0, 0);

    public void setPadding(int left, int top, int right, int bottom) {
        this.padding.set(left, top, right, bottom);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(this.padding);
        return true;
    }
}
