/*
 * Captures, imports, stores and uploads photos for an Android app, and shows the resulting toasts
 * and broadcasts. A camera or chooser intent is launched behind a CAMERA permission request. The
 * activity result is turned into a private timestamped copy, recorded in takenPhotos and
 * optionally added to the media store. Later the list is uploaded through the
 * UploadImageController singleton, whose replies come back through uploadResponseListener to
 * update the cached gallery JSON and broadcast an event. The permissionWait flag and the two
 * Callable fields order these steps: an upload requested while the READ_EXTERNAL_STORAGE result is
 * still pending is deferred until that photo has been added.
 */
package com.gartevex.appycouple;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.widget.Toast;

import com.gartevex.appycouple.helpers.ContentURIHelper;
import com.gartevex.appycouple.helpers.FileHelper;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.model.LocalImageFileInfo;
import com.gartevex.appycouple.service.UploadImageController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoController
{
	private static final String LOG_TAG = "PhotoController";

	public static final int REQUEST_CAMERA					=	3;
	public static final int REQUEST_CODE_CHOOSE_PHOTO		=	2;
	public static final int REQUEST_CODE_TAKE_PHOTO			=	4;
	public static final int REQUEST_CODE_OPEN_GALLERY		=	8;
	public static final int REQUEST_CODE_PUBLISH_PHOTO 		=	16;
	/**
	 * Request code that the storage permission listeners below match on to recognise their own
	 * callback.
	 */
	public static final int REQUEST_READ_EXTERNAL_STORAGE    =   4;
	public static final int REQUEST_CODE_SELECT_IMAGE_GALLERY = 32;

	/**
	 * Context used for resources, toasts, the content resolver and broadcasts; deletePhoto casts
	 * it directly to MainApplication, so that call needs the application object here.
	 */
	private Context app;

	/**
	 * Last photo location: set to the temp file before the camera starts, and overwritten by
	 * getPhotoFileObject with the intent's data URI when one is returned.
	 */
	Uri imageURI;

	/**
	 * Photos gathered since the last initial camera request; filled by
	 * handlePhotoTakeActivityResult and emptied after an upload of the default list.
	 */
	private ArrayList<LocalImageFileInfo> takenPhotos = new ArrayList<LocalImageFileInfo>();
	/**
	 * True between a storage permission request and its result; while true, an upload request is
	 * parked in permissionWaitOnCompleteInternalCallback instead of requesting permission again.
	 */
	public  boolean permissionWait = false;

    /**
     * Callbacks run once after the pending permission result is handled and then cleared; the
     * caller sets the first, and handlePhotoUploadActivityResult sets the second.
     */
    public Callable<Integer> permissionWaitOnCompleteCallback;
    public Callable<Integer> permissionWaitOnCompleteInternalCallback;

	public interface UploadPhotoResponseListener {
		void onSuccess(String response);

		void onFailure(int status);
	}
	/**
	 * Receives upload outcomes from UploadImageController: a success body is merged into the
	 * gallery, and a failure status becomes a toast posted to the main thread.
	 */
	private UploadPhotoResponseListener uploadResponseListener = new UploadPhotoResponseListener()
							{
								@Override
								public void onSuccess(String response) {
									Log.d(LOG_TAG, "Gallery.handleResponse:[]=[" + response + "]");
									handleUploadReturn(response);
								}

								@Override
								public void onFailure(int status) {
									handleUploadError(status);
								}
							};

	/**
	 * Registers this instance's listener on the shared UploadImageController, replacing any
	 * listener set there earlier, so the most recently constructed controller receives upload
	 * replies.
	 */
	public PhotoController(Context c)
	{
		this.app = c;
		UploadImageController.get().uploadResponseListener = this.uploadResponseListener;
	}

	/**
	 * Returns the live list, not a copy; changes made by the caller are seen here.
	 */
	public ArrayList<LocalImageFileInfo> getTakenPhotos()
	{
		return this.takenPhotos;
	}

	/**
	 * Counts either a back or a front camera as available.
	 */
	public boolean hasCamera() {
		boolean result = (this.app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
				          this.app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
		Log.d(LOG_TAG, "hasCamera:[]=[" + result + "]");
		return result;
	}

	public void showNoCameraMessage()
	{
		// Show error message
		Toast.makeText(this.app,
						this.app.getResources().getString(R.string.has_no_camera),
						Toast.LENGTH_SHORT).show();
	}

	/**
	 * Downloads url into file on the calling thread and returns the number of bytes copied, or -1
	 * on any exception; a zero-byte download returns 0, which savePhoto treats as failure.
	 */
	public static int fetchImage(String url, File file)
	{
		Log.d(LOG_TAG, "fetchImage:[" + url + "][" + file + "]");

		int total = -1;
		try {
			URL imageUrl = new URL(url);
			URLConnection connection = imageUrl.openConnection();
			connection.connect();
			InputStream inputStream = connection.getInputStream();

			FileOutputStream outputStream = new FileOutputStream(file);

			total = IOUtils.copy(inputStream, outputStream);

			outputStream.close();
			inputStream.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "fetchImage", e);
			total = -1;
		}

		Log.d(LOG_TAG, "fetchImage:[" + url + "][" + file + "]=[" + total + "]");
		return total;
	}

	/**
	 * Returns the app's subfolder of the public Pictures directory, creating it if needed; on
	 * creation failure it shows a toast and returns null, which the temp-file helpers below check
	 * for.
	 */
	public File getPhotoPath()
	{
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
									    this.app.getResources().getString(R.string.media_path_name));

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Toast.makeText(this.app, this.app.getResources().getString(R.string.unable_to_create_directory), Toast.LENGTH_SHORT).show();
				mediaStorageDir = null;
			}
		}
		
		Log.d(LOG_TAG, "getPhotoPath:[]=[" + mediaStorageDir + "]");
		return mediaStorageDir;
	}

	// Get the location of the temp photo file
	private File getTempPhotoFile()
	{
		File tempfile = getPhotoPath();
		if (tempfile != null)
		{
			tempfile = new File(tempfile, this.app.getResources().getString(R.string.temp_photo_filename));
			// The same resource-named temp file is reused for every capture, so each camera shot
			// overwrites the previous one until it is copied by getPhotoFileObject.
			tempfile.deleteOnExit();
		}

		Log.d(LOG_TAG, "getTempPhotoFile:[]=[" + tempfile + "]");

		return tempfile;
	}

	// Get the URI of the temp photo file
	private Uri getTempPhotoUri()
	{
		File tempfile = getTempPhotoFile();

		Uri tempUri = null;
		// A null file yields a null URI, which the camera intent then receives as its output
		// extra.
		if (tempfile != null)
			tempUri = Uri.fromFile(tempfile);

		Log.d(LOG_TAG, "getTempPhotoUri:[]=[" + tempUri + "]");
		
		return tempUri;
	}

	/**
	 * Builds a new timestamped .jpg name in the photo folder; names have one-second resolution, so
	 * two files made within the same second share a name.
	 */
	@SuppressLint("SimpleDateFormat")
	private File getPhotoFile() {
		File mediaFile;

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		mediaFile = new File(getPhotoPath(), timeStamp + ".jpg");
		
		Log.d(LOG_TAG, "getPhotoFile:[]=[" + mediaFile + "]");

		return mediaFile;
	}

	/**
	 * Estimates bytes per pixel: before API 12 it divides a row's bytes by the width, and later it
	 * divides the total byte count by the pixel count; for example, a 1000-pixel-wide ARGB_8888
	 * row of 4000 bytes gives 4.
	 */
	public int getBitmapBPP(Bitmap image) {
		int height = image.getHeight();
		int width  = image.getWidth();
		int bpp;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			bpp =  image.getRowBytes() / width;
		} else {
			bpp = image.getByteCount() / (width * height);
		}

		return bpp;
	}

	/**
	 * Fixed value of 4 bytes per pixel for callers without a bitmap at hand.
	 */
	public int getBitmapBPP() {
		return 4;
	}

	public int getMaxPhotoSize(int bpp) {
		return getMaxPhotoSize(bpp, 0);
	}

	/**
	 * Derives the longest side, in pixels, of a square image that fits in free heap plus
	 * extra_allocation at bpp bytes per pixel, then rounds to a multiple of 400 with a floor of
	 * 1024.
	 */
	public int getMaxPhotoSize(int bpp, int extra_allocation) {
		long freemem = Runtime.getRuntime().freeMemory();
		freemem = freemem + extra_allocation;

		// Example: 16,000,000 free bytes at 4 bpp gives 4,000,000 pixels, whose square root is
		// 2000; 2000/400 rounds to 5, so the result stays 2000.
		int scale_image = (int)Math.sqrt(freemem / bpp);

		Log.d(LOG_TAG, "Calculated available image size for this device is " + scale_image);

		// Limit image to 400px multiples
		scale_image = Math.round(scale_image / 400.0F) * 400;

		int defaultSize = 1024;
		
		// Example of the floor: 2,000,000 free bytes at 4 bpp gives about 707, which rounds to 800
		// and is then raised to 1024.
		scale_image = Math.max(defaultSize, scale_image);

		Log.d(LOG_TAG, "Recommended image size for this device is " + scale_image);

		return scale_image;
	}

	public Bitmap scaleBitmapToMaxSize(Bitmap bitmap) {
		int bpp    = getBitmapBPP(bitmap);
		int height = bitmap.getHeight();
		int width  = bitmap.getWidth();

		// Adds the bitmap's own byte size to free memory, since the original is recycled once a
		// scaled copy exists.
		int scale_image = getMaxPhotoSize(bpp, width * height * bpp);
		int new_width = width;
		int new_height = height;

		// Scales the longer side down to the limit while keeping the aspect ratio; for example,
		// 3000x2000 with a limit of 2000 becomes 2000x1333.
		if ((height > scale_image) || (width > scale_image)) {
			if (height > width) {
				new_height = scale_image;
				new_width = Math.round(new_height * ((float)width / (float)height));
			} else if (width > height) {
				new_width = scale_image;
				new_height = Math.round(new_width * ((float)height / (float)width));
			} else {
				new_height = scale_image;
				new_width  = scale_image;
			}

			Log.d(LOG_TAG, "Scaling to max size for image [" + new_width + "]x[" + new_height + "]");
			Bitmap resized_bitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
			// The input bitmap is recycled on this path, so callers must use only the returned
			// bitmap; when no scaling is needed, the same instance is returned untouched.
			bitmap.recycle();

			return resized_bitmap;
		}

		return bitmap;
	}

	/**
	 * Requests CAMERA permission, then starts the capture intent writing to the temp file; the
	 * listener acts on this request code without reading grantResults, and it reports false for
	 * other codes so other listeners can handle them.
	 */
	public void launchCameraIntent(final PermissionActivity activity, final int requestCode, final boolean isInitialRequest)
	{
		activity.requestPermissions(REQUEST_CAMERA, new String[] {Manifest.permission.CAMERA},
					new PermissionActivity.PermissionListener() {
						@Override
						public boolean onResult (final int requestPermissionCode, final String[] permissions, int[] grantResults) {
							if (requestPermissionCode == REQUEST_CAMERA) {

								if (hasCamera()) {
									// Reset takenPhotos if this is the initial Photo for a particular widget
									if (isInitialRequest) {
										takenPhotos.clear();
									}

									// Set up an intent to launch the main camera activity
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The URI is saved in a field because the camera result may
									// carry no data, and getPhotoFileObject then falls back to it.
									imageURI = getTempPhotoUri();
									intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
									activity.startActivityForResult(intent, requestCode);
								} else {
									showNoCameraMessage();
								}

								return true;
							}

							return false;
						}
					});
	}

	@SuppressWarnings("deprecation")
	public void launchCameraMenuIntent(final PermissionActivity activity, final int requestCode, final boolean isInitialRequest)
	{
		activity.requestPermissions(REQUEST_CAMERA, new String[] {Manifest.permission.CAMERA},
					new PermissionActivity.PermissionListener() {
						@Override
						public boolean onResult (final int requestPermissionCode, final String[] permissions, int[] grantResults) {
							if (requestPermissionCode == REQUEST_CAMERA) {
								Log.d(LOG_TAG, "Camera menu intent launched");

								// Initial components even if don't have camera so that we can at least pull from Gallery
								Intent intentCamera = null;

								// takenPhotos is cleared only when a camera exists, so a
								// gallery-only chooser leaves earlier photos in the list.
								if (hasCamera()) {
									// Reset takenPhotos if this is the initial Photo for a particular widget
									if (isInitialRequest) {
										takenPhotos.clear();
									}

									// Set up an intent to launch the main camera activity
									intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									imageURI = getTempPhotoUri();
									Log.d(LOG_TAG, "Saving imageURI " + imageURI);

									intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
								}

								// Set up an intent to pick an image from any image service available on the device
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								Intent takePhotoIntent = Intent.createChooser(intent,
										activity.getResources().getString(R.string.select_take_photo));

								// Only add the camera intent if it is available when the chooser app is opened
								if (intentCamera != null) {
									takePhotoIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intentCamera});
								}

								// Launch the application picker intent
								activity.startActivityForResult(takePhotoIntent, requestCode);

								return true;
							}
							
							return false;
						}
					});
	}

	/**
	 * Turns an activity result into a private timestamped copy in the photo folder and returns it,
	 * or returns null after a toast when nothing can be read.
	 */
	private File getPhotoFileObject(Intent data)
	{
		File returnDataPhotoFile = null;

		String absoluteImagePath = null;
		InputStream inputStream  = null;

		if (data != null && data.getData() != null)
		{
			// A returned URI replaces the stored camera URI, so later code sees the picked image.
			imageURI = data.getData();

			// content URIs are read as a stream through the resolver; other schemes are resolved
			// to a file path, falling back to the URI's own path when the helper finds none.
			if (imageURI != null && "content".equals(imageURI.getScheme()))
			{
				try {
					inputStream = this.app.getContentResolver().openInputStream(imageURI);
				} catch (FileNotFoundException error) {
					Log.e(LOG_TAG, "Failed to open content stream", error);
				}
			} else {
				absoluteImagePath = ContentURIHelper.getRealPathFromURI(this.app, imageURI);
				if (absoluteImagePath == null) {
					absoluteImagePath = imageURI.getPath();
				}
			}
		} else {
			// With no data, the camera is assumed to have written to the temp file named in
			// imageURI when it was launched.
			absoluteImagePath = imageURI.getPath();
		}

		// If we found an image path then we need to copy the image to our own Media directory
		if (absoluteImagePath != null) {
			Log.d(LOG_TAG, "Getting image from local source " + imageURI + " - " + absoluteImagePath);

			File file = new File(absoluteImagePath);
			if (!file.exists()) {
				Log.d(LOG_TAG, "Failed to find photo from intent result");
				Toast.makeText(this.app, this.app.getResources().getString(R.string.unable_to_open_media), Toast.LENGTH_SHORT).show();
			} else {
				// A path source is copied into a new file, so the returned file never points at
				// the caller's original.
				returnDataPhotoFile = getPhotoFile();
				FileHelper.copyfile(file, returnDataPhotoFile);
			}
		} else if (inputStream != null) {
			Log.d(LOG_TAG, "Getting image from remote stream " + imageURI);

			returnDataPhotoFile = getPhotoFile();
			try {
				OutputStream output = new FileOutputStream(returnDataPhotoFile);
				try {
					try {
						// Stream sources are copied in 4 KiB chunks; any failure while writing,
						// creating or closing discards the result and returns null.
						byte[] buffer = new byte[4 * 1024];
						int read;

						while ((read = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}

						output.flush();
					} finally {
						output.close();
					}
				} catch (Exception e) {
					Log.d(LOG_TAG, "Failed to save temporary file to save stream to");
					Toast.makeText(this.app, this.app.getResources().getString(R.string.unable_to_open_media), Toast.LENGTH_SHORT).show();
					returnDataPhotoFile = null;
				}
			} catch (FileNotFoundException error) {
				Log.d(LOG_TAG, "Failed to create temporary file to save stream to");
				Toast.makeText(this.app, this.app.getResources().getString(R.string.unable_to_open_media), Toast.LENGTH_SHORT).show();
				returnDataPhotoFile = null;
			} finally {
				try {
					inputStream.close();
				} catch (IOException error) {
					Log.d(LOG_TAG, "Failed to close inputStream");
					Toast.makeText(this.app, this.app.getResources().getString(R.string.unable_to_open_media), Toast.LENGTH_SHORT).show();
					returnDataPhotoFile = null;
				}
			}
		} else {
			Toast.makeText(this.app, this.app.getResources().getString(R.string.unable_to_open_media), Toast.LENGTH_SHORT).show();
		}

		return returnDataPhotoFile;
	}

	/**
	 * Requests storage read permission, then copies the result, records it in takenPhotos with its
	 * pid and publish flag, and optionally adds it to the media store before running any queued
	 * callbacks.
	 */
	public void handlePhotoTakeActivityResult(final PermissionActivity activity, final Intent data, final boolean saveMediaEntry)
	{
		// Since this operation requires opening a file we have to determine whether or not we have permission to do so from the system
		permissionWait = true;
		activity.requestPermissions(REQUEST_READ_EXTERNAL_STORAGE, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				new PermissionActivity.PermissionListener() {
					@Override
					public boolean onResult (final int requestCode, final String[] permissions, int[] grantResults) {
						// Cleared before anything else so that callbacks run below, which may
						// start an upload, are not parked again.
						permissionWait = false;

						if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
							try {
								File returnDataPhotoFile = getPhotoFileObject(data);
								// Any exception in this block, including one from a null file, is
								// logged, and the queued callbacks still run afterwards.
								Uri photoFileObject = Uri.fromFile(returnDataPhotoFile);

								// Initialize the PID to 0 unless it is already set for us
								int pid = 0;
								if (data != null && data.hasExtra("pid")) {
									// A pid extra marks the photo as replacing an existing one;
									// without it the pid is 0. publishPhoto defaults to true when
									// absent.
									pid = (Integer)data.getExtras().get("pid");
									Log.d(LOG_TAG, "Found pid set for updating photo");
								}

								// Initialize whether or not we want to show it in the gallery if it is saved
								boolean published = true;
								if (data != null && data.hasExtra("publishPhoto")) {
									published = (Boolean)data.getExtras().get("publishPhoto");
								}

								final LocalImageFileInfo localImage = new LocalImageFileInfo(photoFileObject,
																					   pid,
																					   published);

								takenPhotos.add(localImage);

								savePhotoToLocalFolder(data, returnDataPhotoFile, saveMediaEntry);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Error handling photo take activity result", e);
							}

							// If callback functions are specified then call them now
							if (permissionWaitOnCompleteCallback != null) {
								try {
									// The caller's callback runs before the queued upload, and
									// each is cleared after one use.
									permissionWaitOnCompleteCallback.call();
								} catch(Exception e) {
									Log.e(LOG_TAG, "Permission wait callback function threw unhandled error", e);
								}
								permissionWaitOnCompleteCallback = null;
							}

							// If callback functions are specified then call them now
							if (permissionWaitOnCompleteInternalCallback != null) {
								try {
									permissionWaitOnCompleteInternalCallback.call();
								} catch(Exception e) {
									Log.e(LOG_TAG, "Permission wait internal callback function threw unhandled error", e);
								}
								permissionWaitOnCompleteInternalCallback = null;
							}

							return true;
						}
						
						return false;
					}
				});
	}

	public void handlePhotoUploadActivityResult(final PermissionActivity activity)
	{
		// Upload the photos in the takenPhotos list
		handlePhotoUploadActivityResult(activity, this.takenPhotos);
	}

	/**
	 * Uploads the given list once storage permission is answered; if a photo result is still
	 * waiting on its permission, the upload is queued to run right after that photo is added.
	 */
	public void handlePhotoUploadActivityResult(final PermissionActivity activity, final ArrayList<LocalImageFileInfo> photosToUpload)
	{
		final ArrayList<LocalImageFileInfo> fphotosToUpload = photosToUpload;

		// Check if there is a permission wait callback specified
		final Callable<Integer> internalCallback = new Callable<Integer>() {
			public Integer call() {
				uploadPhotos(fphotosToUpload);
				takenPhotos.clear();

				return 0;
			}
		};

		// Only one internal callback slot exists, so a second request made while waiting replaces
		// the first.
		if (permissionWait) {
			permissionWaitOnCompleteInternalCallback = internalCallback;
			return;
		}

		// Since this operation requires opening a file we have to determine whether or not we have permission to do so from the system
		permissionWait = true;
		activity.requestPermissions(REQUEST_READ_EXTERNAL_STORAGE, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				new PermissionActivity.PermissionListener() {
					@Override
					public boolean onResult (final int requestCode, final String[] permissions, int[] grantResults) {
						permissionWait = false;

						if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
							try {
								// Uploads, then clears takenPhotos whichever list was passed in,
								// before the caller's completion callback runs.
								internalCallback.call();
							} catch(Exception e) {
								Log.e(LOG_TAG, "Permission wait internal callback function threw unhandled error", e);
							}

							// If callback functions are specified then call them now
							if (permissionWaitOnCompleteCallback != null) {
								try {
									permissionWaitOnCompleteCallback.call();
								} catch(Exception e) {
									Log.e(LOG_TAG, "Permission wait callback function threw unhandled error", e);
								}
								permissionWaitOnCompleteCallback = null;
							}

							return true;
						}
						
						return false;
					}
				});
	}

	// Load the photo information from the return data and add it to the gallery in the proper place if it is published
	public JSONObject handleUploadReturn(final String response)
	{
		// Uses the gallery array cached on the application object, so changes made below update
		// that shared cache in place.
		JSONArray galleryData = ((MainApplication)this.app.getApplicationContext()).getGallery();
		return handleUploadReturn(response, galleryData);
	}
	// Load the photo information from the return data and add it to the gallery in the proper place if it is published
	public JSONObject handleUploadReturn(final String response, JSONArray galleryData)
	{
		// Parses the upload reply, merges it into galleryData by pid when published is 1, and
		// broadcasts the result; returns the parsed object, or null with no broadcast when the
		// reply isn't valid JSON or lacks pid or published.
		JSONObject img;
		try {
			img = new JSONObject(response);

			// Identify whether this would be an update or inserted item
			boolean updated = false;

			// Get the PID for the photo we received in the return data
			int pid = img.getInt("pid");

			// Add new photo if it is published
			if (img.getInt("published") == 1 && galleryData != null) {
				// The return value from the upload is the same as the JSON data so pull it from that "cache"
				for (int i = 0; i < galleryData.length(); i++) {
					// Find the position to replace the photo information
					if (galleryData.getJSONObject(i).getInt("pid") == pid) {
						Log.d(LOG_TAG, "Updating existing photo to gallery data [" + String.valueOf(pid) + "]");

						// Replace the JSON information for the photo in the array
						galleryData.put(i, img);

						// The loop does not stop at the first match, so every entry with this pid
						// is replaced.
						updated = true;
					}
				}

				if (!updated) {
					// Add photo information to the gallery
					Log.d(LOG_TAG, "Appending new photo to gallery data [" + String.valueOf(pid) + "]");
					galleryData.put(img);
				}
			}

			// Now that we have updated the gallery data pass on the message that we have loaded more photos so someone can update it
			String event = "PhotosUploaded";
			// A replaced pid sends PhotosUpdated; otherwise, including unpublished photos or a
			// null gallery, PhotosUploaded is sent.
			if (updated) {
				event = "PhotosUpdated";
			}

			Log.d(LOG_TAG, "Sending broadcast notification [" + event + "] [" + response + "]");
			Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
			intent.setPackage(this.app.getPackageName());
			intent.putExtra("action", event);
			// The reply is wrapped in brackets so receivers get text shaped as a JSON array of one
			// photo.
			intent.putExtra("data", "[" + response + "]");
			this.app.sendBroadcast(intent);

			return img;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error handling upload return", e);
		}

		return null;
	}

	// Show the upload error message on the activity's UI thread
	public void handleUploadError(final Activity activity, final int statusCode)
	{
		// A 408 status, which httpGetRequest reports for a failed host connection, gets the
		// connection message; every other status gets the generic upload failure.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					Toast.makeText(app, app.getResources().getString(R.string.failed_to_connect_to_upload_server), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(app, app.getResources().getString(R.string.failed_to_upload_photo), Toast.LENGTH_LONG).show();
				}	
			}
		});
	}
	// Show the upload error message on the main thread
	public void handleUploadError(final int statusCode)
	{
		// Posting to the main looper lets this be called from any thread, such as a background
		// upload callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					Toast.makeText(app, app.getResources().getString(R.string.failed_to_connect_to_upload_server), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(app, app.getResources().getString(R.string.failed_to_upload_photo), Toast.LENGTH_LONG).show();
				}	
			}
		});
	}

	
	/**
	 * Inserts a media store row for imageFile and returns its URI; title and description fill
	 * TITLE and DISPLAY_NAME, and all three date columns get the current time.
	 */
	@SuppressLint("DefaultLocale")
	private Uri saveMediaEntry(File imageFile,
							String title,
							String description)
	{
		Log.d(LOG_TAG, "saveMediaEntry:[" + imageFile + "][" + title + "][" + description + "]");

		ContentValues image = new ContentValues();
		int orientation = 0;
		try {
			// Handle rotation
			ExifInterface exif = new ExifInterface(imageFile.getPath());
			// Maps the EXIF rotation tags to degrees; any other value, or an unreadable file,
			// leaves orientation at 0.
			switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180: 
				    orientation = 180; 
				    break; 

				case ExifInterface.ORIENTATION_ROTATE_270: 
				    orientation = 270; 
				    break;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error opening photo EXIF information", e);
		}
		
		image.put(Images.Media.TITLE, 				title);
		image.put(Images.Media.DISPLAY_NAME,  		description);
		image.put(Images.Media.DESCRIPTION,			this.app.getResources().getString(R.string.photo_description));
		image.put(Images.Media.DATE_ADDED,			System.currentTimeMillis());
		image.put(Images.Media.DATE_TAKEN,			System.currentTimeMillis());
		image.put(Images.Media.DATE_MODIFIED,		System.currentTimeMillis());
		image.put(Images.Media.MIME_TYPE,			"image/jpeg");
		image.put(Images.Media.ORIENTATION,			orientation);

		File parent = imageFile.getParentFile();
		String path = parent.toString().toLowerCase();
		String name = parent.getName().toLowerCase();

		// The bucket id is the hash of the lower-cased parent path, so all photos in one folder
		// share a bucket.
		image.put(Images.Media.BUCKET_ID,		path.hashCode());
		image.put(Images.Media.BUCKET_DISPLAY_NAME,	name);
		image.put(Images.Media.SIZE,				imageFile.length());
		image.put(Images.Media.DATA,				imageFile.getAbsolutePath());

		// Insert the entry into the media store
		ContentResolver contentResolver = this.app.getContentResolver();
		Uri resultURI = contentResolver.insert(Media.EXTERNAL_CONTENT_URI, image);

		Log.d(LOG_TAG, "saveMediaEntry:[" + imageFile + "][" + title + "][" + description + "]=[" + resultURI + "]");

		return resultURI;
	}

	/**
	 * Downloads url into a new timestamped file and registers it in the media store only when at
	 * least one byte arrived.
	 */
	public void savePhoto(String url, String caption)
	{
		Log.d(LOG_TAG, "savePhoto:[" + url + "][" + caption + "]");

		File file = getPhotoFile();
		// A failed or empty download leaves no media entry, though the file may already have been
		// created.
		if (fetchImage(url, file) > 0)
		{
			saveMediaEntry(file,
							this.app.getResources().getString(R.string.app_name),
							caption);
		}
	}

	/**
	 * Sends an authenticated delete request for pid in the background without a responder, so the
	 * outcome is only logged.
	 */
	public void deletePhoto(int pid)
	{
		String token = ((MainApplication)this.app).getToken();
		// The server URL resource is joined directly to the path, so it must end with a slash.
		String url = String.format("%sinterfaces/deletephoto?pid=%d&token=%s",
						this.app.getResources().getString(R.string.web_server_url),
						pid,
						token);

		httpGetRequest request = new httpGetRequest(token);
		request.execute(url);
	}

	/**
	 * Same callback shape as UploadPhotoResponseListener, used by httpGetRequest to report a body
	 * or a status.
	 */
	public interface httpGetRequestResponseListener {
		void onSuccess(String response);

		void onFailure(int status);
	}
	/**
	 * Runs one GET request off the main thread, optionally sending the token as a session cookie
	 * and reporting to a responder.
	 */
	private class httpGetRequest extends AsyncTask<String, Void, String> {
		private String token;
		private httpGetRequestResponseListener responder;

		public httpGetRequest(String token, httpGetRequestResponseListener responder) {
			this.token = token;
			this.responder = responder;
		}
		public httpGetRequest(String token) {
			this.token = token;
		}
		public httpGetRequest(httpGetRequestResponseListener responder) {
			this.responder = responder;
		}
		public httpGetRequest() {
		}

		/**
		 * Reads the URL from the first argument, performs the request, and always returns null;
		 * results reach the caller only through the responder.
		 */
		@Override
		protected String doInBackground(String... req) {
		    String url = req[0];

		    BasicCookieStore cookieStore = new BasicCookieStore();
		    // The cookie domain is the bare host: for a URL with scheme https, host h, port 8443
		    // and a path, removing the scheme, cutting at the first slash and dropping the port
		    // leaves h.
		    if (this.token != null) {
		        // OK. lets try to add a cookie
		        BasicClientCookie cookie = new BasicClientCookie("_weddingapp_session_token", this.token);
		        
		        // Get server name
		        String host = url.replace("http://", "")
		        	             .replace("https://", "")
		        	             .split("/", 2)[0]
		        	             .split(":")[0];
		        cookie.setDomain(host);

		        cookieStore.addCookie(cookie);
		    }
		    
		    DefaultHttpClient httpclient = new DefaultHttpClient();
		    httpclient.setCookieStore(cookieStore);

		    HttpGet request = new HttpGet(url);
		    try {
		    	if (this.responder != null) {
		    		// The body is passed to onSuccess whatever the HTTP status code is, so error
		    		// pages also arrive as successes.
		    		httpclient.execute(request, new ResponseHandler<Object>() {
		    			@Override
		    			public Object handleResponse(final HttpResponse response) throws IOException {
		    				String src = EntityUtils.toString(response.getEntity(), "UTF-8");

		    				responder.onSuccess(src);

		    				return null;
		    			}
		    		});
		    	} else {
		    		httpclient.execute(request);
		    	}
		    } catch (HttpHostConnectException e) {
		    	// A refused or failed connection is reported as 408, which handleUploadError shows
		    	// as a connection failure; other exceptions are reported as 400.
		    	if (this.responder != null) {
		    		this.responder.onFailure(HttpStatus.SC_REQUEST_TIMEOUT);
		    	}
		    	Log.e(LOG_TAG, "httpGetRequest: Connection Failure", e);
		    } catch (Exception e) {
		    	Log.e(LOG_TAG, "httpGetRequest: General Exception", e);
		    	if (this.responder != null) {
		    		this.responder.onFailure(HttpStatus.SC_BAD_REQUEST);
		    	}
		    }
		    
		    return null;
		}

		/**
		 * Nothing runs on the main thread after the request.
		 */
		@Override
		protected void onPostExecute(String msg) {
		}
	}

	/**
	 * Adds the photo to the media store only when requested; errors are logged, and the photo
	 * stays in takenPhotos either way.
	 */
	private void savePhotoToLocalFolder(Intent data, File imageFile, boolean saveMediaEntry)
	{
		// If the user requested to save the photo then try to save it
		if (saveMediaEntry) {
			try {
				saveMediaEntry(imageFile, this.app.getResources().getString(R.string.app_name), "");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error saving to local folder", e);
			}
		}
	}

	/**
	 * Starts an upload for each photo with its file, pid and publish flag, showing a toast and,
	 * half a second later, broadcasting PhotoStartUpload so a gallery can show the uploading
	 * overlay.
	 */
	private void uploadPhotos(ArrayList<LocalImageFileInfo> photosToUpload)
	{
		for(final LocalImageFileInfo photo : photosToUpload)
		{
			Uri imageURI = photo.getFileUri();
			// Uses the URI's path as a file path, which holds for the file URIs built by
			// handlePhotoTakeActivityResult.
			File fileObject = new File(imageURI.getPath());

			// Pass pid that we imageUri is associated with
			int pid = photo.getExistingPID();

			// Get the published status for this photo
			boolean published = photo.isPublishPhoto();

			// Show the upload message
			Toast.makeText(this.app, this.app.getResources().getString(R.string.photo_upload_message), Toast.LENGTH_SHORT).show();

			// Post a message to multiple actions to display the image uploading message
			// This will show the image in the gallery with an overlay indicating that it is still uploading
			new Handler().postDelayed(new Runnable() {
				// The Handler is bound to the calling thread's looper, so this method must be
				// called on a thread that has one.
				public void run() {
					Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
					intent.setPackage(app.getPackageName());
					intent.putExtra("action", "PhotoStartUpload");
					app.sendBroadcast(intent);
				}
			}, 500);

			// Upload the photo
			String uploadId = UploadImageController.get().uploadImage(fileObject, pid, published);
			// A null upload id means the upload did not start, and it is reported as a 400 failure
			// through the same listener used for server replies.
			if (uploadId == null) {
            	uploadResponseListener.onFailure(HttpStatus.SC_BAD_REQUEST);
			}
		}
	}
}
