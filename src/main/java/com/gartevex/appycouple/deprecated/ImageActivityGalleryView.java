package com.gartevex.appycouple.deprecated;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image cell of the image screen, measured to fit its bitmap's aspect ratio in the space given.
 */
@Deprecated
public class ImageActivityGalleryView extends ImageView {
	private final int bitmapWidth;
	private final int bitmapHeight;

	public ImageActivityGalleryView(Context context, int bitmapWidth, int bitmapHeight) {
		super(context);
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float scale = Math.min((float) MeasureSpec.getSize(widthMeasureSpec) / bitmapWidth,
				(float) MeasureSpec.getSize(heightMeasureSpec) / bitmapHeight);
		setMeasuredDimension(Math.round(bitmapWidth * scale), Math.round(bitmapHeight * scale));
	}
}
