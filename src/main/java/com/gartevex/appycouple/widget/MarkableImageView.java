package com.gartevex.appycouple.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws a check mark in its top right corner while checked.
 */
public class MarkableImageView extends ImageView {
    private boolean checked = false;
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MarkableImageView(Context context) {
        super(context);
    }

    public MarkableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            float size = Math.min(getWidth(), getHeight()) / 4f;
            float left = getWidth() - size * 1.2f, top = size * 0.2f;
            markPaint.setStyle(Paint.Style.FILL);
            markPaint.setColor(Color.argb(200, 0, 120, 215));
            canvas.drawCircle(left + size / 2, top + size / 2, size / 2, markPaint);
            Path mark = new Path();
            mark.moveTo(left + size * 0.25f, top + size * 0.5f);
            mark.lineTo(left + size * 0.45f, top + size * 0.7f);
            mark.lineTo(left + size * 0.78f, top + size * 0.3f);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(size / 8);
            markPaint.setColor(Color.WHITE);
            canvas.drawPath(mark, markPaint);
        }
    }
}
