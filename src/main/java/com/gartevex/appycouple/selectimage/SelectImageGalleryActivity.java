/*
 * A full-screen grid where the user picks local images and returns them as the activity result.
 * onCreate reads the list from the "sourceImageList" extra, shows an optional toast and attaches a
 * SelectImageAdapter to the GridView, and onResume then loads the list into the adapter. Each tap
 * toggles a selection and invalidates the menu, so that onPrepareOptionsMenu enables Done only
 * while something is selected. Done puts the chosen items under "selectedImageList" with RESULT_OK
 * and finishes. A decor-view listener, registered in onResume and removed in onPause, re-hides the
 * system bars two seconds after the navigation bar reappears.
 */
package com.gartevex.appycouple.selectimage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.actionbarcompat.ActionBarActivity;
import com.gartevex.appycouple.helpers.ActivitySystemUIHelper;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.model.LocalImageFileInfo;
import com.gartevex.appycouple.widget.MarkableImageView;

import java.util.ArrayList;

public class SelectImageGalleryActivity extends ActionBarActivity
{
	private static final String LOG_TAG = "GalleryActivity";
	
	private SelectImageAdapter gridAdapter;
	private GridView gallery;
	
	ArrayList<LocalImageFileInfo> sourceImageList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		if (intent.hasExtra("sourceImageList"))
		{
			// Items arrive as Parcelables that are rebuilt through LocalImageFileInfo.CREATOR.
			sourceImageList = intent.getParcelableArrayListExtra("sourceImageList");
		}

		// Show toast
		if (intent.hasExtra("toastExtraText"))
		{
			// The length falls back to Toast.LENGTH_SHORT when only the text is supplied, and an
			// empty text shows no toast.
			int toastLength = intent.getIntExtra("toastExtraLength", Toast.LENGTH_SHORT);
			String toastText = intent.getStringExtra("toastExtraText");

			if(!toastText.equals(""))
			{
				Toast.makeText(getApplicationContext(), toastText, toastLength).show();
			}
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window flags and features have to be set before setContentView, because requestFeature
		// throws once content has been added.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.select_image_gallery);

        gallery = (GridView) findViewById(R.id.galleryview);
        gridAdapter = new SelectImageAdapter(this, R.layout.select_image_gallery);
        gallery.setAdapter(gridAdapter);

		// The column count comes from the adapter's width calculation, so the grid lines up with
		// the thumbnail size.
		gallery.setNumColumns(gridAdapter.getNumColumns());

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View resultView, int position, long id)
			{
				// Only MarkableImageView cells toggle, and the tapped view is passed in so its
				// check mark updates immediately.
				if ( (resultView != null) && (resultView instanceof MarkableImageView) )
				{
					MarkableImageView markableImageView = (MarkableImageView)resultView;
					gridAdapter.handleImageSelectAction(markableImageView, position);

					// Makes the system call onPrepareOptionsMenu again, which re-evaluates whether
					// Done is enabled.
					invalidateOptionsMenu();
				}
			}
		});

	}

	@Override
	public void onResume()
	{
		ActivitySystemUIHelper.hideSystemUI(this);
		registerSystemUiVisibility();

		// Reloads the adapter on every resume; updateContents clears it and re-adds the whole
		// list.
		gridAdapter.updateContents(sourceImageList);
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocuse)
	{
		super.onWindowFocusChanged(hasFocuse);

		if (hasFocuse)
		{
			ActivitySystemUIHelper.hideSystemUI(this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		unregisterSystemUiVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.select_image_gallery, menu);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem doneMenuItem = menu.findItem(R.id.menu_done);

		if(doneMenuItem != null) {

			// Done stays disabled until at least one image is checked.
			doneMenuItem.setEnabled(gridAdapter.hasSelectedImages());
		}

		setTitle(getResources().getString(R.string.logout_cancel));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
        switch (item.getItemId())
		{
            case android.R.id.home:

				finish();
				break;

			case R.id.menu_done:
			{
				Intent resultIntent = new Intent();

				try
				{
					// The list is stored as a Parcelable list extra; if this throws, the result is
					// still sent with RESULT_OK, but without the extra.
					resultIntent.putExtra("selectedImageList", gridAdapter.getSelectedImageList());
				}
				catch(Exception exception)
				{
					Log.e(LOG_TAG, "launchGallery", exception);
				}

				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				break;
			}

			default:
				break;
		}

		// Both handled cases still pass to the superclass after calling finish.
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerSystemUiVisibility()
	{
		View decorView = getWindow().getDecorView();
		// When the navigation bar comes back, hide the system UI again after a short delay
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Acts only when the hide-navigation flag has been cleared, meaning the system
				// bars have come back into view.
				if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {

					ActivitySystemUIHelper.showSystemUI(SelectImageGalleryActivity.this);

					Handler h = new Handler();
					// The Handler is created on the thread running this listener, and it re-hides
					// the bars after 2000 ms.
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							ActivitySystemUIHelper.hideSystemUI(SelectImageGalleryActivity.this);
						}
					}, 2000);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void unregisterSystemUiVisibility()
	{
		// Clearing the listener in onPause stops new re-hide callbacks from being scheduled while
		// the activity is not in front.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
	}
}
