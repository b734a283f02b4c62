/*
 * Shows the image gallery as a ViewPager on a secondary display. onCreate inflates the layout and
 * attaches an ImageGalleryAdapter fed by the caller's datasource. onStart subscribes to
 * RemoteImageCache and loads the data, and onStop unsubscribes, so image callbacks only arrive
 * while the presentation is started. Image load events find the matching page by its tag and
 * refresh it through the view pager's queue. The public update methods move their work onto the
 * main looper when they are called from another thread.
 */
package com.gartevex.appycouple.externalscreens;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.imagebrowser.ImageGalleryAdapter;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.widget.ExtendedTouchImageView;
import com.ortiz.touch.ExtendedViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Implements ImageGalleryInterface so that we can reuse app/imagebrowser
// functionality
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class RemotePresentation extends Presentation implements ImageGalleryAdapter.ImageGalleryInterface {
    private static final String LOG_TAG = "RemotePresentation";
    private ExtendedViewPager viewPager;
    private ImageGalleryDatasource galleryDatasource;
    private ImageGalleryAdapter viewPagerAdapter;
    /**
     * Each cache event is posted to viewPager, so the page view is changed on its UI thread
     * whatever thread the event came from.
     */
    private RemoteImageCache.RemoteImageCacheListener loadImageTaskListener = new RemoteImageCache.RemoteImageCacheListener() {
        @Override
        public void onAddToQueued(JSONObject photoInfo) {
            sendUpdateMessage(photoInfo, null, true);
        }

        @Override
        public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean bitmapFromCache) {
            // Bitmaps served from the cache produce no update; only freshly loaded ones refresh
            // the page.
            if (!bitmapFromCache) {
                sendUpdateMessage(photoInfo, bitmap, false);
            }
        }

        @Override
        public void onFailure(JSONObject photoInfo, Throwable error) {
            sendUpdateMessage(photoInfo, null, false);
        }

        private void sendUpdateMessage(JSONObject photoInfo, Bitmap bitmap, boolean isImageLoading) {
            // Without a readable pid the id stays 0 and the lookup below uses the tag "id0".
            Integer pid = 0;
            try {
                pid = photoInfo.getInt("pid");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
            }
            final int photoId = pid;
            viewPager.post(new Runnable() {
                               @Override
                               public void run() {
                                   // If no page that exists now carries this tag, or it is not an
                                   // ExtendedTouchImageView, the update is dropped.
                                   View pageView = viewPager.findViewWithTag("id" + photoId);
                                   if (pageView != null && pageView instanceof ExtendedTouchImageView) {
                                       ExtendedTouchImageView picturesView = (ExtendedTouchImageView)pageView;
                                       viewPagerAdapter.updateImageView(picturesView, bitmap, isImageLoading);
                                   }
                               }
                           }
            );
        }
    };

    public RemotePresentation(Context context, Display display, ImageGalleryDatasource galleryDatasource) {
        super(context, display);
        this.galleryDatasource = galleryDatasource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remote_display);

        // Initialize the image gallery
        viewPager = (ExtendedViewPager) findViewById(R.id.remote_imagegallery);
        // viewPager and viewPagerAdapter stay null until this runs, so the update methods need the
        // presentation to have been shown first.
        viewPagerAdapter = new ImageGalleryAdapter(getContext(), this);
        viewPager.setAdapter(viewPagerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        RemoteImageCache.get().addImageListener(loadImageTaskListener);
        // Reloads on each start so the gallery matches the datasource as it is at that moment.
        updateDataset();
    }

    @Override
    protected void onStop() {
        RemoteImageCache.get().removeListener(loadImageTaskListener);
        super.onStop();
    }

    public void updateDataset() {
        // Off the main thread the adapter change is posted to the main looper and applied later,
        // and on the main thread it happens at once; either way the datasource is read when the
        // change runs, not when it is posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    viewPagerAdapter.setGalleryData(galleryDatasource.getGalleryData());
                    viewPagerAdapter.notifyDataSetChanged();
                }
            };
            mainHandler.post(myRunnable);
        } else {
            viewPagerAdapter.setGalleryData(galleryDatasource.getGalleryData());
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    public void updateViewPagerPosition(final Integer position, final boolean animated) {
        // Uses the same thread handling as updateDataset, so a call from another thread changes
        // the page later, not before returning.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position, animated);
                }
            };
            mainHandler.post(myRunnable);
        } else {
            viewPager.setCurrentItem(position, animated);
        }
    }

    //
    // START ImageGalleryInterface
    //
    @Override
    public void updateControls() {
        // Do nothing
    }

    /**
     * None of the gallery callbacks affect the remote screen; a tap is always answered with false.
     */
    @Override
    public boolean onImageSingleTapConfirmed(MotionEvent e) {
        // Do nothing
        return false;
    }

    @Override
    public void onImageZoomed(boolean isMinZoom) {
        // Do nothing
    }
    //
    // END ImageGalleryInterface
    //

    public interface ImageGalleryDatasource {
        /**
         * Called on every updateDataset run to supply the full current gallery as a JSONArray.
         */
        JSONArray getGalleryData();
    }
}
