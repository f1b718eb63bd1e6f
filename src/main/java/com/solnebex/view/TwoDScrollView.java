package com.solnebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child that may be larger than itself in both directions and scrolls it by dragging.
 * Taps reach the child; a drag past the touch slop is taken over for scrolling while it is enabled.
 */
public class TwoDScrollView extends FrameLayout {
    private boolean mEnableScrolling = true;
    private final int mTouchSlop;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop is the distance a finger may move before a tap counts as a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableScrolling(boolean enableScrolling) {
        mEnableScrolling = enableScrolling;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // The child keeps a fixed size from its layout and is otherwise measured without limits, so
        // it can be larger than this view.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With an unspecified parent, MATCH_PARENT and WRAP_CONTENT become UNSPECIFIED, while an
        // exact layout size stays EXACTLY.
        child.measure(getChildMeasureSpec(unspecified, 0, child.getLayoutParams().width), getChildMeasureSpec(unspecified, 0, child.getLayoutParams().height));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            // The child fills at least the visible area.
            View child = getChildAt(0);
            int width = Math.max(child.getMeasuredWidth(), getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
            int height = Math.max(child.getMeasuredHeight(), getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
            // The child is measured again exactly, so its size is at least the area inside the
            // padding.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mEnableScrolling) {
            // While disabled nothing is intercepted, and every touch goes to the child.
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop counts from the down point; once it is passed, the last position is
                // reset so that scrolling starts without a jump.
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                break;
            default:
                // Up, cancel and other actions end the drag, so the next gesture starts as a tap.
                mDragging = false;
        }
        // Returning true hands the rest of the gesture to onTouchEvent, and the child receives
        // ACTION_CANCEL.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnableScrolling) {
            // While disabled, false passes the events on to the parent.
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mLastY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moving the finger left gives a positive dx, so the content follows the finger.
            int dx = (int) (mLastX - ev.getX());
            int dy = (int) (mLastY - ev.getY());
            // Only whole pixels are consumed, so slow drags do not lose their fractions.
            mLastX -= dx;
            // Last x 100.7, now 98.2: dx = (int) 2.5 = 2 and mLastX becomes 98.7, so 0.5 carries
            // over.
            mLastY -= dy;
            scrollBy(dx, dy);
        }
        // True keeps the rest of the gesture here even when the touch lands on nothing clickable.
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            // Keeps the child's edges inside the visible area.
            View child = getChildAt(0);
            // scrollBy ends here too, so drags are clamped. A child 1200 wide in a view 800 wide
            // with no padding allows x from 0 to 400.
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth() + getPaddingLeft() + getPaddingRight()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight() + getPaddingTop() + getPaddingBottom()));
        }
        super.scrollTo(x, y);
    }
}
