package com.app.zipin.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.app.zipin.dao.ClickbleViewPager;

/**
 * A ClickbleViewPager that moves to the next page every interval ms once started, going back to
 * the first page after the last; that jump is animated only with border animation on. It pauses
 * while detached from the window.
 */
public class AutoScrollViewPager extends ClickbleViewPager {
    long interval = 3000;
    boolean borderAnimation = true;
    boolean autoScroll;
    /**
     * The main looper makes each scroll run on the UI thread, whatever thread calls
     * startAutoScroll.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            // Reposts itself until its callbacks are removed; a changed interval applies from the
            // next post.
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first means a second start does not double the rate.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        // With fewer than two pages nothing moves, but the task keeps reposting.
        if (adapter == null || adapter.getCount() < 2) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
        } else {
            setCurrentItem(0, borderAnimation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only if started before; the first move comes a full interval after reattaching.
        if (autoScroll) {
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the posts while detached; autoScroll stays set so reattaching resumes them.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
