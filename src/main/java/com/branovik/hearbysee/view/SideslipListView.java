/*
 * Handles swipes in onTouchEvent before falling back to normal ListView scrolling and clicks. A
 * down records the touched row and closes any other open row. A move longer than the touch slop,
 * and more horizontal than vertical, starts a swipe that scrolls that row's content with the
 * finger, clamped to the width of its last child. On release the row snaps fully open if at least
 * half is revealed, otherwise shut, and openRow tracks the single open row.
 */
package com.branovik.hearbysee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows slide left under a horizontal swipe to reveal the button at their end (the
 * delete button). While a row is open, or a swipe is under way, items don't take clicks.
 */
public class SideslipListView extends ListView {
    private final int touchSlop;
    private float downX, downY;
    private View touchedRow;
    private View openRow;
    private boolean swiping;
    private int startScroll;

    public SideslipListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Returns the width of the row's last child, which is the part the slide reveals. It is 0 for
     * a row that isn't a ViewGroup or has no children, so such a row can't slide.
     */
    private static int menuWidth(View row) {
        if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() == 0) {
            return 0;
        }
        ViewGroup group = (ViewGroup) row;
        return group.getChildAt(group.getChildCount() - 1).getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                int position = pointToPosition((int) downX, (int) downY);
                // pointToPosition gives an adapter position, and subtracting the first visible
                // position turns it into a child index; position 12 with first visible 10 is child
                // 2.
                touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                if (openRow != null && touchedRow != openRow) {
                    closeMenu();
                }
                // Starting from the row's current scroll lets a swipe on an already open row move
                // it back from fully open.
                startScroll = touchedRow == null ? 0 : touchedRow.getScrollX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves left, which scrolls the content left and reveals
                // the menu.
                float dx = downX - event.getX();
                if (!swiping && touchedRow != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                }
                if (swiping) {
                    // With a 120 px menu, a start of 0 and a finger 150 px to the left, the scroll
                    // is clamped to 120; moving right past the start clamps it to 0.
                    int x = (int) Math.max(0, Math.min(menuWidth(touchedRow), startScroll + dx));
                    touchedRow.scrollTo(x, 0);
                    // Consuming the move keeps the list from scrolling vertically during the
                    // swipe.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    swiping = false;
                    int width = menuWidth(touchedRow);
                    // The half-way rule: with a 120 px menu a scroll of 60 opens the row and 59
                    // closes it. The width > 0 test keeps a row with no menu from being marked
                    // open.
                    if (touchedRow.getScrollX() * 2 >= width && width > 0) {
                        touchedRow.scrollTo(width, 0);
                        openRow = touchedRow;
                    } else {
                        touchedRow.scrollTo(0, 0);
                        openRow = null;
                    }
                    // Consuming the release skips ListView's own handling, so the end of a swipe
                    // isn't taken as a tap.
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean canClickItem() {
        return openRow == null && !swiping;
    }

    public void closeMenu() {
        // Does nothing when no row is open.
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }
}
