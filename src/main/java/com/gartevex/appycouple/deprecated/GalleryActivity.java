/*
 * Shows the event gallery as a thumbnail grid, starts ImageActivity for a tapped photo and offers
 * a camera button to approved guests on devices with a camera. Gallery data comes from
 * MainApplication. Each LoadThumbsTask asks RemoteImageCache for 256 by 256 thumbnails on a
 * background thread, and the cache listener posts to a main-thread Handler that refreshes the grid
 * adapter. While the activity is resumed, a broadcast receiver loads the new photo's thumbnail on
 * PhotosUploaded and reloads the whole gallery on GalleryLoaded. onPause unregisters that receiver
 * and detaches the cache listener.
 */
package com.gartevex.appycouple.deprecated;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.Manifest;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.thumbnailbrowser.GridArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GalleryActivity extends PermissionActivity {
    private static final String LOG_TAG = "GalleryActivity";
    private Button                     cameraButton;
    private JSONArray                  galleryData;
    private GridArrayAdapter           gridAdapter;
    private GridView                   gallery;
    private GalleryActivity            activity;
    private PhotoController            photo_controller;
    private BroadcastReceiver          messageReceiver;

    /**
     * Created during construction on the main thread. Every message, whatever its what value,
     * refreshes the adapter there, even when the cache callback fires on the background thread
     * that called getThumbnail.
     */
    private Handler                    updateViewHandler =
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                gridAdapter.notifyDataSetChanged();
            }
        };

    private RemoteImageCache.RemoteImageCacheListener loadThumbsTaskListener =
        new RemoteImageCache.RemoteImageCacheListener() {
            @Override
            public void onAddToQueued(JSONObject photoInfo){
                updateViewHandler.sendEmptyMessage(0);
            }

            @Override
            public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean wasCached) {
                // A thumbnail served with wasCached true posts no refresh; queue additions, fresh
                // loads and failures each post one.
                if (!wasCached) updateViewHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure(JSONObject photoInfo, Throwable error) {
                updateViewHandler.sendEmptyMessage(0);
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept so the anonymous click listener and onActivityResult can pass this activity to the
        // photo controller.
        activity = this;
        super.onCreate(savedInstanceState);

        final MainApplication appContext = (MainApplication)getApplicationContext();
        photo_controller = appContext.getPhotoController();
        galleryData = appContext.getGallery();

        // Runs before gridAdapter exists. Refresh messages are handled on the main thread only
        // after onCreate has returned, and by then the adapter is assigned.
        new LoadThumbsTask().execute(galleryData);

        setContentView(R.layout.gallery);

        //  Setup camera button
        cameraButton = (Button)findViewById(R.id.camera_button);
        // Without a camera no click listener is attached, and setCameraButtonVisibility hides the
        // button's container.
        if(photo_controller.hasCamera()) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The take-photo code passes the bit test in onActivityResult.
                    photo_controller.launchCameraMenuIntent(activity, PhotoController.REQUEST_CODE_TAKE_PHOTO, true);
                }
            });
        }
        setCameraButtonVisibility();

        gallery = (GridView)findViewById(R.id.galleryview);
        gridAdapter = new GridArrayAdapter(this, R.layout.gallery);
        gridAdapter.setGalleryData(galleryData);
        gallery.setAdapter(gridAdapter);
        gallery.setNumColumns(gridAdapter.getNumColumns());

        gallery.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent i = new Intent(appContext, ImageActivity.class);
                    i.putExtra("selected", position);
                    startActivity(i);
                }
            }
        );
    }

    public void setCameraButtonVisibility() {
        // Toggles the button's parent view, so the whole container disappears, not just the
        // button.
        if (photo_controller.hasCamera() && this.cameraUseAuthorized()) {
            ((View) cameraButton.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) cameraButton.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for a non-null guest whose approved value reads as true. A missing guest,
     * a missing key, false, or a value getBoolean rejects all give false; a rejected value is
     * logged first.
     */
    public boolean cameraUseAuthorized() {
        final MainApplication appContext = (MainApplication)getApplicationContext();

        try {
            JSONObject guestJson = appContext.getGuest();

            if (guestJson != null && guestJson.has("approved")) {
                boolean approved = guestJson.getBoolean("approved");

                if (approved) {
                    return true;
                }
            }
        }
        catch (JSONException ex) { Log.e(LOG_TAG, "Error parsing guest json", ex); }
        catch (Exception ex)     { Log.e(LOG_TAG, "General exception reading guest permissions", ex); }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult:[" + requestCode + "][" + resultCode + "][" + data + "]");

        // Each code is tested by masking, so any request code that contains all the bits of either
        // constant matches. Other codes and non-OK results are ignored.
        if (resultCode == RESULT_OK && (((requestCode & PhotoController.REQUEST_CODE_CHOOSE_PHOTO) == PhotoController.REQUEST_CODE_CHOOSE_PHOTO) || ((requestCode & PhotoController.REQUEST_CODE_TAKE_PHOTO) == PhotoController.REQUEST_CODE_TAKE_PHOTO))) {
            photo_controller.handlePhotoTakeActivityResult(this.activity, data, false);
            photo_controller.handlePhotoUploadActivityResult(this.activity);
        }
    }

    @Override
    public void onResume() {
        final MainApplication appContext = (MainApplication)getApplicationContext();

        // Reloaded on every resume because the application's gallery may have been replaced while
        // this activity was hidden.
        galleryData = appContext.getGallery();
        gridAdapter.setGalleryData(galleryData);
        gridAdapter.notifyDataSetChanged();
        new LoadThumbsTask().execute(galleryData);

        // Matches ACTION_MAIN broadcasts; the kind of message is read from the action extra.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //extract our message from intent
                try {
                    String action = intent.getStringExtra("action");

                    if("PhotosUploaded".equals(action)) {
                        runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    gridAdapter.notifyDataSetChanged();
                                }
                            }
                        );

                        // The data extra is parsed as a JSON array and only its first photo is
                        // used, so the thumbnail task covers just that one photo.
                        JSONObject photoInfo = new JSONArray(intent.getStringExtra("data")).getJSONObject(0);
                        JSONArray photoArray = new JSONArray();
                        photoArray.put(photoInfo);

                        new LoadThumbsTask().execute(photoArray);
                    }
                    else if("GalleryLoaded".equals(action)) {
                        // The adapter is reattached before its data is replaced. Thumbnails for
                        // the full gallery are then requested and the camera button is
                        // re-evaluated against the current guest.
                        gallery.setAdapter(gridAdapter);

                        galleryData = appContext.getGallery();
                        gridAdapter.setGalleryData(galleryData);
                        gridAdapter.notifyDataSetChanged();
                        new LoadThumbsTask().execute(galleryData);

                        setCameraButtonVisibility();
                    }
                } catch (JSONException e) {
                    // A malformed data extra is printed and that broadcast is dropped; the
                    // receiver stays registered.
                    e.printStackTrace();
                }
            }
        };
        // Only senders holding the C2D_MESSAGE permission reach this receiver, and with a null
        // handler onReceive runs on the main thread. A new receiver is registered on each resume
        // and unregistered in onPause.
        registerReceiver(messageReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(messageReceiver);

        // Removing listeners for thumb adapter
        RemoteImageCache.get().removeListener(loadThumbsTaskListener);
    }

    // LoadThumbsTask requests the thumbnails of the given photos from the remote image cache.
    private class LoadThumbsTask extends AsyncTask<JSONArray, Void, Void> {
        @Override
        protected Void doInBackground(JSONArray... data) {
            if((data != null) && (data.length > 0)) {
                JSONArray photoInfos = data[0];

                if(photoInfos != null) {
                    for (int idx = 0; idx < photoInfos.length(); idx++) {
                        try {
                            final JSONObject photoInfo = photoInfos.getJSONObject(idx);

                            RemoteImageCache.get().getThumbnail(photoInfo, false, 256, 256, loadThumbsTaskListener);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "JSON Exception getting gallery thumbs", e);
                        }
                    }
                }
            }

            return null;
        }
    }
}
