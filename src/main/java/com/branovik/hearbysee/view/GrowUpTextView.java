package com.branovik.hearbysee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for a line that keeps growing: while keepGrowUp is set it never shrinks below the
 * widest size it reached, so the bubble doesn't jump as partial text changes.
 */
public class GrowUpTextView extends TextView {
    private boolean keepGrowUp;
    private int maxWidth;

    public GrowUpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeepGrowUp(boolean keepGrowUp) {
        this.keepGrowUp = keepGrowUp;
    }

    public void resetSize() {
        maxWidth = 0;
        setMinWidth(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (keepGrowUp && getMeasuredWidth() > maxWidth) {
            maxWidth = getMeasuredWidth();
            setMinWidth(maxWidth);
        }
    }
}
