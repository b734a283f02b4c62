/*
 * Connects JavaScript in the app's WebView to native features: photo capture and picking, the
 * image gallery and selection screens, share intents, share-screen slideshow commands, push
 * registration and WebView cache settings. Methods marked with the annotation run on the WebView's
 * bridge thread, so those that touch the WebView, the share screen manager or app data post their
 * work to the UI thread. Photo requests carry bit flags in their request codes, and the hosting
 * activity must forward its activity results to onActivityResult, which decodes the flags and
 * hands the results to the application's shared PhotoController. Several methods cast the activity
 * to MainActivity, so the bridge needs to be built with one.
 */
package com.gartevex.appycouple.mainactivity;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.externalscreens.ShareScreenManager;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.imagebrowser.ImageGalleryActivity;
import com.gartevex.appycouple.model.LocalImageFileInfo;
import com.gartevex.appycouple.selectimage.SelectImageGalleryActivity;
import com.gartevex.appycouple.service.ShareImageController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class NativeBridge {

	/**
	 * Static, so every instance uses whichever activity was passed to the most recent constructor.
	 */
	private static PermissionActivity _activity;


	private final static String LOG_TAG = "NativeBridge";
    /**
     * Taken from the application, so the taken-photo list and the permission wait state it holds
     * are shared app-wide.
     */
    private PhotoController photo_controller;


    public NativeBridge( PermissionActivity activity ) {

        Log.d(LOG_TAG, "NativeBridge:[" + activity + "]");
		_activity = activity;
        // The cast requires the application context to be a MainApplication.
        MainApplication app = (MainApplication)_activity.getApplicationContext();
        photo_controller = app.getPhotoController();
	}

    /**
     * Runs on the bridge thread and reaches the web view controller through a MainActivity cast.
     */
    @JavascriptInterface
	public void registerPushID() {
        
        ((MainActivity)_activity).getWebViewController().handleGCMRegistrationCheck();
	}
	
    @JavascriptInterface
	public void unregisterPushID() {
        
        ((MainActivity)_activity).getWebViewController().handleUnregisterGCM();

	}


	/**
	 * Both orientation methods only log.
	 */
	@JavascriptInterface
	public void enableOrientationChange() {
        Log.d(LOG_TAG, "enableOrientationChange:[]");
	}

    @JavascriptInterface
    public void disableOrientationChange() {
        Log.d(LOG_TAG, "disableOrientationChange:[]");
    }


    @JavascriptInterface
	public void launchCameraMenu(){

		Log.d(LOG_TAG, "launchCameraMenu:[]");
		// This request code comes back to onActivityResult, where it is tested bit by bit against
		// the PhotoController masks.
		int activityRequestCode = 20;
		photo_controller.launchCameraMenuIntent(_activity, activityRequestCode, true);
	
	}	

    @JavascriptInterface
	public void takePhoto(){

		Log.d(LOG_TAG, "takePhoto:[]");
		int activityRequestCode = 20;
		photo_controller.launchCameraIntent(_activity, activityRequestCode, true);
	
	}	

    @JavascriptInterface
	public void choosePhoto(String publishString){

		Log.d(LOG_TAG, "choosePhoto:[]");
		// Boolean.valueOf gives true only for "true" in any case; null or any other text means the
		// photo is not published.
		boolean publishPhoto = Boolean.valueOf(publishString);
		int activityRequestCode = PhotoController.REQUEST_CODE_CHOOSE_PHOTO;
		// ORing in the publish bit lets the flag survive the picker round trip, since
		// onActivityResult reads it back from the request code.
		if (publishPhoto)
			activityRequestCode = activityRequestCode | PhotoController.REQUEST_CODE_PUBLISH_PHOTO;
		choosePhotoIntent(activityRequestCode);
	
	}	

	@JavascriptInterface
	public void launchGallery(String galleryData){

		Log.d(LOG_TAG, "launchGalleryEx:[" + galleryData + "]");

		Intent intent = new Intent(_activity, ImageGalleryActivity.class);
		// The flag lets the gallery start as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If adding the extra fails, the error is logged and the gallery still opens without its
		// data.
		try{

			intent.putExtra("galleryData", galleryData);

		} catch(Exception e) {

			Log.e(LOG_TAG, "launchGallery", e);
		}

		_activity.startActivity(intent);
	}

	@JavascriptInterface
	@Deprecated
	public void launchGallery(String photoData, String selectedPIDString){

		try{

			JSONObject galleryData = new JSONObject();
			galleryData.put("photos", photoData);
			galleryData.put("editable", false);
			galleryData.put("social", true);
			galleryData.put("display", selectedPIDString);
			galleryData.put("slideshow", false);
			galleryData.put("airplay", false);
			galleryData.put("share", false);
			galleryData.put("galleryType", "engagement");

			launchGallery(galleryData.toString());

		} catch(Exception e) {

			Log.e(LOG_TAG, "launchGallery", e);
		}
	}

	@JavascriptInterface
	public void removeAllPhotoData(){
		
		// Clearing creates Handlers, so it is posted to the UI thread like the share-screen calls.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MainApplication)_activity.getApplication()).clearData();
			}
		});
	}

	@JavascriptInterface
	public void loadHome() {

		Log.d(LOG_TAG, "loadHome:[]");
		// The WebView may be used only on the UI thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MainActivity)_activity).getWebViewController().gotoHomePage();
			}
		});
	}




	@JavascriptInterface
	public void listAirplayDevices() {

	    Log.d(LOG_TAG, "listAirplayDevices:[]");
        // ShareScreenManager calls are posted to the UI thread.
        _activity.runOnUiThread( new Runnable() {

            @Override
            public void run() {

                ShareScreenManager.get().listAirplayDevices();
            }
        });
	}

    @JavascriptInterface
    public void startAirplaySlideshow(final String deviceKey, final String photos, final String duration, final String transition) {

        // The JSON is built inside the posted runnable, so a failure there or in the activity call
        // is logged and never reaches JavaScript.
        Log.d(LOG_TAG, "startAirplaySlideshow:[" + deviceKey + "][" + photos + "][" + duration + "][" + transition + "]");
        _activity.runOnUiThread( new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject gallery = new JSONObject();
                    gallery.put("device", deviceKey);
                    gallery.put("photos", photos);
                    gallery.put("duration", duration);
                    gallery.put("transition", transition);
                    ((MainActivity)_activity).startAirplaySlideshow(deviceKey, gallery);

                } catch ( Exception e ) {
                    Log.e(LOG_TAG, "startAirplaySlideshow", e);
                }

            }
        });

    }

    @JavascriptInterface
    public void stopAirplaySlideshow() {

        Log.d(LOG_TAG, "stopAirplaySlideshow:[]");
        _activity.runOnUiThread( new Runnable() {

            @Override
            public void run() {

                ShareScreenManager.get().stopAirplaySlideshow();
            }
        });
    }

    @JavascriptInterface
    public void disconnectAirplayDevice() {

        Log.d(LOG_TAG, "disconnectAirplayDevice:[]");
        _activity.runOnUiThread( new Runnable() {

            @Override
            public void run() {

                ShareScreenManager.get().disconnectAirplayDevice();
            }
        });
    }

    /**
     * Starts the system image picker; its result arrives in the activity with the same request
     * code and must be forwarded to onActivityResult.
     */
    public void choosePhotoIntent(int activityRequestCode) {

        Log.d(LOG_TAG, "choosePhotoIntent:["+activityRequestCode+"]");

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        _activity.startActivityForResult(photoPickerIntent, activityRequestCode);
    }


    /**
     * Handles only RESULT_OK and RESULT_CANCELED; any other result code is ignored. The
     * selection-screen test comes first, so a code carrying those bits is never treated as a
     * camera or picker result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivityResult:[" + requestCode + "][" + resultCode + "][" + data + "]");
        if(resultCode == Activity.RESULT_OK){

            if( (requestCode & PhotoController.REQUEST_CODE_SELECT_IMAGE_GALLERY) == PhotoController.REQUEST_CODE_SELECT_IMAGE_GALLERY){

                // The upload happens only when the selection screen returned its list; otherwise
                // the result is dropped.
                if( data.hasExtra("selectedImageList") ){

                    ArrayList<LocalImageFileInfo> imageList = data.getParcelableArrayListExtra("selectedImageList");

                    photo_controller.handlePhotoUploadActivityResult(_activity, imageList);
                }

            }else if( ((requestCode & PhotoController.REQUEST_CODE_CHOOSE_PHOTO) == PhotoController.REQUEST_CODE_CHOOSE_PHOTO) ||
                    ((requestCode & PhotoController.REQUEST_CODE_TAKE_PHOTO) == PhotoController.REQUEST_CODE_TAKE_PHOTO)){

                // The code starts at 8 so that the relaunched camera carries the bit the cancel
                // branch tests, and keeps the publish bit. Camera results become 8 | 4 = 12 and
                // picker results become 8 | 2 = 10, with 0x10 added when publishing.
                int actualRequestCode = PhotoController.REQUEST_CODE_OPEN_GALLERY;
                // The publish bit is copied to both the new request code and an extra on the
                // result intent, where the controller can read it.
                boolean publishPhoto = false;
                if( (requestCode & PhotoController.REQUEST_CODE_PUBLISH_PHOTO) ==  PhotoController.REQUEST_CODE_PUBLISH_PHOTO ){

                    publishPhoto = true;
                    actualRequestCode = actualRequestCode | PhotoController.REQUEST_CODE_PUBLISH_PHOTO;
                }

                // With no result intent the publish choice is kept only in actualRequestCode.
                if (data != null)
                    data.putExtra("publishPhoto", publishPhoto);

                // A missing intent or one with no URI counts as a camera shot; a URI with no
                // action counts as a pick; a URI with the image-capture action counts as a shot; a
                // URI with any other action stays a pick.
                boolean cameraIntent = false;
                if(data == null){
                    cameraIntent = true;

                }else if(data.getData() == null ){
                    cameraIntent = true;

                }
                else if(data.getAction() == null ){
                    cameraIntent = false;
                }else if(data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)){
                    cameraIntent = true;
                }

                // Only camera results ask the controller to save into the media database.
                boolean saveMediaDataBaseFlag = false;
                if(cameraIntent){


                    actualRequestCode = actualRequestCode | PhotoController.REQUEST_CODE_TAKE_PHOTO;
                    saveMediaDataBaseFlag = true;

                }else{

                    actualRequestCode = actualRequestCode | PhotoController.REQUEST_CODE_CHOOSE_PHOTO;

                }

                // The photo is handed over before the next step, so a relaunched camera or the
                // upload sees it.
                photo_controller.handlePhotoTakeActivityResult(_activity,data,saveMediaDataBaseFlag);

                Log.d(LOG_TAG,"Activity Result Code: "+Integer.toString(actualRequestCode));
                // After each camera shot the camera is launched again with code 12 (28 when
                // publishing), which offers another photo. Picker results go straight to upload.
                if((actualRequestCode & PhotoController.REQUEST_CODE_TAKE_PHOTO) == PhotoController.REQUEST_CODE_TAKE_PHOTO){
                    // Offer to take another photo
                    photo_controller.launchCameraIntent(_activity, actualRequestCode,false);


                }else{

                    photo_controller.handlePhotoUploadActivityResult(_activity);
                }

            }

        }else if(resultCode == Activity.RESULT_CANCELED){
            // Cancelling a request that carries the open-gallery bit, such as a relaunched camera,
            // opens the selection screen for the photos taken so far.
            if( (requestCode & PhotoController.REQUEST_CODE_OPEN_GALLERY) == PhotoController.REQUEST_CODE_OPEN_GALLERY){

                // While a permission request is pending, opening the screen is deferred by storing
                // a callback the controller runs later; otherwise it opens now.
                if (photo_controller.permissionWait) {

                    photo_controller.permissionWaitOnCompleteCallback = new Callable<Integer>() {
                        @Override
                        public Integer call() {

                            onPermissionResultCallback();
                            return 0;
                        }
                    };

                }else{

                    onPermissionResultCallback();
                }

            }
        }
    }

    /**
     * Opens the image selection screen seeded with the controller's taken photos, plus the toast
     * text and length it shows.
     */
    public void onPermissionResultCallback()
    {
        Intent mediaImageIntent = new Intent(_activity, SelectImageGalleryActivity.class);
        // If adding the photo list fails, the error is logged and the screen still opens without
        // it.
        try{

            mediaImageIntent.putExtra("sourceImageList", photo_controller.getTakenPhotos());

        } catch(Exception e) {

            Log.e(LOG_TAG, "launchGallery", e);
        }

        mediaImageIntent.putExtra("toastExtraText", _activity.getResources().getString( R.string.gallery_upload_select_toast));
        mediaImageIntent.putExtra("toastExtraLength", Toast.LENGTH_LONG);
        // This screen's result is handled by the upload branch of onActivityResult.
        _activity.startActivityForResult(mediaImageIntent, PhotoController.REQUEST_CODE_SELECT_IMAGE_GALLERY);
    }

    /**
     * Private, so JavaScript reaches it only through the public share methods, which pass a null
     * subject for Facebook and Twitter.
     */
    @JavascriptInterface
    private void sharePhoto( String photoUrl, String subject, String content)
    {
        ShareImageController.get().sharePhoto(_activity, photoUrl, subject, content, photo_controller);
    }


    @JavascriptInterface
	public void shareWithEmail( String photoUrl, String subject, String content) {

        Log.d(LOG_TAG, "shareWithEmail:[" + photoUrl + "][" + subject + "][" + content + "]");
		sharePhoto(photoUrl, subject, content);

	}

    @JavascriptInterface
	public void shareWithFacebook( String photoUrl, String content) {

        Log.d(LOG_TAG, "shareWithFacebook:[" + photoUrl + "][" + content + "]");
        sharePhoto(photoUrl, null, content);
	}

    @JavascriptInterface
    public void shareWithText( String content) {

        Log.d(LOG_TAG, "shareWithText:[" + content + "]");

        // Shares text only, through a chooser titled from a string resource, with no photo
        // attached.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        _activity.startActivity(Intent.createChooser(sendIntent, _activity.getResources().getString( R.string.share_with_text)));
    }

    @JavascriptInterface
    public void shareWithTwitter( String photoUrl, String content) {

        Log.d(LOG_TAG, "shareWithTwitter:[" + photoUrl + "][" + content + "]");
        sharePhoto(photoUrl, null, content);
    }


    @JavascriptInterface
    public void toggleDevMode() {

        // Captured as final so the runnable can use it.
        final MainActivity activity = (MainActivity)_activity;

        // The WebView may be used only on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is flipped on the UI thread, so the log line below may be written
                // before the toggle runs.
                activity.devMode = !activity.devMode;

                WebView _webView = (WebView)activity.findViewById(R.id.webview);
                // In dev mode the WebView skips its cache and loads from the network; otherwise
                // the default cache behaviour returns.
                if (activity.devMode)
                   _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                else
                    _webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
            }
        });

        Log.d(LOG_TAG, "toggleDevMode:[]");
    }


    /**
     * Does nothing toolbar-specific; it toggles dev mode and logs.
     */
    @JavascriptInterface
    public void toggleToolbar() {

        toggleDevMode();

        Log.d(LOG_TAG, "toggleToolbar:[]");
    }
}
