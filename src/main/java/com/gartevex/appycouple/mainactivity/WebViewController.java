/*
 * Acts as the WebView client for MainActivity: it loads pages with custom headers and a
 * screen-size cookie, injects a window.Device script after pages finish, and decides per link
 * whether to load it in the app, open a native screen or hand it to another app. The constructor
 * builds the device script, headers and cookie once. Most loads go through loadURL, and the only
 * WebView load not made there is in stopLoading. onPageFinished reads the session cookie, runs any
 * deferred work (one-time script, gallery load) and triggers push registration. Flags set in
 * shouldOverrideUrlLoading and the push setters are consumed in onPageFinished.
 */
package com.gartevex.appycouple.mainactivity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.gartevex.appycouple.CalendarImportTask;
import com.gartevex.appycouple.GCMUtilities;
import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.GalleryTask;
import com.gartevex.appycouple.thumbnailbrowser.ThumbnailGalleryActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient Class
 */
public class WebViewController extends WebViewClient {
	private static final String LOG_TAG = "WebViewController";
	private static final int REQUEST_CALENDAR = 2;
	/**
	 * Static, so each new controller replaces the activity, device script and headers seen by
	 * every instance.
	 */
	private static MainActivity _mainActivity = null;
	/**
	 * Placeholder until the constructor builds the full object; injected after each non-splash
	 * page finishes.
	 */
	private static String _deviceSpecJS = "javascript:window.Device={};";
	private static Map<String, String> _customHTTPHeaders = new HashMap<String, String>();
	/**
	 * Set when home is requested while no gallery is cached, so the next onPageFinished starts a
	 * gallery load.
	 */
	private boolean updateGalleryOnPageFinish = false;
	/**
	 * Milliseconds when the last gallery load was scheduled; compared with galleryReloadEvery to
	 * decide whether a gallery tap reloads.
	 */
	private long galleryLoadTime = 0;
	private String gcm_registration_id = "";
	/**
	 * True once the current id has been sent for registration; reset when a new id arrives or the
	 * id is unregistered.
	 */
	private boolean gcm_registration_check = false;
	/**
	 * Prevents a second onPageLoadJS timer from being scheduled while one is pending.
	 */
	private boolean onPageLoadJSTimer = false;
	/**
	 * Built once in the constructor as name=WIDTHxHEIGHT and set for the host of each URL loaded
	 * or intercepted.
	 */
	private String xDimensionsCookie = "";

	/**
	 * Javascript code to execute on page load
	 */
	public String onPageLoadJS;

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		Log.d(LOG_TAG, "doUpdateVisitedHistory:[" + view + "][" + url + "][" + isReload + "]");
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	/**
	 * Create a controller
	 *
	 * @param mainActivity base web view activity
	 */
	public WebViewController(MainActivity mainActivity) {
		Log.d(LOG_TAG, "WebViewController:[" + mainActivity + "]");
		_mainActivity = mainActivity;

		// If the version lookup throws, versionFull stays empty and version 0, and the script is
		// still built.
		PackageInfo packageInfo = null;
		String versionFull = "";
		Integer version = 0;
		try {
			packageInfo = _mainActivity.getPackageManager()
					.getPackageInfo(_mainActivity.getPackageName(), 0);
			versionFull = packageInfo.versionName;
			version = packageInfo.versionCode;
		} catch (Exception e) {
		}
		MainApplication app = (MainApplication)_mainActivity.getApplicationContext();
		PhotoController photo_controller = new PhotoController(app);
		// Builds a JavaScript object literal; majorOSVersion is the release up to its first dot,
		// e.g. "4.4.2" gives 4, and the capability flags come from the camera check,
		// installed-package checks and the telephony feature.
		_deviceSpecJS = "javascript:window.Device = {";
		_deviceSpecJS = _deviceSpecJS + "versionFull: '" + versionFull + "', ";
		_deviceSpecJS = _deviceSpecJS + "version: " + version.toString() + ",";
		_deviceSpecJS = _deviceSpecJS + "os: 'Android', ";
		_deviceSpecJS = _deviceSpecJS + "Android: true, ";
		_deviceSpecJS = _deviceSpecJS + "osVersion: '" + Build.VERSION.RELEASE + "', ";
		_deviceSpecJS = _deviceSpecJS + "majorOSVersion: " + Build.VERSION.RELEASE.split("\\.")[0] + ", ";
		_deviceSpecJS = _deviceSpecJS + "sdk: " + Build.VERSION.SDK_INT + ", ";
		_deviceSpecJS = _deviceSpecJS + "manufacturer: '" + Build.MANUFACTURER + "', ";
		_deviceSpecJS = _deviceSpecJS + "model: '" + Build.MODEL + "', ";
		_deviceSpecJS = _deviceSpecJS + "newCameraMenu: true, ";
		_deviceSpecJS = _deviceSpecJS + "nativeGallery: true, ";
		_deviceSpecJS = _deviceSpecJS + "hasCamera: " + photo_controller.hasCamera()
				+ ", ";
		_deviceSpecJS = _deviceSpecJS + "canSendTweet: " + isPackageExists("com.twitter.android")
				+ ", ";
		_deviceSpecJS =
				_deviceSpecJS
						+ "canSendText: "
						+ _mainActivity.getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_TELEPHONY) + ", ";
		_deviceSpecJS = _deviceSpecJS + "canShareWithFacebook: "+isPackageExists("com.facebook.katana")+", ";
		_deviceSpecJS =
				_deviceSpecJS + "countryCode: '"
						+ Locale.getDefault().getCountry() + "', ";
		_deviceSpecJS =
				_deviceSpecJS + "countryName: '"
						+ Locale.getDefault().getDisplayCountry() + "'};";
		Log.d(LOG_TAG, _deviceSpecJS);

		// The map is static, so a later controller overwrites these values for all instances.
		_customHTTPHeaders.put("X-Platform", "Android");
		_customHTTPHeaders.put("X-Application-Version", versionFull);

		DisplayMetrics metrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float densityValue = metrics.density;
		Log.d(LOG_TAG, "Reported density: " + String.valueOf(densityValue));
		// Sizes are divided by density to give density-independent values, e.g. 1080x1920 pixels
		// at density 3.0 gives 360x640; below KitKat density is forced to 1, so raw pixels are
		// sent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			densityValue = 1;
		}
		xDimensionsCookie =
				"_weddingapp_x_screen_dimensions="
						+ (int) (metrics.widthPixels / densityValue) + "x"
						+ (int) (metrics.heightPixels / densityValue);
		Log.d(LOG_TAG, "xDimensionsCookie: " + xDimensionsCookie);
	}

	/**
	 * Goto the home page
	 */
	public void gotoHomePage() {
		Log.d(LOG_TAG, "gotoHomePage:[]");
		// Goes through loadURL so the dimension cookie and custom headers go with the request.
		loadURL(_mainActivity.getResources().getString(R.string.web_server_url));
	}

	/**
	 * Check if a package is installed
	 *
	 * @param targetPackage package name
	 * @return true/false states
	 */
	private boolean isPackageExists(String targetPackage) {
		Log.d(LOG_TAG, "isPackageExists:[" + targetPackage + "]");
		// Presence is decided only by whether getPackageInfo throws; any exception counts as not
		// installed.
		PackageManager pm = _mainActivity.getPackageManager();
		try {
			@SuppressWarnings("unused")
			PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Log.d(LOG_TAG, "isPackageExists:[" + targetPackage + "]=[false]");
			return false;
		}
		Log.d(LOG_TAG, "isPackageExists:[" + targetPackage + "]=[true]");
		return true;
	}

	/**
	 * Handle page load
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d(LOG_TAG, "onPageFinished:[" + view + "][" + url + "]");
		Log.d(LOG_TAG, "Cookies [" + url + "] [" + CookieManager.getInstance().getCookie(url) + "]");

		super.onPageFinished(view, url);

		// The splash page just redirects to the server; the device script is injected on every
		// other page.
		if (_mainActivity.getResources().getString(R.string.splash_screen_html).equals(url)) {
			gotoHomePage();
		} else {
			loadURL(_deviceSpecJS);
			loadURL("javascript:deviceHasCamera = window.Device.hasCamera;");
			loadURL("javascript:canSendTweet = window.Device.canSendTweet;");
			loadURL("javascript:canSendText = window.Device.canSendText;");
			// On the server root, home and login pages the back stack is cleared so Back cannot
			// return past them, and the session token cookie is stored in the application, as null
			// if absent.
			if (_mainActivity.getResources().getString(R.string.web_server_url).equals(url) ||
					_mainActivity.getResources().getString(R.string.home_page_url).equals(url) ||
					_mainActivity.getResources().getString(R.string.login_page_url).equals(url)){
				_mainActivity.getWebView().clearHistory();
				((MainApplication)_mainActivity.getApplicationContext()).setToken(
						getCookie(url, "_weddingapp_session_token")
						);
			}
			// A pending onPageLoadJS runs once, 2.5 seconds after home finishes; the runnable
			// clears both the script and the flag.
			if (url.equals(_mainActivity.getResources().getString(R.string.web_server_url) + "home")
					&& onPageLoadJS != null && !onPageLoadJSTimer) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d(LOG_TAG, "Running onPageLoadJS " + onPageLoadJS);
						loadURL(onPageLoadJS);
						onPageLoadJS = null;
						onPageLoadJSTimer = false;
					}
				}, 2500);
				onPageLoadJSTimer = true;
			}
		}
		// Flushes cookies, including the session token read above, to persistent storage.
		CookieSyncManager.getInstance().sync();

		if (updateGalleryOnPageFinish) {
			// Cleared first so only the first page finish after the request starts a load.
			updateGalleryOnPageFinish = false;

			galleryLoadTime = System.currentTimeMillis();
			startDelayedGalleryLoad();
		}
		// Runs on every page finish; it only sends once an id is pending and the session cookie
		// exists.
		handleGCMRegistrationCheck();
	}

	private String getCookie(String url, String cookietag)
	{
		CookieManager cookieInstance = CookieManager.getInstance();
		String cookieString = cookieInstance.getCookie(url);
		// E.g. "a=1; _weddingapp_session_token=abc" splits on "; " and the matching entry yields
		// the text after its first "=", "abc"; null when the URL has no cookies or no match.
		if (cookieString != null) {
			String[] cookies = TextUtils.split(cookieString, "; ");
			for (String cookie : cookies) {
				if (cookie.startsWith("_weddingapp_session_token")) {
					return TextUtils.split(cookie, "=")[1];
				}
			}
		}
		return null;
	}

	private void clearCookie(String url, String cookietag)
	{
		CookieManager cookieInstance = CookieManager.getInstance();
		String newCookieString = ""; 
		String cookieString = cookieInstance.getCookie(url);
		if (cookieString != null) {
			String[] cookies = TextUtils.split(cookieString, "; ");
			for (String cookie : cookies) {
				if (!cookie.startsWith(cookietag)) {
					newCookieString += (newCookieString.equals("") ? "" : ";") + cookie;
				}
			}
			cookieInstance.setCookie(url, newCookieString);
		}
	}

	private void startDelayedGalleryLoad() {
		// new Handler() binds to the calling thread's Looper, so this is called from the UI
		// thread; the task fetches the server's home/gallery URL 500 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "Started gallery asynchronous load");
				new GalleryTask(_mainActivity).execute(_mainActivity.getResources().getString(
						R.string.web_server_url)
						+ "home/gallery");
			}
		}, 500);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d(LOG_TAG, "onPageStarted:[" + view + "][" + url + "][" + favicon + "]");
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d(LOG_TAG, "onReceivedError:[" + view + "][" + errorCode + "][" + description + "]["
				+ failingUrl + "]");
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Replaces the failed page with a local error page: server error when the device is
		// online, connection error otherwise.
		loadURL(_mainActivity.getResources().getString(
				(_mainActivity.isConnected() ? R.string.server_error_html
						: R.string.connection_error_html)));
	}

	/**
	 * Capture intent
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d(LOG_TAG, "shouldOverrideUrlLoading:[" + view + "][" + url + "]");
		// The method always returns true, so WebView never loads a URL itself; in-app URLs are
		// reloaded through loadURL so headers and cookie go along.
		_mainActivity.getWebView().stopLoading();
		setDimensionCookieForUrl(url);

		// URLs on the main server, the beta server or a 192.168 address stay in the app.
		if (url.startsWith(_mainActivity.getResources().getString(R.string.web_server_url))
				|| url.startsWith("http://192.168")
				|| url.startsWith(_mainActivity.getResources().getString(R.string.web_beta_url))) {
			if (url.contains("/home/gallery")) {
				// While the activity is paused a gallery link is consumed with nothing opened or
				// loaded.
				if (_mainActivity.isPaused) {
					Log.d(LOG_TAG, "Should not override paused webview");
				}
				else {
					if (((MainApplication)_mainActivity.getApplicationContext()).getGallery() == null) {
						Toast.makeText(
								_mainActivity,
								_mainActivity.getResources().getString(R.string.gallery_loading),
								Toast.LENGTH_SHORT).show();
					}
					// Reloads when no gallery is cached or the last load started more than
					// galleryReloadEvery milliseconds ago; the gallery activity opens either way.
					long currentTime = System.currentTimeMillis();
					if (((MainApplication)_mainActivity.getApplicationContext()).getGallery() == null
							|| (currentTime - galleryLoadTime > _mainActivity.getResources()
									.getInteger(R.integer.galleryReloadEvery))) {
						galleryLoadTime = currentTime;
						startDelayedGalleryLoad();
					}
					Intent intent = new Intent(_mainActivity, ThumbnailGalleryActivity.class);
					_mainActivity.startActivity(intent);
					Log.d(LOG_TAG, "shouldOverrideUrlLoading:[" + view + "][" + url
							+ "]=[true]");
				}
			} else if (url.equals(_mainActivity.getResources().getString(R.string.web_server_url)+"home")) {
				if (((MainApplication)_mainActivity.getApplicationContext()).getGallery() == null) {
					// The gallery load is deferred to onPageFinished for this page.
					updateGalleryOnPageFinish = true;
				}
				Log.d(LOG_TAG, "shouldOverrideUrlLoading:[" + view + "][" + url + "]=[true]");
				loadURL(url);
			} else {
				loadURL(url);
				Log.d(LOG_TAG, "shouldOverrideUrlLoading:[" + view + "][" + url + "]=[true]");
			}
		} else {
			// Override Map Link
			String regex = "^((http(s?)|maps)://)?maps\\.google\\..*/maps\\?.*$";
			if (url.matches(regex)) {
				url = "geo:0,0" + url.substring(url.indexOf("?"));
			}
			// Webcal links
			regex = "^((webcal(s?))://)+.*$";
			if (url.matches(regex)) {
				// Below Ice Cream Sandwich no import is attempted; a toast explains instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					CharSequence toastMessage = _mainActivity.getResources().getString(R.string.calendar_not_supported);
					Toast toast = Toast.makeText(_mainActivity, toastMessage, Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					final String calendarUrl = url.replaceFirst("webcal", "http");
					String[] permissionList = new String[]{Manifest.permission.WRITE_CALENDAR};
					_mainActivity.requestPermissions(REQUEST_CALENDAR, permissionList, new PermissionActivity.PermissionListener() {
						@Override
						public boolean onResult(int requestCode,
								String[] requestPermissions, int[] grantResults) {
							// Returning false leaves other request codes to other listeners; the
							// import needs the first permission to be WRITE_CALENDAR and granted.
							if (requestCode != REQUEST_CALENDAR) {
								return false;
							}
							if (requestPermissions[0].equals(Manifest.permission.WRITE_CALENDAR) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								List<Object> parameters = new ArrayList<Object>();
								parameters.add(calendarUrl);
								// The task receives one parameter array holding the http calendar
								// URL.
								new CalendarImportTask(_mainActivity).execute(new Object[][]{parameters.toArray()});
							}
							else {
								Toast.makeText(_mainActivity, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					});
				}
			}
			else {
				try {
					// Any other external URL goes to whichever app handles ACTION_VIEW; if none
					// does, the error is logged and the link is still consumed.
					_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.e(LOG_TAG, "No app handles " + url, e);
				}
				Log.d(LOG_TAG, "shouldOverrideUrlLoading:[" + view + "][" + url + "]=[true]");
			}
		}
		return true;
	}

	public void setDimensionCookieForUrl(String url)
	{
		try {
			URL fullUrl = new URL(url);
			// Set global cookie
			String protocol = fullUrl.getProtocol();
			String baseUrlString = protocol + "://" + fullUrl.getHost();
			Log.d(LOG_TAG, "Setting cookie for xDimensions. Base url detected as " + baseUrlString);
			CookieManager.getInstance().setCookie(baseUrlString,
				xDimensionsCookie);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Failed to set screen dimensions cookie for url");
			e.printStackTrace();
		}
		CookieSyncManager.getInstance().sync();
	}

	public void loadURL(String url) {
		Log.d(LOG_TAG, "loadURL:[" + url + "]");
		setDimensionCookieForUrl(url);
		// Every in-app load, including injected javascript: snippets, carries the custom headers.
		_mainActivity.getWebView().loadUrl(url, _customHTTPHeaders);
	}
	
	public void stopLoading(){
		Log.d(LOG_TAG, "Web view stop loading called");
		_mainActivity.getWebView().stopLoading();
	}
	
	public void sendDeviceMessageDataObject(String action, String jsonData) {
		try {
			// Text that is not a JSON object is printed as an error and no message is sent; the
			// array variant below behaves the same.
			JSONObject data = new JSONObject(jsonData);
			sendDeviceMessage(action, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendDeviceMessageDataArray(String action, String jsonData) {
		try {
			JSONArray data = new JSONArray(jsonData);
			sendDeviceMessage(action, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendDeviceMessage(String action, Object data) {
		Log.d(LOG_TAG, "Notify webview js [" + action +"][" + data + "]");
		// E.g. action "a" with data [1,2] loads javascript:onmessage({"action":"a","data":[1,2]});
		// so the page's global onmessage receives the envelope.
		JSONObject message = new JSONObject();
		try {
			message.put("action", action);
			message.put("data", data);
			loadURL("javascript:onmessage("+message.toString()+");");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error encoding device message", e);
		}
	}
	
	/**
	 * Holds whichever register or unregister task was started last; each clears it in
	 * onPostExecute, and starting one overwrites the reference to another.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;
	
	public void unRegisterGCMId(final String id){
		final String devId = id;
		// Without a session token cookie on the server root no unregister request is made.
		final String token = getCookie(_mainActivity.getResources().getString(R.string.web_server_url), "_weddingapp_session_token");
		if (token != null) {
			// Call server in a background task
			mRegisterTask = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					GCMUtilities.unregister(_mainActivity.getApplicationContext(), devId, token);
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}
	
			};
			mRegisterTask.execute((Void)null,(Void)null,(Void)null);
		}
    }
	
	public void setGCMRegistrationId(final String id) {
		Log.d(LOG_TAG,"Setting GCM registration ID "+id);
		gcm_registration_id = id;
		// Clearing the check makes the next finished page send this id to the server.
		gcm_registration_check = false;
	}
	
	public void handleUnregisterGCM(){
		if (!"".equals(gcm_registration_id)) {
			// The check is cleared afterwards, so the next page finish with a session cookie
			// registers the same id again.
			unRegisterGCMId(gcm_registration_id);
			gcm_registration_check = false;
		}
	}
	
	public void handleGCMRegistrationCheck(){
		if (!gcm_registration_check && !"".equals(gcm_registration_id)) {
			// Nothing is sent until the server root has a session token cookie; the id stays
			// pending and is retried on later page finishes.
			final String token = getCookie(_mainActivity.getResources().getString(R.string.web_server_url), "_weddingapp_session_token");
			Log.d(LOG_TAG, "Trying to call server with GCM registration ID "+gcm_registration_id);
			if (token != null) {
				// Set before the request is sent, so pages finishing meanwhile do not send it again
				gcm_registration_check = true;
				// Call server in a background task
				mRegisterTask = new AsyncTask<Void, Void, Void>(){
	
					@Override
					protected Void doInBackground(Void... params) {
						GCMUtilities.register(_mainActivity.getApplicationContext(), gcm_registration_id, token);
						return null;
					}
		
					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}
		
				};
				mRegisterTask.execute((Void)null,(Void)null,(Void)null);
			}
		}
	}
}
