/*
 * Shows the gallery held by the application as a grid of thumbnails. From the grid the viewer can
 * open a photo full screen, select several photos to share or delete, pull down to reload from the
 * server, and take or upload photos. The JSON array from MainApplication is copied into
 * galleryData and fed to ThumbnailGalleryAdapter, which is wrapped in an
 * AsymmetricRecyclerViewAdapter. LoadThumbsTask warms RemoteImageCache in the background, and the
 * cache listener pushes each finished thumbnail into its visible cell on the UI thread.
 * Broadcasts, listeners and the cache listener are registered in onResume and removed in onPause.
 * Adapter refreshes requested during a scroll are held back until the scroll goes idle.
 */
package com.gartevex.appycouple.thumbnailbrowser;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.felipecsl.asymmetricgridview.AdapterImpl;
import com.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter;
import com.felipecsl.asymmetricgridview.Utils;
import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.actionbarcompat.ActionBarActivity;
import com.gartevex.appycouple.helpers.ActivitySystemUIHelper;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.imagebrowser.ImageGalleryActivity;
import com.gartevex.appycouple.imagebrowser.ImageGalleryActivityInterface;
import com.gartevex.appycouple.imagebrowser.ImageGalleryImp;
import com.gartevex.appycouple.model.GalleryType;
import com.gartevex.appycouple.model.LocalImageFileInfo;
import com.gartevex.appycouple.model.ViewerType;
import com.gartevex.appycouple.selectimage.SelectImageGalleryActivity;
import com.gartevex.appycouple.service.GalleryTask;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.widget.MarkableImageView;
import com.gartevex.appycouple.widget.ThumbnailBrowserView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gallery helper is built with this activity as its ImageGalleryActivityInterface, so it
 * reaches the activity through that type.
 */
public class ThumbnailGalleryActivity extends ActionBarActivity implements ImageGalleryActivityInterface {
    private static final String LOG_TAG = "AsymmetricGalleryActivity";
    private ThumbnailBrowserView gallery;
    /**
     * Action bar size from the theme, in pixels, or 0 if the theme lacks the attribute. It is used
     * to move the pull-to-refresh spinner below the overlaying action bar.
     */
    private float actionBarHeight;
    private Button shareButton, trashButton, cameraButton;
    private ProgressDialog galleryLoadingProgress;
    private PhotoController photo_controller;
    /**
     * The current gallery array, reread from MainApplication in onCreate, onResume, on
     * GalleryLoaded and in updateDatasetPrv. It may be null before the first server load, and then
     * onResume shows a loading dialog.
     */
    private JSONArray galleryData;
    private ImageGalleryImp galleryImpl;

    private ThumbnailGalleryAdapter gridAdapter;
    /**
     * True while the grid is dragging or settling. The scroll listener sets and clears it, and
     * notifyDataSetChanged reads it.
     */
    private boolean scrollInProgress = false;
    /**
     * Set when an adapter refresh was asked for during a scroll. The listener replays the refresh
     * once the scroll is idle, so several requests in one scroll collapse into one.
     */
    private boolean notifyDataSetChangedAfterScrolled = false;
    /**
     * When true, tapping a tile toggles its selection instead of opening the viewer. The edit menu
     * item toggles it, and updateControls also switches it on whenever the selection is non-empty.
     */
    private Boolean multiselectMode = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A new receiver is created on every onResume and unregistered on every onPause, so the two
     * must stay paired.
     */
    private BroadcastReceiver messageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MainApplication appContext = (MainApplication) getApplicationContext();
        photo_controller = appContext.getPhotoController();

        // initialize gallery impl
        galleryImpl = new ImageGalleryImp(this);
        // Configures the helper as an editable, social, shareable photo stream. A JSONException is
        // only logged, and the helper then gets whatever keys were put before the failure.
        JSONObject galleryDataObj = new JSONObject();
        try {
            galleryDataObj.put("editable", true);
            galleryDataObj.put("social", true);
            galleryDataObj.put("share", true);
            galleryDataObj.put("galleryType", GalleryType.GalleryTypePhotoStream.getValue());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing photoData json", e);
        }
        galleryImpl.setGalleryData(galleryDataObj);
        // May be null when the gallery has not been fetched yet; the adapter and LoadThumbsTask
        // both accept null.
        galleryData = appContext.getGallery();

        // Set basic options
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window.requestFeature must run before setContentView, or the platform throws. The
        // overlay feature lets content scroll underneath the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.thumbnail_gallery);

        ///////////////////////////////////////////////
        // get action bar size to shift down content //
        ///////////////////////////////////////////////
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // getDimension returns pixels, falling back to 0. The TypedArray is recycled right after,
        // so it must not be read later.
        actionBarHeight = styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();


        ///////////////////////////////
        // initialize gallery object //
        ///////////////////////////////
        gallery = (ThumbnailBrowserView) findViewById(R.id.galleryview);

        // initialize gallery adapter
        gridAdapter = new ThumbnailGalleryAdapter(this, gallery, R.layout.thumbnail_gallery, galleryImpl);
        // The adapter gets its own reference to the data. notifyDataSetChanged hands it the latest
        // array again before every refresh.
        gridAdapter.setGalleryData(galleryData);

        gallery.setHasFixedSize(true);
        // No off-screen rows are cached, so a row scrolled back into view is always rebound from
        // the adapter.
        gallery.setItemViewCacheSize(0);

        // set the adapter on the gallery
        gallery.setRequestedColumnCount(gridAdapter.getNumColumns());
        gallery.addItemDecoration(new VerticalSpaceItemDecoration(Utils.dpToPx(this, gridAdapter.getThumbnailSpacing())));
        gallery.setDividerHeight(Utils.dpToPx(this, gridAdapter.getThumbnailSpacing()));
        gallery.setRequestedHorizontalSpacing(Utils.dpToPx(this, gridAdapter.getThumbnailSpacing()));
        // The asymmetric wrapper packs the adapter's items into rows. Positions seen by the
        // RecyclerView and the scroll listener are therefore row indexes, not photo indexes.
        AsymmetricRecyclerViewAdapter asymmetricAdapter = new AsymmetricRecyclerViewAdapter<>(this, gallery, gridAdapter);
        gallery.setAdapter(asymmetricAdapter);


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Only when the bar height is known. The spinner then comes to rest at 1.5 times that
        // height, for example at 168 px for a 112 px bar.
        if (actionBarHeight > 0) {
            swipeRefreshLayout.setProgressViewOffset(false, 0, (int)((double)1.5f * actionBarHeight));
        }

        swipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // This method performs the actual data-refresh operation.
                    // The method calls setRefreshing(false) when it's finished.
                    gallery.setClickable(false);
                    GalleryTask task = new GalleryTask(ThumbnailGalleryActivity.this);
                    // Taps stay disabled until the receiver in onResume gets GalleryLoaded or
                    // GalleryErrorLoading. Both of those turn clicking back on and stop the
                    // spinner.
                    task.execute((getResources().getString(R.string.web_server_url)+"home/gallery"));
                }
            }
        );


        //////////////////////////////////////
        // initiate the UI for upload/share //
        //////////////////////////////////////
        shareButton = (Button)findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Acts on whatever the helper currently holds as the selection.
                galleryImpl.sharePhotoSelection(ThumbnailGalleryActivity.this, photo_controller);
            }
        });
        trashButton = (Button)findViewById(R.id.trash_button);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes the current array so the helper can work out which entries the selection
                // refers to.
                galleryImpl.deletePhotoSelection(ThumbnailGalleryActivity.this, photo_controller, galleryData);
            }
        });
        cameraButton = (Button)findViewById(R.id.camera_button);
        // Without a camera no click listener is attached. isCameraVisible also requires hasCamera,
        // so the button stays hidden in that case.
        if (photo_controller.hasCamera()) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    photo_controller.launchCameraMenuIntent(ThumbnailGalleryActivity.this, 20, true);
                }
            });
        }

        // load thumbnails
        LoadThumbsTask lttask = new LoadThumbsTask();
        // First warm-up of the thumbnail cache. onResume starts another one right after.
        // AsyncTask.execute runs tasks one at a time on the serial executor, so the two walks do
        // not overlap.
        lttask.execute(galleryData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.thumbnail_gallery, menu);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);

        // remove these from the start
        menu.removeItem(R.id.gallery_menu_delete);
        // Share and delete come from the toolbar buttons, so these two items never appear in the
        // bar.
        menu.removeItem(R.id.gallery_menu_share);

        // Only admins see the edit item; other viewers never get a menu route into multiselect
        // mode.
        if (!isEditVisible()) menu.removeItem(R.id.gallery_menu_edit);

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs again after every invalidateOptionsMenu call in updateControls, so the title
        // and the edit item follow the current mode and counts.
        MenuItem menuItem = menu.findItem(R.id.gallery_menu_edit);
        if (menuItem != null) menuItem.setEnabled(isEditEnabled());

        if (!multiselectMode) {
            // A null gallery counts as 0. The singular string is used for any count up to 1, so 0
            // gives "0 " plus the singular string, 1 gives the same, and 5 gives "5 " plus the
            // plural string.
            Integer photoCount = galleryData != null ? galleryData.length() : 0;
            String title = photoCount.toString();
            title += " ";
            title += (photoCount > 1 ? getResources().getString(R.string.gallery_photos_title) : getResources().getString(R.string.gallery_photo_title));
            setTitle(title);

            if (menuItem != null) {
                menuItem.setTitle(R.string.gallery_menu_edit);
                menuItem.setIcon(null);
            }
        }
        else {
            // In multiselect mode the title is the selection size, for example 3 selected photos
            // gives "3 " plus the edit title.
            Integer photoCount = galleryImpl.getSelectedPhotosCount();
            String title = photoCount.toString();
            title += " ";
            title += getResources().getString(R.string.gallery_edit_title);
            setTitle(title);
            if (menuItem != null) {
                // In multiselect mode the same menu item turns into a clear action with its own
                // icon.
                menuItem.setTitle(R.string.gallery_menu_clear);
                menuItem.setIcon(R.drawable.ic_action_clear);
            }
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case falls through to the superclass call at the end, including home after finish.
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish the activity
                finish();
                break;
            case R.id.gallery_menu_delete:
                if (multiselectMode) galleryImpl.deletePhotoSelection(this, photo_controller, galleryData);
                break;
            case R.id.gallery_menu_share:
                if (multiselectMode) galleryImpl.sharePhotoSelection(this, photo_controller);
                break;
            case R.id.gallery_menu_edit:
                // initiate multiselect mode or clear selections
                if (multiselectMode) {
                    multiselectMode = false;
                    clearSelectPhotos();
                }
                else {
                    multiselectMode = true;
                    updateControls();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are bit flags, so each one is tested by masking. Several flags can be set
        // at once, and the picker result is checked first.
        if (resultCode == RESULT_OK) {
            if ((requestCode & PhotoController.REQUEST_CODE_SELECT_IMAGE_GALLERY) == PhotoController.REQUEST_CODE_SELECT_IMAGE_GALLERY) {
                // Images chosen in SelectImageGalleryActivity come back as a parcelable list and
                // go straight to the upload handler.
                if (data.hasExtra("selectedImageList")) {
                    ArrayList<LocalImageFileInfo> selectedImageList = data.getParcelableArrayListExtra("selectedImageList");
                    photo_controller.handlePhotoUploadActivityResult(this, selectedImageList);
                }
            }
            else if ((requestCode & PhotoController.REQUEST_CODE_CHOOSE_PHOTO) == PhotoController.REQUEST_CODE_CHOOSE_PHOTO || (requestCode & PhotoController.REQUEST_CODE_TAKE_PHOTO) == PhotoController.REQUEST_CODE_TAKE_PHOTO) {
                boolean publishPhoto = false;
                // The publish bit of the request travels on the result intent as the
                // "publishPhoto" extra for the controller to read.
                if ((requestCode & PhotoController.REQUEST_CODE_PUBLISH_PHOTO) == PhotoController.REQUEST_CODE_PUBLISH_PHOTO) {
                    publishPhoto = true;
                }
                if (data != null) data.putExtra("publishPhoto", publishPhoto);

                // determine if this was from the camera based on whether the returned data is empty
                boolean cameraPhoto = true;
                // The camera is assumed by default. Only an intent that carries a data URI is
                // checked, and it counts as camera output only if its action is
                // ACTION_IMAGE_CAPTURE. A null intent, or one without data, is treated as a camera
                // shot.
                if (data != null) {
                    if (data.getData() != null) {
                        String action = data.getAction();
                        cameraPhoto = (action == null ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE));
                    }
                }

                // The code is rebuilt from scratch, which drops every other incoming bit. A
                // published camera shot, for example, becomes TAKE_PHOTO | OPEN_GALLERY |
                // PUBLISH_PHOTO.
                requestCode = 0;
                if (cameraPhoto) requestCode |= PhotoController.REQUEST_CODE_TAKE_PHOTO;
                else requestCode |= PhotoController.REQUEST_CODE_CHOOSE_PHOTO;
                requestCode |= PhotoController.REQUEST_CODE_OPEN_GALLERY;
                if (publishPhoto) requestCode |= PhotoController.REQUEST_CODE_PUBLISH_PHOTO;

                // handle the activity result
                photo_controller.handlePhotoTakeActivityResult(this, data, cameraPhoto);

                // perform the follow-up
                Log.d(LOG_TAG, "Activity Result Code: " + String.valueOf(requestCode));
                // Since the rebuilt code carries OPEN_GALLERY, a later RESULT_CANCELED under that
                // code enters the branch below and opens the picker. That holds if
                // launchCameraIntent uses the code as given.
                if ((requestCode & PhotoController.REQUEST_CODE_TAKE_PHOTO) == PhotoController.REQUEST_CODE_TAKE_PHOTO) {
                    // launch the camera again
                    photo_controller.launchCameraIntent(this,requestCode,false);
                }
                else{
                    // upload photo
                    photo_controller.handlePhotoUploadActivityResult(this);
                }
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            // Seems that the camera permission was denied.  We will wait for it to
            // sort itself out asynchronously
            //
            if ((requestCode & PhotoController.REQUEST_CODE_OPEN_GALLERY) == PhotoController.REQUEST_CODE_OPEN_GALLERY) {
                // if we're waiting for completing the permission request, set the callback.
                // otherwise, go ahead and handle it like a success
                if (photo_controller.permissionWait) {
                    // The callback is stored on the controller to run when its permission request
                    // completes. The picker opens only after the wait is over.
                    photo_controller.permissionWaitOnCompleteCallback = new Callable<Integer>() {
                        @Override
                        public Integer call() {
                            onPermissionResultCallback();
                            return 0;
                        }
                    };
                } else {
                    onPermissionResultCallback();
                }
            }
        }
    }

    /**
     * Opens the image picker with any photos taken so far plus a long toast text. Its result comes
     * back under REQUEST_CODE_SELECT_IMAGE_GALLERY and is handled by the first branch of
     * onActivityResult. If reading the taken photos fails, the picker still opens, just without a
     * source list.
     */
    public void onPermissionResultCallback() {
        Intent galleryIntent = new Intent(this, SelectImageGalleryActivity.class);
        try {
            // add list of any images taken with camera
            galleryIntent.putExtra("sourceImageList", photo_controller.getTakenPhotos());
        } catch (Exception e) {
            Log.e(LOG_TAG, "launchGallery", e);
        }
        // add toast for uploading photos
        galleryIntent.putExtra("toastExtraText", getResources().getString(R.string.gallery_upload_select_toast));
        galleryIntent.putExtra("toastExtraLength", Toast.LENGTH_LONG);

        // launch gallery activity
        startActivityForResult(galleryIntent, PhotoController.REQUEST_CODE_SELECT_IMAGE_GALLERY);
    }

    @Override
    public void onResume() {

        // Final, because the anonymous receiver below reads it when a broadcast arrives.
        final MainApplication appContext = (MainApplication) getApplicationContext();

        // add thumbnail cache listeners to load thumbs
        RemoteImageCache.get().addThumbnailListener(loadThumbsTaskListener);

        // reset the gallery data to reflect the latest photos
        galleryData = appContext.getGallery();
        // The helper refreshes its own state before the adapter is refreshed. The adapter refresh
        // itself may be deferred if a scroll is in progress.
        galleryImpl.updateData();
        notifyDataSetChanged();

        // load thumbnails for new data
        LoadThumbsTask lttask = new LoadThumbsTask();
        // The cache listener was added above, before this task starts, so thumbnails that finish
        // early still reach their cells.
        lttask.execute(galleryData);

        // Dispatches on the string extra "action". Unknown actions and intents without one are
        // ignored.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getStringExtra("action");
                    if (action == null) return;
                    if (action.equals("PhotosUploaded")) {
                        // A receiver registered with a null handler already runs on the main
                        // thread, so this block executes at once.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                notifyDataSetChanged();
                                updateControls();
                            }
                        });
                    }
                    else if (action.equals("PhotosUpdated")) {
                        // The "data" extra must be a JSON array string, and only its first object
                        // is used. A malformed string or an empty array throws a JSONException,
                        // which is caught below.
                        JSONArray array = new JSONArray(intent.getStringExtra("data"));
                        final JSONObject photoInfo = array.getJSONObject(0);
                        if (photoInfo != null) {
                            int photoId = getPhotoId(photoInfo);
                            final ImagePositionInfo imagePositionInfo = gridAdapter.getImageLayoutPosition(photoId);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // A negative row means the photo is not laid out in the grid,
                                    // so nothing is redrawn. The row is a position in the wrapping
                                    // adapter.
                                    if (imagePositionInfo.row >= 0) gallery.getAdapter().notifyItemChanged(imagePositionInfo.row);
                                    updateControls();
                                }
                            });
                        }
                    }
                    else if (action.equals("GalleryLoaded")) {
                        // Ends both the pull-to-refresh spinner and the first-load dialog, then
                        // reloads the data and warms the thumbnails for the new list.
                        swipeRefreshLayout.setRefreshing(false);
                        if (galleryLoadingProgress != null) {
                            galleryLoadingProgress.dismiss();
                            galleryLoadingProgress = null;
                        }
                        gallery.setClickable(true);
                        galleryData = appContext.getGallery();
                        galleryImpl.updateData();
                        notifyDataSetChanged();
                        updateControls();

                        // load thumbnails
                        LoadThumbsTask gtask = new LoadThumbsTask();
                        gtask.execute(galleryData);
                    }
                    else if (action.equals("GalleryErrorLoading")) {
                        // On a load error the old data stays in place; only the spinner,
                        // clickability and a short toast change.
                        swipeRefreshLayout.setRefreshing(false);
                        gallery.setClickable(true);
                        Toast.makeText(appContext, appContext.getResources().getString(R.string.gallery_error_loading), Toast.LENGTH_SHORT).show();
                    }
                } catch  (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        // The broadcast permission means only senders that hold the app's C2D_MESSAGE permission
        // are delivered here.
        registerReceiver(messageReceiver, intentFilter, com.gartevex.appycouple.Manifest.permission.C2D_MESSAGE, null);

        // Each of these listeners has a matching unregister call in onPause.
        registerSystemUiVisibility();
        registerGalleryClickListeners();
        registerGalleryScrollListener();
        ActivitySystemUIHelper.hideSystemUI(ThumbnailGalleryActivity.this);

        updateControls();

        // if the galleryData is null, show a loading dialog until the gallery is loaded
        if (galleryData == null) {
            galleryLoadingProgress = new ProgressDialog(this);
            galleryLoadingProgress.setTitle("Loading");
            galleryLoadingProgress.setMessage("Wait while loading...");
            galleryLoadingProgress.show();
        }

        // Always call the superclass so it can restore the view hierarchy
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again when focus returns, for example after a dialog closes.
        if (hasFocus) {
            ActivitySystemUIHelper.hideSystemUI(ThumbnailGalleryActivity.this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterGalleryScrollListener();
        unregisterGalleryClickListeners();
        unregisterSystemUiVisibility();
        // unregisterReceiver throws if the receiver is not registered, so this relies on onResume
        // having run first.
        unregisterReceiver(messageReceiver);

        // the loading dialog is shown again on resume while there is still no gallery
        if (galleryLoadingProgress != null) {
            galleryLoadingProgress.dismiss();
            galleryLoadingProgress = null;
        }

        // remove thumbnail cache listeners
        RemoteImageCache.get().removeListener(loadThumbsTaskListener);
    }

    @Override
    public void updateControls() {
        if (!multiselectMode) {
            // Multiselect is switched on whenever something is selected but never switched off
            // here. Only the edit item turns it off.
            multiselectMode = (galleryImpl.getSelectedPhotosCount() != 0);
        }

        // Share button
        boolean update = false;
        shareButton.setEnabled(isShareEnabled());
        if (isShareVisible()) {
            shareButton.setVisibility(View.VISIBLE);
            update = true;
        }
        else {
            shareButton.setVisibility(View.GONE);
        }

        // Trash button
        trashButton.setEnabled(isTrashEnabled());
        if (isTrashVisible()) {
            trashButton.setVisibility(View.VISIBLE);
            update = true;
        }
        else {
            trashButton.setVisibility(View.GONE);
        }

        // Camera button
        cameraButton.setEnabled(isCameraEnabled());
        if (isCameraVisible()) {
            cameraButton.setVisibility(View.VISIBLE);
            update = true;
        }
        else {
            cameraButton.setVisibility(View.GONE);
        }

        // Toolbar
        View toolbar = (View)cameraButton.getParent();
        toolbar.setVisibility(update ? View.VISIBLE : View.GONE);

        // show the action bar again in multiselect mode
        if (multiselectMode && !this.getActionBar().isShowing()) {
            this.getActionBar().show();
        }

        // Triggers onPrepareOptionsMenu so the title and edit item follow the new state.
        invalidateOptionsMenu();
    }

    @Override
    public void updateDataset(final JSONArray newGalleryData) {
        // invalidate on the UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateDatasetPrv(newGalleryData);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDatasetPrv(newGalleryData);
                }
            });
        }
    }
    /**
     * Stores the new array in the application and reads it back, so galleryData matches what the
     * application holds. Unlike GalleryLoaded, this path does not start a thumbnail warm-up.
     */
    public void updateDatasetPrv(JSONArray newGalleryData) {
        MainApplication appContext = (MainApplication) getApplicationContext();
        appContext.setGallery(newGalleryData);
        galleryData = appContext.getGallery();
        notifyDataSetChanged();
        updateControls();
    }


    /**
     * Control enabled/visible functions
     */
    private boolean isCameraEnabled() {
        // Enabled mirrors visibility, so a camera button that is shown can always be clicked.
        return isCameraVisible();
    }
    private boolean isCameraVisible() {
        // The camera shows only for admins and approved guests, only outside multiselect, and only
        // on a device with a camera.
        return (galleryImpl.getViewerType() == ViewerType.ViewerTypeAdmin ||
                galleryImpl.getViewerType() == ViewerType.ViewerTypeApprovedGuest) &&
                !multiselectMode && photo_controller.hasCamera();
    }
    private boolean isEditEnabled() {
        return isEditVisible();
    }
    private boolean isEditVisible() {
        // Edit is admin-only. This also controls whether a long press may select a photo.
        return (galleryImpl.getViewerType() == ViewerType.ViewerTypeAdmin);
    }
    private boolean isShareEnabled() {
        // Share is clickable only when at least one photo is selected and the button is visible.
        return (galleryImpl.getSelectedPhotosCount() > 0 && isShareVisible());
    }
    private boolean isShareVisible() {
        // Share shows in multiselect mode for social galleries.
        return multiselectMode && galleryImpl.isSocial();
    }
    private boolean isTrashEnabled() {
        // The trash button is visible whenever multiselect is on, but clickable only when the
        // helper allows editing the current selection.
        return (isTrashVisible() && galleryImpl.canEditPhotoSelection());
    }
    private boolean isTrashVisible() {
        return multiselectMode;
    }

    /**
     * Multiselect mode - clear selections if already selected
     */
    private void multiselectPhoto(View view, int position) {
        try {
            // The position indexes galleryData directly, so grid item positions must follow the
            // array order. An out-of-range position throws a JSONException, which is printed.
            JSONObject photoInfo = galleryData.getJSONObject(position);
            if (galleryImpl.isPhotoInSelection(photoInfo)) galleryImpl.removePhotoFromSelection(photoInfo);
            else galleryImpl.addPhotoToSelection(photoInfo);
            MarkableImageView imgView = null;
            // The tapped view may be the image itself or the item layout that wraps it. Any other
            // view type changes the selection but no check mark.
            if (view instanceof MarkableImageView) {
                imgView = (MarkableImageView) view;
            } else if (view instanceof GalleryThumbnailItemLayout) {
                imgView = ((GalleryThumbnailItemLayout) view).getImgView();
            }
            // Selection is queried again after the toggle, so the mark shows the new state.
            if (imgView != null) imgView.setChecked(galleryImpl.isPhotoInSelection(photoInfo));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void clearSelectPhotos() {
        // If multiselect mode, clear the selected photos and uncheck each item manually in gallery view
        galleryImpl.clearPhotoSelection();
        // Only views currently attached to the grid are unchecked here.
        findAllMarkableImageViews(gallery, new MarkableImageViewsEnumerator() {
            @Override
            public void onNewMarkableImageViewFound(MarkableImageView imageView) {
                imageView.setChecked(false);
            }
        });
    };

    private void notifyDataSetChanged() {
        // During a scroll the refresh is only flagged. The scroll listener replays it when the
        // state turns idle, using whatever galleryData is at that moment.
        if (!scrollInProgress) {
            gridAdapter.setGalleryData(galleryData);
            gridAdapter.notifyDataSetChanged();
        }
        else {
            notifyDataSetChangedAfterScrolled = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void registerSystemUiVisibility() { // for handling immersive mode
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) { // this gets called only when you get "out" of the immersive mode
                // Fires when the navigation bar is shown again. Pull-to-refresh is turned off and
                // the bars stay visible for 2000 ms, then they are hidden and refresh is turned
                // back on.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    swipeRefreshLayout.setEnabled(false);
                    ActivitySystemUIHelper.showSystemUI(ThumbnailGalleryActivity.this);
                    // A Handler created without arguments posts to this thread's looper, which is
                    // the main thread where the listener runs.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            ActivitySystemUIHelper.hideSystemUI(ThumbnailGalleryActivity.this);
                            swipeRefreshLayout.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        });
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void unregisterSystemUiVisibility() { // for handling immersive mode
        View decorView = getWindow().getDecorView();
        // Clearing with null detaches the listener set in registerSystemUiVisibility.
        decorView.setOnSystemUiVisibilityChangeListener(null);
    }
    private void registerGalleryScrollListener() {
        // The same field instance is added and removed, so the removal in onPause matches this
        // registration.
        gallery.addOnScrollListener(scrollListener);
    }
    private void unregisterGalleryScrollListener() {
        gallery.removeOnScrollListener(scrollListener);
    }
    private void registerGalleryClickListeners() {
        gallery.setOnItemClickListener(new ThumbnailBrowserView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View item) {
                // In multiselect a tap toggles the tile. Otherwise the full-screen viewer opens at
                // the tapped photo.
                if (multiselectMode) {
                    multiselectPhoto(item, position);
                }
                else {
                    // Launch ImageGalleryActivity to view photos
                    final MainApplication appContext = (MainApplication) getApplicationContext();
                    JSONObject galleryDataObj = new JSONObject();
                    int pid = 0;
                    try {
                        // If the photo has no "pid", no further keys are put and the viewer starts
                        // with an empty object. On success the viewer gets the whole gallery as a
                        // JSON string and the tapped pid as "display".
                        pid = galleryData.getJSONObject(position).getInt("pid");
                        galleryDataObj.put("photos", galleryData.toString());

                        galleryDataObj.put("editable", true);
                        galleryDataObj.put("display", pid);
                        galleryDataObj.put("slideshow", true);
                        galleryDataObj.put("airplay", true);
                        galleryDataObj.put("galleryType", GalleryType.GalleryTypePhotoStream.getValue());
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing photoData json", e);
                    }

                    Intent galleryIntent = new Intent(appContext, ImageGalleryActivity.class);
                    galleryIntent.putExtra("galleryData", galleryDataObj.toString());
                    startActivity(galleryIntent);
                }
            }

            @Override
            public boolean onItemLongClick(int position, View item) {
                // enter multiselect mode and select item
                if (isEditEnabled()) {
                    multiselectPhoto(item, position);
                    return true;
                }
                return false;
            }
        });
    }
    private void unregisterGalleryClickListeners() {
        // Only the item click listener is reset here.
        gallery.setOnItemClickListener(null);
    }


    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Carries the first visible row between scroll events to tell the scroll direction.
        int lastFirstVisibleItem = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
            // Idle clears the flag and replays a held-back refresh. Dragging and settling both
            // count as scrolling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollInProgress = false;
                if (notifyDataSetChangedAfterScrolled) {
                    notifyDataSetChangedAfterScrolled = false;
                    notifyDataSetChanged();
                }
            }
            else if (newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                    newState == RecyclerView.SCROLL_STATE_SETTLING) {
                scrollInProgress = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Only the gallery is handled. findFirstVisibleItemPosition returns -1 when no row is
            // visible, and that case is skipped.
            if (view.getId() == gallery.getId()) {
                int currentFirstVisibleItem = ((LinearLayoutManager)gallery.getLayoutManager()).findFirstVisibleItemPosition();
                if (currentFirstVisibleItem >= 0) {
                    // A growing first row index means scrolling down, which hides the bar unless
                    // in multiselect; a shrinking one shows it. For example, going from 3 to 4
                    // hides the bar, from 4 to 2 shows it, and an unchanged index does nothing.
                    if (!multiselectMode && currentFirstVisibleItem > this.lastFirstVisibleItem) {
                        getActionBar().hide();
                    } else if (currentFirstVisibleItem < this.lastFirstVisibleItem) {
                        getActionBar().show();
                    }
                    this.lastFirstVisibleItem = currentFirstVisibleItem;
                }
            }
        }
    };
    /**
     * Adds a gap below each row only; the other sides of every row keep no offset.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

    private RemoteImageCache.RemoteImageCacheListener loadThumbsTaskListener = new RemoteImageCache.RemoteImageCacheListener() {
        @Override
        public void onAddToQueued(JSONObject photoInfo) {
            // A queued photo is drawn in its loading state with no bitmap.
            sendUpdateMessage(photoInfo, null, true);
        }

        @Override
        public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean cached) {
            // Only freshly fetched bitmaps are pushed into cells here; cached results are not.
            if (!cached) sendUpdateMessage(photoInfo, bitmap, false);
        }

        @Override
        public void onFailure(JSONObject photoInfo, Throwable error) {
            // A failure clears the loading state without a bitmap.
            sendUpdateMessage(photoInfo, null, false);
        }

        private void sendUpdateMessage(final JSONObject photoInfo, final Bitmap bitmap, final boolean isLoading) {
            // find the view positions of this photo
            int photoId = getPhotoId(photoInfo);

            if (gridAdapter != null) {
                final ImagePositionInfo imagePositionInfo = gridAdapter.getImageLayoutPosition(photoId);
                // Cache callbacks may arrive off the main thread, so views are touched only inside
                // runOnUiThread.
                if (imagePositionInfo.row >= 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Find the view holder for the row
                            LinearLayoutManager layoutManager = (LinearLayoutManager)gallery.getLayoutManager();
                            // findViewByPosition returns null for rows that are not laid out, so
                            // off-screen photos are skipped and drawn when their row is bound.
                            View galleryRowView = layoutManager.findViewByPosition(imagePositionInfo.row);
                            if (galleryRowView != null) {
                                // drill down to the gallery image view object
                                View rowColumn = ((LinearLayout)galleryRowView).getChildAt(imagePositionInfo.positionInRow);
                                if (rowColumn != null) {
                                    GalleryThumbnailItemLayout gridItemCell = (GalleryThumbnailItemLayout) ((LinearLayout) rowColumn).getChildAt(imagePositionInfo.positionInColum);
                                    if (gridItemCell != null) {
                                        MarkableImageView imgView = gridItemCell.getImgView();
                                        gridAdapter.updateImageView(imgView, bitmap, isLoading, photoInfo);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Walks the array in the background and asks the cache to load each thumbnail at the size of
     * its position's row. Loaded results reach the grid through loadThumbsTaskListener.
     */
    private class LoadThumbsTask extends AsyncTask<JSONArray, Void, Void> {

        protected Void doInBackground(JSONArray... data) {
            // Nothing is fetched without an adapter, with no argument, or with a null array.
            if (gridAdapter == null) return null;

            if (data != null && data.length > 0) {
                JSONArray photoInfos = data[0];
                if (photoInfos != null) {
                    // fetch each thumb to warm the cache
                    for (int idx = 0; idx < photoInfos.length(); idx++) {
                        try {
                            JSONObject photoInfo = photoInfos.getJSONObject(idx);
                            // The size depends on the photo's position, so a thumbnail requested
                            // for another position would differ in size.
                            int thumbnailWidth = gridAdapter.getRowWidthForPosition(idx);
                            int thumbnailHeight = gridAdapter.getRowHeightForPosition(idx);

                            RemoteImageCache.get().loadThumbnailFromServerIfNeeded(photoInfo, false, thumbnailWidth, thumbnailHeight);

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "JSON Exception getting gallery thumbs", e);
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the photo's "pid", or 0 with a log entry when it is missing or not an integer.
     */
    private Integer getPhotoId(JSONObject photoInfo) {
        Integer photoId = 0;

        // get photo id, 0 if it is missing
        try {
            photoId = photoInfo.getInt("pid");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }

        return photoId;
    }

    /**
     * Callback for each MarkableImageView found by findAllMarkableImageViews.
     */
    private interface MarkableImageViewsEnumerator {
        public void onNewMarkableImageViewFound(MarkableImageView childView);
    }
    /**
     * Depth-first walk over all descendants. The ViewGroup check comes first, so a child that is a
     * ViewGroup is only descended into and never reported.
     */
    private static void findAllMarkableImageViews(ViewGroup viewGroup, MarkableImageViewsEnumerator enumerator)
    {
        int childCount = viewGroup.getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            View childView = viewGroup.getChildAt(idx);
            if (childView instanceof ViewGroup) findAllMarkableImageViews((ViewGroup)childView, enumerator);
            else if (childView instanceof MarkableImageView) enumerator.onNewMarkableImageViewFound((MarkableImageView)childView);
        }
    }
    /**
     * Depth-first search for the first MarkableImageView whose tag matches imageId, returning null
     * if none does. The tag may be an adapter ViewState, whose item id is compared, or a plain
     * Integer; tags of any other type are ignored.
     */
    private static View findViewWithPhotoIdTagRecursively(ViewGroup viewGroup, int imageId)
    {
        View childViewFound = null;
        int childCount = viewGroup.getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            View childView = viewGroup.getChildAt(idx);
            if (childView instanceof ViewGroup) {
                childViewFound = findViewWithPhotoIdTagRecursively((ViewGroup)childView, imageId);
                // A match in a nested group ends the whole search at once. A match among leaves
                // only breaks this level's loop.
                if (childViewFound != null) return childViewFound;
            }
            else if (childView instanceof MarkableImageView) {
                Object tag = childView.getTag();
                if (tag != null) {
                    if (tag instanceof AdapterImpl.ViewState) {
                        AdapterImpl.ViewState viewState = (AdapterImpl.ViewState)tag;
                        // Assumes every ViewState item in the grid is a
                        // ThumbnailGalleryAdapterItem.
                        ThumbnailGalleryAdapterItem tagItem = (ThumbnailGalleryAdapterItem)viewState.getItem();
                        if (tagItem.getItemId() == imageId) {
                            childViewFound = childView;
                            break;
                        }
                    } else if (tag instanceof Integer) {
                        if ((Integer)tag == imageId) {
                            childViewFound = childView;
                            break;
                        }
                    }
                }
            }
        }

        return childViewFound;
    }

}
