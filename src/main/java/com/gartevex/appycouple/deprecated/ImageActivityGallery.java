package com.gartevex.appycouple.deprecated;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The image screen's Gallery; a single tap calls its no-argument click listener.
 */
@Deprecated
public class ImageActivityGallery extends Gallery {

	public interface OnClickListener {
		void onClick();
	}

	private OnClickListener onClickListener;

	public ImageActivityGallery(Context context) {
		super(context);
	}

	public ImageActivityGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (onClickListener != null) {
			onClickListener.onClick();
		}
		return super.onSingleTapUp(e);
	}
}
