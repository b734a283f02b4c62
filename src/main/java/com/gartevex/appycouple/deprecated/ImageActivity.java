/*
 * Shows a full-screen, swipeable photo viewer over a JSON array of photo objects, with caption
 * panels, share, trash, edit and save actions, and a timed slideshow. In onCreate, setGalleryData
 * fills galleryData and currentPosition from the launching intent or from the application's stored
 * gallery. Each selection updates currentPosition, preloads the neighbouring images and refreshes
 * the caption and the ImageGalleryImp selection. Images come from RemoteImageCache: the adapter
 * asks for each cell's bitmap, and loadImageTaskListener posts to updateViewHandler so the adapter
 * redraws when a fetch is queued, finishes or fails. onResume registers a receiver and two
 * listeners that onPause removes, and button and menu state is recomputed from hasCurrentPhoto,
 * playTimer and ImageGalleryImp flags.
 */
package com.gartevex.appycouple.deprecated;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.actionbarcompat.ActionBarActivity;
import com.gartevex.appycouple.helpers.ActivitySystemUIHelper;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.imagebrowser.ImageGalleryActivityInterface;
import com.gartevex.appycouple.imagebrowser.ImageGalleryImp;
import com.gartevex.appycouple.model.GalleryType;
import com.gartevex.appycouple.service.RemoteImageCache;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's new-API check is silenced for the whole class, so calls such as getActionBar,
 * invalidateOptionsMenu and executeOnExecutor raise no warning here.
 */
@SuppressLint("NewApi")
@Deprecated
public class ImageActivity extends ActionBarActivity implements View.OnTouchListener, ImageGalleryActivityInterface {
	private static final String LOG_TAG = "ImageActivity";
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

	/**
	 * Static, so every instance shares these pixel sizes; onCreate overwrites them from the
	 * default display each time an instance is created.
	 */
	public static int screenWidth;
	public static int screenHeight;

	private PhotoController photo_controller;
	private ImageGalleryImp galleryImpl;
	private ImageActivityGallery gallery;
	private AddImgAdp addImgAdp;
	/**
	 * Shared dataset read by the adapter, the slideshow, the lookup helpers and the trash action;
	 * updateDataset replaces it wholesale.
	 */
	private JSONArray galleryData;

	FrameLayout mainLayout;

	// Caption elements
	private Button backButton;
	private Button shareButton;
	private Button trashButton;
	private Button playButton;
	private LinearLayout caption_minimal;
	private LinearLayout caption_full_layout;
	private ScrollView caption_full;
	private TextView captiontitle;
	private TextView captionsubtitle;
	private TextView captioncontent;
	private TextView captiondescription;
	/**
	 * True means taps toggle the scrolling full caption panel, false means the minimal panel.
	 * updateCurrentPhoto sets it: a title makes it true and a description then makes it false, so
	 * a photo with both ends in minimal mode.
	 */
	private boolean caption_mode;
	
	//Zoom Variables
	float beforeLenght = 0.0f;
	float afterLenght;
	float currentScale = 1.0f;
	boolean isScale;

	/**
	 * Non-null exactly while a slideshow runs; isSlideshowPlaying only checks this.
	 */
	private Timer playTimer = null;
	/**
	 * Milliseconds, used as both the first delay and the period between slides.
	 */
	private static final int SLIDESHOW_DELAY = 3000;

	private ImageActivity activity;
	/**
	 * Index into galleryData of the shown photo; it becomes -1 in updateDataset when the dataset
	 * empties.
	 */
	private Integer currentPosition = 0;
	private BroadcastReceiver messageReceiver;

	/**
	 * Set by the adapter when it draws the current position: true only if a real bitmap was found.
	 * Share, trash and edit enablement all depend on it.
	 */
	private Boolean hasCurrentPhoto = false;

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// getPhoto swallows lookup errors, so galleryImpl may receive null here when the position
		// is out of range.
		JSONObject photoData = getPhoto(currentPosition);
		galleryImpl.onActivityResult(requestCode, resultCode, data, photoData, this, photo_controller);
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		
		// Hide Android system UI
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Get instance for photo controller
		MainApplication appContext = (MainApplication)this.getApplicationContext();

		activity = this;
		photo_controller = appContext.getPhotoController();
		// Must exist before setGalleryData runs, because that method hands the parsed gallery
		// object to it.
		galleryImpl = new ImageGalleryImp(this);


		// We gather all our information from the intents.
		setGalleryData();

	    caption_mode = true;
		caption_minimal = (LinearLayout)findViewById(R.id.imagecaption_minimal);
		caption_full = (ScrollView)findViewById(R.id.imagecaption_full);
		caption_full_layout = (LinearLayout)findViewById(R.id.imagecaption_full_layout);
		captiontitle = (TextView) findViewById(R.id.imagecaption_title);
		captionsubtitle = (TextView) findViewById(R.id.imagecaption_subtitle);
		captioncontent = (TextView) findViewById(R.id.imagecaption_content);
		captiondescription = (TextView) findViewById(R.id.imagecaption_description);
		

		// determine screen size
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Screen size in pixels, written before the gallery is set up.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// On images clicked listener (show/hide bottom panel)
		gallery = (ImageActivityGallery) findViewById(R.id.imagegallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		addImgAdp = new AddImgAdp(this);
		gallery.setAdapter(addImgAdp);

		// A tap toggles whichever caption panel caption_mode picks, and the action bar follows:
		// shown if the panel just became visible, hidden otherwise.
		gallery.setOnClickListener(new ImageActivityGallery.OnClickListener() {
			@Override public void onClick() {
				boolean show = false;
				
				if (caption_mode) {
					if (caption_full.getVisibility() == View.GONE) {
						caption_full.setVisibility(View.VISIBLE);
						show = true;	
					} else {
						caption_full.setVisibility(View.GONE);
					}
				} else {
					if (caption_minimal.getVisibility() == View.GONE) {
						caption_minimal.setVisibility(View.VISIBLE);
						show = true;
					} else {
						caption_minimal.setVisibility(View.GONE);
					}
				}
				
				// Show or hide the action bar
				boolean hasActionBar = false;
				// From Honeycomb on, the platform action bar is used. Earlier versions toggle the
				// parent of the compat action bar, set INVISIBLE rather than GONE so the layout
				// keeps its space.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					hasActionBar = true;
				}

				if (hasActionBar) {
					ActionBar actionBar = getActionBar();
					if (show) {
						actionBar.show();
					} else {
						actionBar.hide();
					}
				} else {
					ViewGroup actionBar = (ViewGroup)findViewById(R.id.actionbar_compat);
					View titleBar = (View)actionBar.getParent();
					if (show) {
						titleBar.setVisibility(View.VISIBLE);
					} else {
						titleBar.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		// On image selected listener (preload neighbours, show caption)
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stored first because loadAdjacent and updateCurrentPhoto both read
				// currentPosition.
				currentPosition = position;
				loadAdjacent(position);
				updateCurrentPhoto();
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		Log.d(LOG_TAG, "Setting gallery selection : " + currentPosition);
		// Called after the selection listener is attached, so the starting photo goes through the
		// same path as a swipe.
		gallery.setSelection(currentPosition);

		// Back button handler
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { finish(); }
		});

		// Share button handler
		shareButton = (Button)findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				galleryImpl.sharePhotoSelection(activity, photo_controller);
			}
		});
		
		// Trash button handler
		trashButton = (Button)findViewById(R.id.trash_button);
		trashButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Receives the whole dataset along with the controller.
				galleryImpl.deletePhotoSelection(activity, photo_controller, galleryData);
			}
		});

		playButton = (Button)findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { onTogleSlideshowAction(); }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu has an Up button; pressing home finishes the activity in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.image, menu);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Share and delete are handled by buttons; remove edit and save if not allowed
		menu.removeItem(R.id.menu_share);
		menu.removeItem(R.id.menu_delete);
		
		if (!isEditVisible()) 
			menu.removeItem(R.id.menu_edit);
		
		if (!isShareVisible()) 
			menu.removeItem(R.id.menu_save);
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Enablement is recomputed each time the menu is prepared; updateControls and the adapter
		// call invalidateOptionsMenu to bring that about.
		MenuItem shareMenu = menu.findItem(R.id.menu_share);
		if(shareMenu != null){
			shareMenu.setEnabled(this.isShareEnabled());
		}
	
		MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
		if(deleteMenu != null){
			deleteMenu.setEnabled(this.isTrashEnabled());
		}
		
		MenuItem saveMenu = menu.findItem(R.id.menu_save);
		if(saveMenu != null){
			// Save uses the same rule as share: a loaded current photo, no running slideshow, and
			// a gallery that allows sharing.
			saveMenu.setEnabled(this.isShareEnabled());
		}
		
		MenuItem editMenu = menu.findItem(R.id.menu_edit);
		if(editMenu != null){
			editMenu.setEnabled(this.isEditEnabled());
		}
			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case android.R.id.home:{
				finish();
				break;
			}
			case R.id.menu_edit:{
				galleryImpl.editPhoto(this);
				break;
			}
			case R.id.menu_save:{
				// Starts the refresh spinner; updateControls stops it again.
				getActionBarHelper().setRefreshActionItemState(true);
				galleryImpl.savePhotoSelection(this);
				break;
			}
			case R.id.menu_delete:{
				galleryImpl.deletePhotoSelection(this, photo_controller, galleryData);
				break;
			}
			case R.id.menu_share:{
				galleryImpl.sharePhotoSelection(this, photo_controller);
				break;
			}
			default:{
				break;
			}
		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves every touch unconsumed, so the views underneath still receive it.
		return false;
	}


	@Override
	public void onResume() {

		// Register to receive message remove cache when the photo is updated
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		// A new receiver is built on each resume; onPause unregisters the one stored in
		// messageReceiver, so the two calls must stay paired.
		messageReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getStringExtra("action");

					// Only the first photo in the "data" array is used. For an update, its cached
					// image is dropped first so the next draw fetches it again. The gallery then
					// jumps to that photo if it is in galleryData; getPosition returns -1
					// otherwise. Bad JSON or an empty array only prints a stack trace.
					if (action != null && (action.equals("PhotosUploaded") || action.equals("PhotosUpdated"))) {
						JSONArray photos = new JSONArray(intent.getStringExtra("data"));
						JSONObject photo = photos.getJSONObject(0);

						int pid = photo.getInt("pid");

						if (action.equals("PhotosUpdated")) {
							Log.d(LOG_TAG, "Deleting cache data for updated photo [" + String.valueOf(pid) + "]");
							RemoteImageCache.get().deleteCacheForPhoto(pid);
						}

						int position = getPosition(pid);
						if (position >= 0) {
							gallery.setSelection(position);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Only senders holding the app's C2D_MESSAGE permission can deliver this broadcast.
		this.registerReceiver(messageReceiver, intentFilter, com.gartevex.appycouple.Manifest.permission.C2D_MESSAGE, null);
		// Hear the current photo's image arrive, not only a neighbour's; onPause removes it
		RemoteImageCache.get().addImageListener(loadImageTaskListener);

		// Register for system UI visibility changes
		registerSystemUiVisibility();
		// The system UI listener is attached before hiding, so later visibility changes reach it.
		ActivitySystemUIHelper.hideSystemUI(this);
		
		// Hide the action bar unless this is a photo stream gallery.
		if (galleryImpl.getGalleryType() != GalleryType.GalleryTypePhotoStream) {
			// call from gallery (hide action bar)
			ActionBar actionBar = this.getActionBar();
			// Any gallery other than the photo stream hides the action bar. The photo stream keeps
			// it and hides the back button instead.
			actionBar.hide();
		
		} else {
			// Hide the back button if this is a photo stream gallery.
			this.backButton.setVisibility(View.GONE);
		}
		
		// Update share button and play button
		updateControls();
		
		// Controls are refreshed before the superclass's onResume.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Shutdown slideshow support if activity is paused
		this.stopSlideshowPlaying();

		// Unregister from observing system UI visibility
		this.unregisterSystemUiVisibility();

		unregisterReceiver(messageReceiver);
		
		// Mirrors the addImageListener call in onResume.
		RemoteImageCache.get().removeListener(loadImageTaskListener);
	}


	/**
	 * Recomputes every button from the current state, so it must run after any change to
	 * hasCurrentPhoto, playTimer or the gallery flags.
	 */
	@Override
	public void updateControls() {
		// Stop any refresh animation
		getActionBarHelper().setRefreshActionItemState(false);

		// Disable the share button if no image has been selected
		shareButton.setEnabled(isShareEnabled());
		shareButton.setVisibility(isShareVisible() ? View.VISIBLE : View.GONE);

		trashButton.setEnabled(isTrashEnabled());
		trashButton.setVisibility(isTrashVisible() ? View.VISIBLE : View.GONE);

		// Toggle play button for gallery
		playButton.setBackgroundResource(isSlideshowPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
		playButton.setEnabled(isSlideshowEnabled());
		playButton.setVisibility(isSlideshowVisible() ? View.VISIBLE : View.GONE);
		
		// Triggers onPrepareOptionsMenu so menu items match the buttons.
		invalidateOptionsMenu();
	}

	@Override
	public void updateDataset(final JSONArray newGalleryData) {
		// The update is posted to the UI thread because it touches views and the adapter.
		runOnUiThread(new Runnable() {
			@Override public void run() {

				if (galleryImpl.getGalleryType() == GalleryType.GalleryTypePhotoStream) {
					MainApplication appContext = (MainApplication)getApplicationContext();
					// The photo stream also stores the new array in the application, where
					// setGalleryData reads it when no gallery extra is passed.
					appContext.setGallery(newGalleryData);
				}
				
				galleryData = newGalleryData;
				
				// Update the gallery dataset.
				if (currentPosition >= galleryData.length()) {
					// Keeps the index in range: if the length drops from 5 to 3 while showing
					// index 4, the index becomes 2. An empty array makes it -1, and the branch
					// below finishes the activity.
					currentPosition = galleryData.length() - 1;
				}
				
				if (galleryData.length() > 0) {
					loadAdjacent(currentPosition);
					updateCurrentPhoto();
					addImgAdp.notifyDataSetChanged();
				} else {
					// No photos left - return to gallery.
					finish();
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerSystemUiVisibility() {
        View decorView = getWindow().getDecorView();
        // When the navigation bar comes back (its hide bit cleared), the system UI is shown and
        // then hidden again 2000 ms later.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            	// Restore visibility if status bars changed
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                {
                	ActivitySystemUIHelper.showSystemUI(ImageActivity.this);
                	
                	// Created inside a view callback on the UI thread, so the delayed hide runs
                	// there.
                	Handler handler = new Handler();
                	handler.postDelayed(new Runnable() {
            			@Override public void run() {
            				ActivitySystemUIHelper.hideSystemUI(ImageActivity.this);
            			}
            		}, 2000);
                }
            }
        });
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void unregisterSystemUiVisibility() {
        View decorView = getWindow().getDecorView();
        // Clearing the listener pairs with registerSystemUiVisibility and stops delayed hides from
        // being scheduled while paused.
        decorView.setOnSystemUiVisibilityChangeListener(null);
	}

	/**
	 * "Visible" decides whether a control is shown, and "enabled" also needs a loaded current
	 * photo. Example: in the photo stream, with the image loaded and no slideshow, share is
	 * visible and enabled even if galleryImpl.isShareEnabled is false.
	 */
	private boolean isShareEnabled() { return this.hasCurrentPhoto && isShareVisible(); }
	private boolean isShareVisible() { return !isSlideshowPlaying() && (galleryImpl.getGalleryType() == GalleryType.GalleryTypePhotoStream || galleryImpl.isShareEnabled()); }
	/**
	 * Trash and edit also need edit permission on the current selection, and a running slideshow
	 * hides both.
	 */
	private boolean isTrashEnabled() { return isTrashVisible() && hasCurrentPhotoEditPermissions(); }
	private boolean isTrashVisible() { return !isSlideshowPlaying() && galleryImpl.isEditEnabled(); }
	private boolean isEditEnabled() { return isEditVisible() && hasCurrentPhotoEditPermissions(); }
	private boolean isEditVisible() { return !isSlideshowPlaying() && galleryImpl.isEditEnabled(); }
	private boolean isSlideshowEnabled() { return isSlideshowVisible(); }
	private boolean isSlideshowVisible() { return galleryImpl.isSlideshowEnabled(); }
	/**
	 * Edit permission is only asked for once the current photo's image is loaded; otherwise it is
	 * false.
	 */
	private boolean hasCurrentPhotoEditPermissions() {
		boolean hasEditPermissions = false;
		
		if (this.hasCurrentPhoto)
			hasEditPermissions = galleryImpl.canEditPhotoSelection();
		
		return hasEditPermissions;
	}
	private boolean isSlideshowPlaying() { return playTimer != null; }

	private void onTogleSlideshowAction() {
		if (isSlideshowPlaying()) {
			stopSlideshowPlaying();
		} else {
			startSlideshowPlaying();
		}
		// Refreshing afterwards swaps the play/pause icon and shows or hides the buttons that
		// depend on the slideshow.
		updateControls();
	}

	private void startSlideshowPlaying() {

		// Create slideshow manager
		Timer newPlayTimer = new Timer();
		// Timer tasks run on the timer's own thread, so each tick hops to the UI thread before
		// changing the selection.
		newPlayTimer.scheduleAtFixedRate(new TimerTask() {
			@Override public void run() {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						onNewSlideLoop();
					}
				});
			}
		}, SLIDESHOW_DELAY, SLIDESHOW_DELAY);
		// Stored only after scheduling; from here isSlideshowPlaying reports true.
		playTimer = newPlayTimer;
	}

	private void stopSlideshowPlaying() {
		if (playTimer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared and the next start
			// builds a new one.
			playTimer.cancel();
			playTimer.purge();
			playTimer = null;
		}
	}

	private void onNewSlideLoop() {
		// Moves forward one photo with animation and wraps at the end: with 4 photos at index 3,
		// the next slide is 0. An empty dataset stops the slideshow.
		if (currentPosition < galleryData.length() - 1) {
			gallery.setSelection(currentPosition + 1, true);
		} else if (galleryData.length() > 0) {
			gallery.setSelection(0, true);
		} else {
			stopSlideshowPlaying();
		}
	}

	/**
	 * Returns null when the position is out of range or the entry is not an object;
	 * updateCurrentPhoto checks for that.
	 */
	private JSONObject getPhoto(int position) {
		JSONObject photoInfo = null;
		try {
			photoInfo = galleryData.getJSONObject(position);
		} catch (JSONException e) {}
		return photoInfo;
	}

	/**
	 * Yields the photo's "pid", or null when it cannot be read as an integer.
	 */
	private Integer getPid(int position) {
		JSONObject photoInfo = getPhoto(position);
		Integer pid = null;

		try {
			pid = photoInfo.getInt("pid");
		} catch (JSONException e) {}

		return pid;
	}

	/**
	 * Linear scan that returns the first entry whose "pid" matches, or -1 when none does. Entries
	 * that fail to parse are skipped after a stack trace.
	 */
	private Integer getPosition(int pid) {
		JSONObject photo;
		Integer itemPid;
		for (Integer position = 0; position < galleryData.length(); position++) {
			try {
				photo = galleryData.getJSONObject(position);

				try {
					itemPid = photo.getInt("pid");

					// pid is boxed to an Integer, and equals compares the values.
					if (itemPid.equals(pid)) {
						return position;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return -1;
	}
	
	/**
	 * Position 0 has no left neighbour and the last index has no right one. The thread pool
	 * executor lets both loads run at once.
	 */
	private void loadAdjacent(Integer position) {
		// Preload the photos on either side of the requested position
		if (position > 0) {
			new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] {getPhoto(position - 1)});
		}
		if (position < (galleryData.length() - 1)) {
			new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] {getPhoto(position + 1)});
		}
	}
	
	/**
	 * Accepts two intent formats: an object with a "photos" array and an optional "display" pid,
	 * or a bare array. Without the extra, it falls back to the application's gallery and the
	 * "selected" index.
	 */
	private void setGalleryData() {
		Intent intent = getIntent();

		if (intent.hasExtra("galleryData")) {

			JSONObject galleryDataObj = null;
			try {
				// If this constructor throws, galleryDataObj stays null and the bare-array parse
				// below is tried. If a later step throws, the object is non-null and that fallback
				// is skipped.
				galleryDataObj = new JSONObject(intent.getExtras().getString("galleryData"));

				if (galleryDataObj != null) {
					galleryImpl.setGalleryData(galleryDataObj);

					// Convert JSON Array Object
					galleryData = new JSONArray(galleryDataObj.getString("photos"));

					// Set current position
					Integer selectedPID = 0;
					// A "display" pid of 0 means no chosen photo, and currentPosition keeps its
					// default of 0.
					if (galleryDataObj.has("display")) {
						try {
							selectedPID = galleryDataObj.getInt("display");
						} catch (NumberFormatException e) {
							Log.e(LOG_TAG, "Failed to parse integer value for selected photo.", e);
						}

						// If a photo was selected
						if (selectedPID != 0 && galleryData != null) {
							// Search through the objects for this photo
							for (int i = 0; i < galleryData.length(); i++) {
								try {
									int pid = galleryData.getJSONObject(i).getInt("pid"); 
									// selectedPID is unboxed for the comparison, and the first
									// matching index wins.
									if (pid == selectedPID) {
										currentPosition = i;
										break;
									}
								} catch (Exception e) {
									Log.e(LOG_TAG, "launchGallery", e);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// Unable to building gallery data! Abort...
				// TODO: Display error to user.
				Log.e(LOG_TAG, "Failed to parse gallery data.", e);
			}

			// Old photos array request
			if (galleryDataObj == null) {
				try {
					galleryData = new JSONArray(intent.getExtras().getString("galleryData"));
				} catch (JSONException e) {
					// Unable to parse Gallery Data! Abort...
					// TODO: Display error to user.
					Log.e(LOG_TAG, "Failed to parse gallery data.", e);
				}
			}
		} else {
			// Default to main controller gallery data.
			galleryData = ((MainApplication) getApplicationContext()).getGallery();
			// With the application's gallery, the start index comes straight from the "selected"
			// extra without a range check.
			currentPosition = intent.getIntExtra("selected", 0);
		}
	}
	
	/**
	 * Fills the caption views for the current photo and then makes that photo the only one
	 * selected in galleryImpl.
	 */
	private void updateCurrentPhoto() {
		JSONObject photoData = getPhoto(currentPosition);
		
		if (photoData != null) {
			try {
				String title = null,
					   caption = null,
					   subtitle = null,
					   content = null;
				// A present but empty field still fills its view, but it does not count as caption
				// text.
				boolean caption_contains_text = false;
				
				// Try and get the title.
				if (photoData.has("title") && !photoData.isNull("title")) {
					title = photoData.getString("title");
					if (!title.equals("")) caption_contains_text = true;
				}
				
				if (photoData.has("description") && !photoData.isNull("description")) {
					caption = photoData.getString("description");
					if (!caption.equals("")) caption_contains_text = true;
				}
				
				if (photoData.has("subtitle") && !photoData.isNull("subtitle")) {
					subtitle = photoData.getString("subtitle");
					if (!subtitle.equals("")) caption_contains_text = true;
				}
				
				if (photoData.has("content") && !photoData.isNull("content")) {
					content = photoData.getString("content");
					if (!content.equals("")) caption_contains_text = true;
				}
				
				if (title != null) {
					captiontitle.setText(title);
					captiontitle.setVisibility(View.VISIBLE);
					// caption_mode is not reset when a photo has neither title nor description, so
					// it keeps the previous photo's value.
					caption_mode = true;
				} else {
					captiontitle.setVisibility(View.GONE);
				}
				
				if (caption != null) {
					captiondescription.setText(caption);
					captiondescription.setVisibility(View.VISIBLE);
					caption_mode = false;
				} else {
					captiondescription.setVisibility(View.GONE);
				}
				
				if (subtitle != null) {
					captionsubtitle.setText(subtitle);
					captionsubtitle.setVisibility(View.VISIBLE);
				} else {
					captionsubtitle.setVisibility(View.GONE);
				}
				
				if (content != null) {
					captioncontent.setText(content);
					captioncontent.setVisibility(View.VISIBLE);
				} else {
					captioncontent.setVisibility(View.GONE);
				}
				
				
				// With no text at all, both panels are hidden whatever the mode.
				if (caption_contains_text) {
					if (caption_mode) {
						caption_full.setVisibility(View.VISIBLE);
						caption_minimal.setVisibility(View.GONE);
					} else {
						caption_full.setVisibility(View.GONE);
						caption_minimal.setVisibility(View.VISIBLE);
					}
				} else {
					caption_full.setVisibility(View.GONE);
					caption_minimal.setVisibility(View.GONE);
				}
				
				// Only the panel in use is re-measured for the new text.
				if (caption_mode) {
					caption_full_layout.requestLayout();
				} else {
					caption_minimal.requestLayout();
				}
				
				
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error parsing image captions", e);
			}

			// Update the photo selection.
			this.galleryImpl.clearPhotoSelection(false);
			// The selection is replaced, not extended, so share, trash and edit act on the shown
			// photo only.
			this.galleryImpl.addPhotoToSelection(photoData);
		}
	}
	
	// Adapter for the gallery of images.
	public class AddImgAdp extends BaseAdapter{
		int GalItemBg;
		private Context cont;

		public AddImgAdp(Context c){
			cont = c;
			TypedArray typArray = obtainStyledAttributes(R.styleable.GalleryTheme);
			// Resource id of the first GalleryTheme attribute, 0 if the theme does not set it.
			GalItemBg = typArray.getResourceId(0, 0);
			typArray.recycle();
		}

		@Override
		public int getCount() {
			// A null dataset, as when intent parsing fails, gives an empty gallery.
			return galleryData == null ? 0 : galleryData.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The anonymous listener can only capture final locals, so the flag lives in a mutable
			// holder.
			class BooleanHolder { public boolean value; }
			final BooleanHolder isImageLoading = new BooleanHolder();
			isImageLoading.value = false;

			final RemoteImageCache.RemoteImageCacheListener getImageListener = new RemoteImageCache.RemoteImageCacheListener() {

				@Override
				public void onAddToQueued(JSONObject photoInfo) {
					isImageLoading.value = true;
				}

				@Override
				public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean fromCache) {
				}

				@Override
				public void onFailure(JSONObject photoInfo, Throwable error) {
				}
			};

			// Try and obtain the image from cache (will notify listener if queued)
			JSONObject photoInfo = getPhoto(position);
			Bitmap bitmap = RemoteImageCache.get().getImage(photoInfo, true, getImageListener);
			// Removed right after the call. Later results reach the adapter through
			// loadImageTaskListener, which onResume registers.
			RemoteImageCache.get().removeListener(getImageListener);

			// The flag and the buttons follow the selected photo as its image arrives
			if (position == currentPosition) {
				// Each redraw of the current position refreshes the flag and the two buttons, so
				// they become enabled once a notifyDataSetChanged redraw finds the image.
				hasCurrentPhoto = bitmap != null;
				shareButton.setEnabled(isShareEnabled());
				trashButton.setEnabled(isTrashEnabled());
			}
			if (bitmap == null) {
				// Display the "loading" image whether or not the image is queued
				if (isImageLoading.value)
					bitmap = BitmapFactory.decodeResource(cont.getResources(), R.drawable.thumbnail_loading);
				else
					bitmap = BitmapFactory.decodeResource(cont.getResources(), R.drawable.thumbnail_loading);
			}

			// Each cell draw also refreshes the menu, so edit and save follow hasCurrentPhoto.
			invalidateOptionsMenu();

			// Create image view to hold bitmap.
			ImageActivityGalleryView picturesView = new ImageActivityGalleryView(ImageActivity.this, bitmap.getWidth(), bitmap.getHeight());

			// Fill the gallery cell
			picturesView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			picturesView.setImageBitmap(bitmap);
			return picturesView;
		}
	}

	// Image data loading task.
	private class LoadImageTask extends AsyncTask<JSONObject, Void, Void> {
		@Override 
		protected Void doInBackground(JSONObject... data) {
			JSONObject photoInfo = data[0];
			RemoteImageCache.get().getImage(photoInfo, false, loadImageTaskListener);
			return null;
		}
	}

	/**
	 * Built during field initialisation on the thread creating the activity, so handleMessage can
	 * touch the adapter. arg1 is not read; the whole adapter redraws.
	 */
	private Handler updateViewHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			addImgAdp.notifyDataSetChanged();
		}
	};

	/**
	 * A queued, freshly downloaded or failed fetch triggers a redraw; a success served from the
	 * cache sends nothing.
	 */
	private RemoteImageCache.RemoteImageCacheListener loadImageTaskListener = new RemoteImageCache.RemoteImageCacheListener() {
		@Override
		public void onAddToQueued(JSONObject photoInfo) {
			sendUpdateMessage(photoInfo);
		}

		@Override
		public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean bitmapFromCache) {
			if (!bitmapFromCache) sendUpdateMessage(photoInfo);
		}

		@Override
		public void onFailure(JSONObject photoInfo, Throwable error) {
			sendUpdateMessage(photoInfo);
		}

		private void sendUpdateMessage(JSONObject photoInfo) {
			// A photo without a readable "pid" is reported as 0.
			Integer pid = 0;
			try {
				pid = photoInfo.getInt("pid");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
			}

			Message finishedMsg = new Message();
			finishedMsg.arg1 = pid;
			updateViewHandler.sendMessage(finishedMsg);
		}
	};
}
