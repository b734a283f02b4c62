/*
 * Relative layout for one grid thumbnail cell. Once inflated from XML, it finds its markable image
 * and progress bar children by id and exposes them through getters.
 */
package com.gartevex.appycouple.thumbnailbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.widget.MarkableImageView;

public class GalleryThumbnailItemLayout extends RelativeLayout {
	MarkableImageView  imgView;
	ProgressBar progressBar;
	

	public GalleryThumbnailItemLayout(Context context) {
		super(context);
	}

	public GalleryThumbnailItemLayout(Context context, AttributeSet attrs) {
	       super(context, attrs);
	}

	public GalleryThumbnailItemLayout(Context context, AttributeSet attrs, int defStyle) {
	       super(context, attrs, defStyle);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Children exist only after inflation finishes, so the lookups happen here. Before this
		// point both getters return null.
		this.imgView = (MarkableImageView) findViewById(R.id.item_markable_image);
		this.progressBar = (ProgressBar) findViewById(R.id.item_progress);
		
	}
	
	public MarkableImageView getImgView() {
		return imgView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	
	
	
}
