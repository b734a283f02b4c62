/*
 * A grid adapter that shows local images as square thumbnails and tracks which ones the user has
 * checked. The constructor sizes the columns and thumbnails from the screen width, and
 * updateContents loads the image list. getView builds a fresh MarkableImageView for each cell.
 * handleImageSelectAction toggles a position in selectedPositionList, and getSelectedImageList
 * maps those positions back to items in sourceImageList.
 */
package com.gartevex.appycouple.selectimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gartevex.appycouple.helpers.BitmapSerializationHelper;
import com.gartevex.appycouple.model.LocalImageFileInfo;
import com.gartevex.appycouple.widget.MarkableImageView;

import java.util.ArrayList;

public class SelectImageAdapter extends ArrayAdapter<LocalImageFileInfo>
{
	protected Integer 	numColumns = 1;
	protected final Integer minThumbnailSize = 120;
	protected Integer 	thumbnailSize = minThumbnailSize;
	protected Integer	thumbnailSpacing = 5;
	ArrayList<LocalImageFileInfo> sourceImageList;
	ArrayList<Integer> selectedPositionList = new ArrayList<Integer>();
	final Context context;
	
	public SelectImageAdapter(Context context, int resource)
	{
		super(context, resource);
		
		this.context = context;
		final DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		// Works in dp, so the screen width in pixels is divided by the density.
		float size = displayMetrics.widthPixels / density;
		// Fits as many 120dp cells plus 5dp gaps as possible after one leading gap; for example,
		// 360dp gives 355 / 125 = 2 columns.
		numColumns = (int)((size - thumbnailSpacing) / (minThumbnailSize + thumbnailSpacing));
		// Splits the remaining width evenly and then subtracts one gap; for 360dp, 355 / 2 = 177,
		// and 177 - 5 = 172dp per thumbnail.
		thumbnailSize = (int)((size - thumbnailSpacing) / numColumns) - thumbnailSpacing;
	}

	public Integer getNumColumns() { return numColumns; }
	public Integer getThumbnailSpacing() { return thumbnailSpacing; }
	
	public void updateContents(ArrayList<LocalImageFileInfo> theSourceImageList)
	{
		// Clear off the existing data
		clear();
		
		sourceImageList = theSourceImageList;
		
		addAll(sourceImageList);
	}
	
	public ArrayList<LocalImageFileInfo> getSelectedImageList()
	{
		ArrayList<LocalImageFileInfo> selectedImageList = new ArrayList<LocalImageFileInfo>();
		
		for(Integer position : selectedPositionList)
		{
			// Each stored position is an index into sourceImageList, so the result lists the
			// images in the order they were selected.
			selectedImageList.add(sourceImageList.get(position));
		}
		
		return selectedImageList;
	}
	
	public boolean hasSelectedImages()
	{
		return selectedPositionList.size() > 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ImageView picturesView = null;
		
		picturesView = new MarkableImageView(context);
		picturesView.setTag("position" + position);
		
		// Cells at or past the end of the list are returned as empty views with no bitmap or
		// layout params.
		if (position < sourceImageList.size())
		{
			LocalImageFileInfo photoFileInfo = sourceImageList.get(position);

			// The bitmap is decoded from the Uri's file path on every call, because convertView is
			// never reused.
			Bitmap bitmap = BitmapSerializationHelper.loadCameraBitmapFromFile(photoFileInfo.getFileUri().getPath(), 256);
			picturesView.setImageBitmap(bitmap);

			// Converts the dp thumbnail size to pixels so that each square cell matches the column
			// math done in the constructor.
			int thumbnaiHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thumbnailSize, context.getResources().getDisplayMetrics());

			picturesView.setLayoutParams(new AbsListView.LayoutParams(thumbnaiHeight, thumbnaiHeight));
			picturesView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			picturesView.setPadding(0, 0, 0, 0);
			
			// Sets the check mark from the selection list so that redrawn cells keep their
			// selected state.
			updateImageView(picturesView, position);
		}
		
		return picturesView;
	}
	
	public void handleImageSelectAction(ImageView imgView, Integer position)
	{
		if (selectedPositionList.contains(position))
		{
			// Because position is an Integer, remove(Object) drops the matching value rather than
			// the element at that index.
			selectedPositionList.remove(position);
		}
		else
		{
			selectedPositionList.add(position);
		}
		
		updateImageView(imgView, position);
	}
	
	private void updateImageView(ImageView imgView, Integer position)
	{
		if ( (imgView != null) && (imgView instanceof MarkableImageView) )
		{
			MarkableImageView mImgView = (MarkableImageView)imgView;
			mImgView.setChecked(selectedPositionList.contains(position));
		}
	}
}
