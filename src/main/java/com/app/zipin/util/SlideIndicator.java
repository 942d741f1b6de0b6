/*
 * setViewPager listens for page changes and redraws with the new selection. setPageCount sets how
 * many dots there are and asks for a new measure and draw. The count is not read from the pager,
 * so callers set it separately. onMeasure asks for four radii per dot, and onDraw centres the row
 * across the full width.
 */
package com.app.zipin.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, centred in the view; the dot of the page shown
 * is filled white, the others grey.
 */
public class SlideIndicator extends View {
    ViewPager viewPager;
    int pageCount;
    int selected;
    float radius;
    Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selected = position;
            invalidate();
        }
    };

    public SlideIndicator(Context context) {
        this(context, null);
    }

    public SlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius is 4 dp in pixels: at density 2.0 that is 8 px, giving 32 px per dot slot.
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        // Unregistering from the old pager stops its page changes from moving this selection.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageListener);
        // Reading the current page lights the right dot before any page change happens.
        selected = viewPager.getCurrentItem();
        invalidate();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three pages at radius 8 ask for 96 px by 32 px plus padding; resolveSize then fits this
        // to the parent's spec.
        int width = (int) (pageCount * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = radius * 4;
        // Width 120, three pages, gap 32: (120 − 96) / 2 + 16 = 28, so the dots sit at 28, 60 and
        // 92.
        float x = (getWidth() - pageCount * gap) / 2f + gap / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            dotPaint.setColor(i == selected ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, y, radius, dotPaint);
        }
    }
}
