/*
 * Pages through a JSON array of photo records, one zoomable image per page. instantiateItem asks
 * RemoteImageCache for each bitmap, showing a placeholder and a progress bar when the image is
 * queued, and tags the page with "id" plus its pid. getItemPosition reads that tag back so that
 * pages whose pid has left the data are dropped when the pager refreshes. Taps and zoom changes
 * are passed to the gallery held through a weak reference, which is checked before each call.
 * setGalleryData replaces the array that getCount and the lookups read.
 */
package com.gartevex.appycouple.imagebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.widget.ExtendedTouchImageView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGalleryAdapter extends PagerAdapter {

    // *********************************************************************************************************************************************************
    // Constants

    // Types
    public interface ImageGalleryInterface {
        void updateControls();
        /**
         * The returned value becomes the result of onSingleTapConfirmed, so true marks the tap as
         * consumed.
         */
        boolean onImageSingleTapConfirmed(MotionEvent e);
        void onImageZoomed(boolean isZoomed);
    };

    private static final String LOG_TAG = "ImageGalleryAdapter";

    // *********************************************************************************************************************************************************
    // Data

    // The view information
    private Context context;
    /**
     * Because the reference is weak, the adapter does not keep the gallery alive; every use calls
     * get() and skips the call when it returns null.
     */
    private WeakReference<ImageGalleryInterface> imageGalleryActivity;

    // All the image data:
    private JSONArray galleryData = null;

    // *********************************************************************************************************************************************************
    // Initialization and shutdown methods

    public ImageGalleryAdapter(Context context, ImageGalleryInterface imageGalleryActivity) {
        this.context = context;
        this.imageGalleryActivity = new WeakReference<ImageGalleryInterface>(imageGalleryActivity);
    }

    // *********************************************************************************************************************************************************
    // PagerAdapter methods

    @Override
    public int getCount() {
        // Without data the pager shows zero pages.
        return (galleryData == null) ? 0 : galleryData.length();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // Holder so the listener can report whether the image was queued for loading
        class BooleanHolder {
            /**
             * An anonymous listener can capture only effectively final locals, so this holder lets
             * the callback write the flag.
             */
            public boolean value;
        }

        // Pull up the photo information
        final BooleanHolder isImageLoading = new BooleanHolder();
        isImageLoading.value = false;
        // The flag is read right after getImage returns, so only a call to onAddToQueued made
        // during getImage affects the progress bar; success and failure are ignored here.
        final RemoteImageCache.RemoteImageCacheListener getImageListener = new RemoteImageCache.RemoteImageCacheListener() {
            @Override
            public void onAddToQueued (JSONObject photoInfo) {
                isImageLoading.value = true;
            }
            @Override
            public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean wasLoadedFromCache) {
            }
            @Override
            public void onFailure(JSONObject photoInfo, Throwable error) {
            }
        };
        JSONObject photoInfo = getPhotoInfo(position);
        // A missing pid yields 0, which makes the tag "id0".
        Integer photoId = getPhotoId(position);
        Bitmap bitmap = RemoteImageCache.get().getImage(photoInfo, true, getImageListener);
        // The listener is removed at once, so it sees only what getImage reported during the call.
        RemoteImageCache.get().removeListener(getImageListener);

        // The controls are refreshed after each page is built, provided the gallery still exists.
        if(this.imageGalleryActivity.get() != null) {
            this.imageGalleryActivity.get().updateControls();
        }

        // Initialize the custom layout
        ImageGalleryItemLayout customLayout = (ImageGalleryItemLayout) LayoutInflater.from(context).inflate(R.layout.gallery_image_item, container, false);

        // Get the ImageView element
        ExtendedTouchImageView picturesView = customLayout.getImgView();

        // Set the tag equal to the photo ID
        picturesView.setTag("id" + photoId);
        picturesView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // When the gallery is gone, false leaves the tap unconsumed.
                return (imageGalleryActivity.get() != null) ? imageGalleryActivity.get().onImageSingleTapConfirmed(e) : false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are never consumed here.
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        picturesView.setExtendedTouchImageListener(new ExtendedTouchImageView.ExtendedTouchImageListener() {
            @Override
            public void onZoomDidChanged(ExtendedTouchImageView image) {
                if(imageGalleryActivity.get() != null) {
                    boolean isZoomed = image.isZoomed();
                    imageGalleryActivity.get().onImageZoomed(isZoomed);
                }
            }
        });

        // Update the image
        updateImageView(picturesView, bitmap, isImageLoading.value);

        // The layout fills the container, and the layout itself is returned as the page key that
        // isViewFromObject compares against.
        container.addView(customLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return customLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check suffices because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object){
        int position = super.getItemPosition(object);

        // Get the photo ID
        try {
            String idTag = (String) ((View)object).getTag();
            // Example: the tag "id42" becomes "42" and then 42. A non-View object, a missing tag
            // or a non-numeric remainder throws, and the catch turns that into POSITION_NONE.
            int id = Integer.parseInt(idTag.replaceAll("id", ""));
            // POSITION_NONE means no element has this pid any more, and makes the pager drop the
            // page on the next notifyDataSetChanged. Otherwise the default POSITION_UNCHANGED is
            // kept.
            if (getPosition(id) == POSITION_NONE) {
                position = POSITION_NONE;
            }

        }
        catch (Exception ex) {
            // Any failure to read the tag drops the page rather than keeping a page that cannot be
            // identified.
            position = POSITION_NONE;
        }
        return position;
    }

    // *********************************************************************************************************************************************************
    // Helper methods for loading images

    public void updateImageView(ImageView imgView, Bitmap bitmap, boolean isImageLoading) {
        // A null bitmap is swapped for the loading thumbnail before it is displayed.
        Bitmap processedImage = processBitmap(bitmap, isImageLoading);
        imgView.setImageBitmap(processedImage);

        // Get the root view
        if (imgView.getParent() != null && imgView.getParent() instanceof ImageGalleryItemLayout) {
            ImageGalleryItemLayout customLayout = (ImageGalleryItemLayout) imgView.getParent();
            ProgressBar progressBar = customLayout.getProgressBar();
            progressBar.setVisibility(isImageLoading ? View.VISIBLE : View.GONE);
        }
    }

    public Bitmap processBitmap(Bitmap bitmap, boolean isImageLoading) {
        if (bitmap == null) {
            // Each call decodes the thumbnail from resources afresh whenever no bitmap is given.
            bitmap = isImageLoading ? BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_loading)
                    : BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_loading);
        }

        // Return the bitmap:
        return bitmap;
    }

    // *********************************************************************************************************************************************************
    // Data accessor
    public void setGalleryData(JSONArray galleryData) {
        // Save the gallery data
        this.galleryData = galleryData;
    }

    protected JSONObject getPhotoInfo(int position) {
        JSONObject photoInfo = null;
        try {
            // Expects galleryData to have been set. An entry that cannot be read as an object is
            // logged and yields null.
            photoInfo = galleryData.getJSONObject(position);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }
        return photoInfo;
    }

    protected Integer getPhotoId(int position) {
        // The result defaults to 0 when the entry or its "pid" cannot be read.
        Integer pid = 0;
        try {
            pid = galleryData.getJSONObject(position).getInt("pid");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }

        return pid;
    }

    /**
     * Linear scan that returns the first index with a matching pid, so duplicates resolve to the
     * earliest. Unreadable entries are skipped, and POSITION_NONE is returned when none match.
     */
    protected Integer getPosition(int pid) {
        Integer index = 0;
        while (index < galleryData.length()) {
            // For each item, get the photo pid:
            try {
                JSONObject jsonObject = galleryData.getJSONObject(index);
                try {
                    Integer itemPid = jsonObject.getInt("pid");
                    // Because pid is autoboxed, equals compares values. Example: with pids [7, 9,
                    // 7], looking up 7 returns index 0.
                    if (itemPid.equals(pid)) {
                        return index;
                    }
                } catch (JSONException e) {
                    // A missing or non-integer pid skips only this entry.
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                // An entry that is not an object is skipped, and the scan continues.
                e.printStackTrace();
            }

            index = index + 1;
        }

        // POSITION_NONE is negative, so it can never be confused with a real index, and
        // getItemPosition compares against it.
        return POSITION_NONE;
    }

}
