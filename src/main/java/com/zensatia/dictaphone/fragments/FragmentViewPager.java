/*
 * Grid pager that stops handling a touch gesture once the finger's total vertical travel exceeds
 * its total horizontal travel, which leaves vertical drags to other views. A down event resets the
 * running totals, and both the intercept and touch handlers share them.
 */
package com.zensatia.dictaphone.fragments;

import android.content.Context;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FragmentViewPager extends GridViewPager {
    /**
     * Running sums of absolute movement per axis since the last down event, plus the previous
     * point, all updated in place by isVerticalScroll.
     */
    private float totalDy;


    private float lastX;


    private float totalDx;


    private float lastY;

    public FragmentViewPager(Context context) {
        super(context);
    }

    public FragmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds this move's absolute deltas to the totals and compares them. For example, moves of
     * (3,5) then (4,2) give totalDx 7 and totalDy 7, and the strict comparison treats that tie as
     * horizontal.
     */
    private boolean isVerticalScroll(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        totalDx += Math.abs(x - lastX);
        totalDy += Math.abs(y - lastY);
        lastX = x;
        lastY = y;
        return totalDx < totalDy;
    }

    private void setDownPosition(MotionEvent event) {
        totalDy = totalDx = 0;
        lastX = event.getX();
        lastY = event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setDownPosition(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isVerticalScroll(event))
                    return false;
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setDownPosition(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isVerticalScroll(event))
                    return false;

                break;
        }

        return super.onTouchEvent(event);
    }
}
