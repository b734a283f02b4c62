/*
 * Relative layout for one image browser item that, once inflated, finds its touch image view and
 * progress bar by id and hands them to the code that fills the item.
 */
package com.gartevex.appycouple.imagebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.widget.ExtendedTouchImageView;

/**
 * Layaout container for gallery image item in the image browser.
 */
public class ImageGalleryItemLayout extends RelativeLayout {
    ExtendedTouchImageView imgView;
    ProgressBar progressBar;

    public ImageGalleryItemLayout(Context context) {
        super(context);
    }

    public ImageGalleryItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGalleryItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imgView = (ExtendedTouchImageView) findViewById(R.id.item_touch_image);
        progressBar = (ProgressBar) findViewById(R.id.item_progress);
    }

    public ExtendedTouchImageView getImgView() {
        return imgView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
