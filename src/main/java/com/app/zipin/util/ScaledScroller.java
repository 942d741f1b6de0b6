/*
 * Scroller that scales the duration passed to startScroll by a settable factor, so scale 2.0 turns
 * a 250 ms scroll into 500 ms; the int cast drops any fraction.
 */
package com.app.zipin.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {
    private double scale = 1.0;

    public ScaledScroller (Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * scale));
    }
}
