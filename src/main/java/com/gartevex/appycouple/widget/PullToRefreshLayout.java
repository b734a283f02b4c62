/*
 * Changes SwipeRefreshLayout touch handling in two ways. Touches are intercepted while a refresh
 * is running, and the layout re-enables itself whenever its size changes.
 */
package com.gartevex.appycouple.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PullToRefreshLayout extends SwipeRefreshLayout {
    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // ignore the gesture while it's actually refreshing
        if (isRefreshing()) {
            // Returning true takes every touch away from the children and skips the parent's own
            // pull handling until refreshing stops.
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {

        // make sure it's enabled
        if (!isEnabled()) {
            // Runs on every size change, so a layout disabled elsewhere is enabled again after its
            // next resize.
            setEnabled(true);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
