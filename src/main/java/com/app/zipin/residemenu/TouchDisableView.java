/*
 * A container that takes its size from the measure specs and stretches a single content view over
 * its whole area, with a flag that, when true, makes it intercept every touch so the content view
 * does not get it.
 */
package com.app.zipin.residemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

class TouchDisableView extends ViewGroup {
 
        private View content;
 
        public TouchDisableView(final Context context, final AttributeSet attributeSet) {
                super(context, attributeSet);
        }

        private boolean touchDisabled = false;

        @Override
        public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
               // Returning true takes the gesture away from the content view and sends it to this
               // view's own onTouchEvent; false lets touches go through normally.
               return touchDisabled;
        }
        
        @Override
        protected void onLayout(final boolean b, final int leftOffset, final int topOffset, final int rightOffset,
                        final int bottomOffset) {
                if (content != null) {
                        // Child coordinates are relative to this view, so the content is placed at
                        // the origin with this view's width and height.
                        content.layout(0, 0, rightOffset - leftOffset, bottomOffset - topOffset);
                }
        }
 
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                // With a zero minimum, getDefaultSize uses the spec's size for AT_MOST and
                // EXACTLY, and zero for UNSPECIFIED.
                final int width = getDefaultSize(0, widthMeasureSpec);
                final int height = getDefaultSize(0, heightMeasureSpec);
                setMeasuredDimension(width, height);
 
                final int contentWidth = getChildMeasureSpec(widthMeasureSpec, 0, width);
                final int contentHeight = getChildMeasureSpec(heightMeasureSpec, 0, height);
                if (content != null) {
                        content.measure(contentWidth, contentHeight);
                }
        }
}
