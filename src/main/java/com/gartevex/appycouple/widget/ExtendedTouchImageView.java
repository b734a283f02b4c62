/*
 * Adds a listener to a TouchImageView that reports when an animated zoom has finished. It does
 * this by watching the view's state changes, which the parent class drives through setState.
 */
package com.gartevex.appycouple.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ortiz.touch.TouchImageView;

public class ExtendedTouchImageView extends TouchImageView {

    public interface ExtendedTouchImageListener {
        void onZoomDidChanged(ExtendedTouchImageView view);
    }

    private ExtendedTouchImageListener extendedTouchImageListener;

    public ExtendedTouchImageView(Context context) {
        super(context);
    }

    public ExtendedTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExtendedTouchImageListener(ExtendedTouchImageListener listener) {
        this.extendedTouchImageListener = listener;
    }

    /**
     * The check reads this.state before super.setState runs, so it sees the old state. A move from
     * ANIMATE_ZOOM to NONE marks the end of an animated zoom. The listener runs while the view
     * still reports ANIMATE_ZOOM, and the new state is stored only after the callback returns.
     */
    @Override
    protected void setState(State state) {

        if (this.state == State.ANIMATE_ZOOM && state == State.NONE) {

            if (this.extendedTouchImageListener != null) {
                this.extendedTouchImageListener.onZoomDidChanged(this);
            }
        }

        super.setState(state);
    }
}
