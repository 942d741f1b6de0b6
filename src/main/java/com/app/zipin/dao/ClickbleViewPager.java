/*
 * Passes every touch through a GestureDetector before normal ViewPager handling, so paging still
 * works while taps are reported as the index of the current page.
 */
package com.app.zipin.dao;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that reports a tap (not a swipe) on its current page to an OnItemClickListener.
 */
public class ClickbleViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    OnItemClickListener onItemClickListener;
    GestureDetector tapDetector;

    public ClickbleViewPager(Context context) {
        this(context, null);
    }

    public ClickbleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap before any page is shown reports nothing.
                if (onItemClickListener != null && getAdapter() != null && getAdapter().getCount() > 0) {
                    onItemClickListener.onItemClick(getCurrentItem());
                }
                // onSingleTapUp fires only when the finger lifts without a scroll or long press,
                // so swipes never count as clicks.
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's return value is ignored and super always gets the event, so tap detection
        // never stops the pager from scrolling.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
