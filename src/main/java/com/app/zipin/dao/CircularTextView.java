package com.app.zipin.dao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round badge (the toolbar's cart count): the text is centred on a solid circle that fills the
 * smaller side of the view.
 */
public class CircularTextView extends TextView {
    Paint circlePaint;

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.RED);
        // Centres the text inside the circle drawn below.
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fits the circle to the smaller side, e.g. a 40×24 view gets radius 12 centred at (20,
        // 12).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        // The circle is painted first so the text lands on top of it.
        super.onDraw(canvas);
    }
}
