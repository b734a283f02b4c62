/*
 * Loads a small bitmap for each photo in the application's gallery into a static in-memory map
 * keyed by photo id. It prefers JPEG files already saved in the app's files directory and
 * otherwise downloads one over HTTP, then saves it for later runs. doInBackground first scans the
 * files directory to build an id-to-path map, then walks the gallery, decoding from disk or
 * calling getBitmapFromURL for each entry.
 */
package com.gartevex.appycouple.deprecated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.mainactivity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class ThumbnailTask extends AsyncTask<JSONArray, Void, Void> {
	private static final String LOG_TAG = "ThumbnailTask";
	
	private MainActivity _mainActivity;
	/**
	 * Width and height in pixels asked for in the thumbnail URL; it is passed twice into the
	 * template.
	 */
	private static final int THUMBNAIL_SIZE = 150;
	/**
	 * Static, so it is shared by every instance and outlives a single run; a failed download
	 * stores null under its id.
	 */
	private static Map<Integer, Bitmap> _cacheBitmaps = new HashMap<Integer, Bitmap>();
	
	public ThumbnailTask (MainActivity mainActivity) {
		Log.d(LOG_TAG, "ThumbnailTask:["+mainActivity+"]");
		_mainActivity = mainActivity;
	}
	

	@Override
	protected Void doInBackground(JSONArray... json) {
		Log.d(LOG_TAG, "doInBackground:["+json+"]");
		
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 4;
		options.inDither = false;

		options.inPurgeable = true;
		
		options.inInputShareable=true;
		options.inTempStorage = new byte[32 * 1024];
		
		File storageDirectory = _mainActivity.getApplicationContext().getFilesDir();
		String path = storageDirectory.toString();
		File[] files = storageDirectory.listFiles();
		
		// Photo id to absolute path of a thumbnail already on disk.
		Map<Integer, String> cacheFiles = new HashMap<Integer, String>();
		
		// Enumerate existing thumbnails
		for (int i=0; i<files.length; i++) {			
			String thumbPath = files[i].toString();
			// Only the last path segment is used: ".../photo_thumb_42.jpg" becomes "42.jpg" after
			// the replace and "42" after splitting on the dot, so id 42. A remainder that isn't an
			// integer throws here, outside any try, which ends the task.
			String[] thumbPathParts = thumbPath.split("/");
			
			if (thumbPathParts[thumbPathParts.length-1].startsWith("photo_thumb_")) {
				Integer pid = Integer.valueOf(thumbPathParts[thumbPathParts.length-1].replace("photo_thumb_", "").split("\\.")[0]);
				
				cacheFiles.put(pid, files[i].toString());
			}
		}
		
		// The cast requires the application context to be MainApplication.
		JSONArray galleryData = ((MainApplication)_mainActivity.getApplicationContext()).getGallery();
        for(int i=0; i<galleryData.length(); i++) {
        	// Each photo has its own try, so a bad JSON entry, download or write is logged and the
        	// loop goes on to the next photo.
        	try {
        		JSONObject photo = galleryData.getJSONObject(i);
				int id = photo.getInt("pid");
				
				if (cacheFiles.containsKey(id)) {
					// We already had this thumbnail cached in the storage directory
					Bitmap photoThumb = BitmapFactory.decodeFile(cacheFiles.get(id));					
					_cacheBitmaps.put(id, photoThumb);
				} else {
					// Need to retrieve this thumbnail from its URL
					String url = photo.getString("filename");
					
					// Template arguments in order: URL-encoded filename, photo id, then the size
					// twice.
					String thumbnailUrl = String.format(_mainActivity.getResources().getString(R.string.thumbnail_url_template), 
							URLEncoder.encode(url), id, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
					
					Bitmap photoThumb = getBitmapFromURL(thumbnailUrl);					
					_cacheBitmaps.put(id, photoThumb);
					
					// Write out a downloaded thumbnail so we will have it next time
					if (photoThumb == null) continue;
					// This name matches the prefix scan above, so the next run loads the file
					// instead of downloading it.
					File file = new File(path, String.format("photo_thumb_%d.jpg", id));							
					OutputStream fOut = new FileOutputStream(file);					
					try {
						// Re-encoded as JPEG at quality 85.
						photoThumb.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
					} finally {
						// Closed in finally so the file handle is released even when compress or
						// flush throws.
						fOut.close();
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "doInBackground", e);
			}
        }
        
		return null;
	}
	
	
	/**
	 * Retrieve bitmap from url
	 */
	public static Bitmap getBitmapFromURL(String src) {
		// Stays null when any step throws or when decodeStream cannot decode the body, so callers
		// must check for null.
		Bitmap myBitmap = null;
		HttpURLConnection connection = null;
		try {
		      URL url = new URL(src);
		      connection = (HttpURLConnection) url.openConnection();
		      connection.setDoInput(true);
		      connection.connect();
		      InputStream input = connection.getInputStream();
		      
		      myBitmap = BitmapFactory.decodeStream(input);
		      
		} catch (Exception e) {
			Log.e(LOG_TAG, "getBitmapFromURL", e);
		} finally {
			// Runs on both success and failure paths.
			if (connection != null) connection.disconnect();
		}
		
		return myBitmap;
	}
}
