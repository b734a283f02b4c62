/*
 * Supplies grid cells for a JSON array of photo objects and sizes square thumbnails to fit the
 * screen width. The constructor works out the column count and thumbnail size once from the
 * display metrics. Until setGalleryData supplies an array, getCount reports zero. Each getView
 * builds a new ImageView, asks the shared remote image cache for the thumbnail, and shows a
 * loading drawable when no bitmap comes back.
 */
package com.gartevex.appycouple.thumbnailbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.RemoteImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridArrayAdapter extends ArrayAdapter implements View.OnClickListener {

	private static final String LOG_TAG = "GridArrayAdapter";

	protected Context context;  //!< the context to use
	/**
	 * Null until setGalleryData is called; each position indexes straight into this array.
	 */
	private JSONArray data = null; // the gallery data for the adapter
	
	//calculated values
	protected Integer numColumns = 1; //!< number of columns to show for the grid
	
	protected final Integer minThumbnailSize = 90;  //!< min dp size for thumbnail
	protected Integer thumbnailSize = minThumbnailSize; //!< size to use for thumbnail

	protected Integer thumbnailSpacing = 5;  //!< dp between thumbnails
	
	
	
	public GridArrayAdapter(Context context, int resource) {
		super(context, resource);
        this.context = context;
        
        //determine appropriate number of columns and related sizes
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;

        // Fits as many thumbnail-plus-spacing slots as the width minus one leading gap allows,
        // then widens the thumbnails to share the leftover space. For example, at 360dp:
        // (360-5)/95 = 3.73 gives 3 columns, and (int)(355/3) - 5 gives 113dp per thumbnail.
        this.numColumns = (int)( (dpWidth - thumbnailSpacing) / (minThumbnailSize + thumbnailSpacing) );
        this.thumbnailSize = (int)( (dpWidth - thumbnailSpacing) / numColumns) - thumbnailSpacing;
        
	} 
	
	//number of columns computed from the screen width
	public Integer getNumColumns() {
        return numColumns;
	}
	
	
	public Integer getThumbnailSpacing() {
		return thumbnailSpacing;
	}
	
	/**
	 * Only swaps the array reference; no data-change notification is sent from here.
	 */
	public void setGalleryData(JSONArray galleryData) {
		data = galleryData;
	}
	
	@Override
	public int getCount() {
		return (data == null) ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		return this.getPhotoInfo(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id keeps its meaning only while the array order
		// stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgView = new ImageView(this.context);
		JSONObject photoObj = this.getPhotoInfo(position);
		updateImageViewWithPhoto(imgView, photoObj);
			
		return imgView;
	}
	

	

	@Override
	public void onClick(View v) {
		
		return;
	}

	
	protected void updateImageViewWithPhoto (ImageView imgView, JSONObject photoObj) {
		// The flag sits in a holder object because the anonymous listener can only capture final
		// locals but still has to set the value.
		class BooleanHolder { public boolean value; }
		final BooleanHolder isImageLoading = new BooleanHolder();
		isImageLoading.value = false;
		
		//listen to remote image cache for progress
		RemoteImageCache.RemoteImageCacheListener getImageListener = new RemoteImageCache.RemoteImageCacheListener() {
			
			@Override
			public void onAddToQueued(JSONObject requestedPhoto) {
				// Records that the cache queued a download for this photo.
				isImageLoading.value = true;
			}

			@Override
			public void onSuccess(JSONObject requestedPhoto, Bitmap bitmap, boolean fromDisk) {
			}
			
			@Override
			public void onFailure(JSONObject requestedPhoto, Throwable error) {
			}
		};
		
		//get the thumbnail bitmap, queueing a download if it is not cached
		Bitmap bitmap = null;
		// The flag is read right after this call returns and the listener is then removed. So only
		// a queue notification delivered during the call changes the placeholder choice.
		bitmap =  RemoteImageCache.get().getThumbnail(photoObj, true, 256, 256, getImageListener);
		
		RemoteImageCache.get().removeListener(getImageListener);

		updateImageView(imgView, bitmap, isImageLoading.value, photoObj);
		

		// Converts the dp size to pixels, so 113dp at density 2.0 becomes 226px. That value is
		// used for both width and height, which keeps the cell square.
		int thumbWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, thumbnailSize, this.context.getResources().getDisplayMetrics());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(thumbWidth, thumbWidth);	
		imgView.setLayoutParams(params);
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgView.setPadding(0, 0, 0, 0); // no padding for now
	}
	

	
	protected void updateImageView(ImageView imgView, Bitmap bitmap, boolean isImageLoading, JSONObject photoObj) {
		
		// When no bitmap is available, the bundled loading drawable is decoded and shown in its
		// place.
		if (bitmap == null) {
			if (isImageLoading) {
				bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thumbnail_loading);
			}
			else {
				bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thumbnail_loading);
			}	
		}
		imgView.setImageBitmap(bitmap);

	}

	/**
	 * Expects data to have been set. After logging, it returns null when the index is out of range
	 * or the entry is not a JSON object.
	 */
	protected JSONObject getPhotoInfo(int position) {
		JSONObject photoInfo = null;
		
		try {
			photoInfo = data.getJSONObject(position);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
		}
		
		return photoInfo;
	}
	
	/**
	 * Reads the "pid" field of the entry at this position. It falls back to 0 when the entry or
	 * the field is missing or cannot be read as an int.
	 */
	protected Integer getPhotoId(int position) {
		Integer pid = 0;
		
		try {
			pid = data.getJSONObject(position).getInt("pid");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
		}
		
		return pid;
	}
	
	
}
