// Stand-in for com.ortiz.touch.TouchImageView (zoomable ImageView), written from this app's callers.
package com.ortiz.touch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    /**
     * FLING is never set in this stub, so a drag stops as soon as the finger lifts, unlike
     * TouchImageView, which lets the image keep gliding after a fling.
     */
    public enum State { NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM }

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    protected State state = State.NONE;
    private float scale = 1f, transX, transY, lastX, lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setState(State.ZOOM);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                setState(State.NONE);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean consumed = doubleTapListener != null && doubleTapListener.onDoubleTap(e);
                if (state == State.NONE) {
                    animateZoom(isZoomed() ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return consumed;
            }
        });
    }

    protected void setState(State state) {
        this.state = state;
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    /** True while zoomed and the image has hidden content on that side; the pager pages otherwise. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed() || getDrawable() == null) {
            return false;
        }
        float width = getDrawable().getIntrinsicWidth() * fitScale() * scale;
        return direction < 0 ? transX < -1 : transX + width > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (state == State.NONE && isZoomed()) {
                    setState(State.DRAG);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == State.DRAG) {
                    transX += event.getX() - lastX;
                    transY += event.getY() - lastY;
                    applyMatrix();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == State.DRAG) {
                    setState(State.NONE);
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void animateZoom(float target, final float focusX, final float focusY) {
        setState(State.ANIMATE_ZOOM);
        ValueAnimator animator = ValueAnimator.ofFloat(scale, target);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> zoomTo((Float) animation.getAnimatedValue(), focusX, focusY));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setState(State.NONE);
            }
        });
        animator.start();
    }

    /** Zooms keeping the image point under the focus in place. */
    private void zoomTo(float newScale, float focusX, float focusY) {
        // A pinch stops hard at 1x and 3x here, while TouchImageView lets a pinch overshoot those
        // limits a little and springs back to them when the fingers lift.
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        transX = focusX - (focusX - transX) * newScale / scale;
        transY = focusY - (focusY - transY) * newScale / scale;
        scale = newScale;
        applyMatrix();
    }

    private float fitScale() {
        Drawable d = getDrawable();
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /** Fits the image in the view, applies the zoom and keeps the image centered or covering the view. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float total = fitScale() * scale;
        transX = clamp(transX, getWidth(), d.getIntrinsicWidth() * total);
        transY = clamp(transY, getHeight(), d.getIntrinsicHeight() * total);
        Matrix matrix = new Matrix();
        matrix.setScale(total, total);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    private static float clamp(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2;
        }
        return Math.min(0, Math.max(viewSize - contentSize, trans));
    }
}
