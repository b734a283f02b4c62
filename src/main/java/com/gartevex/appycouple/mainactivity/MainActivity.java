/*
 * Hosts the app's single WebView. onCreate tunes the view for the platform level, loads the splash
 * page, sets a WebViewController as its client, exposes a NativeBridge to page scripts as
 * NativeApp, and registers for push messages. Static fields hold these objects so the getters can
 * hand them out after creation. onResume and onPause are a pair: each resume registers listeners
 * and a fresh broadcast receiver that the next pause removes. Broadcasts that carry an action
 * extra are forwarded to page scripts through the controller. A slideshow request for a device
 * that is not yet connected is kept in two fields until that device reports connected.
 */
package com.gartevex.appycouple.mainactivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.gartevex.appycouple.Manifest;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.externalscreens.ShareScreenManager;
import com.gartevex.appycouple.helpers.ActivitySystemUIHelper;
import com.gartevex.appycouple.helpers.KeyboardStateObserver;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.ConnectionChangeReceiver;
import com.gartevex.appycouple.widget.AlertDialogBuilder;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PermissionActivity {

	private final static String LOG_TAG = "MainActivity";

	/**
	 * Static and shared across instances; onCreate assigns all three, so before onCreate the
	 * getters return null.
	 */
	private  static NativeBridge _nativeBridge;
	private static WebView _webView;
	private static WebViewController _webViewController;
	/**
	 * When true, onCreateOptionsMenu shows the developer menu and onNetworkConnectionChanged turns
	 * off WebView caching.
	 */
	boolean devMode = false;

	/**
	 * Set once checkIntentURL has loaded the current intent's url extra, so each intent is loaded
	 * at most once; onNewIntent resets it.
	 */
	private boolean intentLoad = false;

	/**
	 * Pending slideshow request; startAirplaySlideshow sets these two fields together, and they
	 * are cleared together once the slideshow starts.
	 */
	private String activeConnectingDeviceId = null;
	private JSONObject activeSlideshowObj = null;

	WifiManager mainWifi;

	public NativeBridge getNativeBridge(){
		Log.d(LOG_TAG,"getNativeBridge:[]=["+_nativeBridge+"]");
		return _nativeBridge;
	}
	
	public WebView getWebView(){
		Log.d(LOG_TAG,"getWebView:[]=["+_webView+"]");
		return _webView;
	}
	
	public WebViewController getWebViewController(){
		Log.d(LOG_TAG,"getWebViewController:[]=["+_webViewController+"]");
		return _webViewController;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(LOG_TAG,"onActivityResult:["+requestCode+"]["+resultCode+"]["+intent+"]");
      super.onActivityResult(requestCode, resultCode, intent);
      // The bridge gets every activity result after the superclass has handled it; _nativeBridge
      // is assigned in onCreate.
      _nativeBridge.onActivityResult(requestCode, resultCode, intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG,"onCreate:["+savedInstanceState+"]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		Log.d(LOG_TAG, "Got GCM initial registration ID " + regId);
		// An empty id means the device has no push registration yet, so registration is requested
		// with the sender id from resources. An id that arrives later reaches the controller
		// through the GCMOnRegister broadcast handled in onResume.
		if (regId.equals(""))
		{
		  GCMRegistrar.register(this, getResources().getString(R.string.google_gcm_sender_id));
		}
		  
		_webView = (WebView) findViewById(R.id.webview);
		
		// _webView was just assigned, so this sets the cache mode before the first page loads.
		onNetworkConnectionChanged();
		
		String url = getResources().getString(R.string.splash_screen_html);
       	_webView.loadUrl(url);
               
        _webView.getSettings().setJavaScriptEnabled(true);
        // Three API ranges: above Froyo and below KitKat, Froyo or lower, and KitKat or higher. On
        // API 19, for example, the last branch runs and adds a wide viewport with overview mode.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)){
        	_webView.getSettings().setBuiltInZoomControls(false);
        	_webView.getSettings().setSupportZoom(false);
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
        	_webView.getSettings().setBuiltInZoomControls(false);
        	_webView.getSettings().setSupportZoom(true);
        	_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        else{
        	_webView.getSettings().setBuiltInZoomControls(false);
        	_webView.getSettings().setSupportZoom(false);
        	_webView.getSettings().setUseWideViewPort(true);
        	_webView.getSettings().setLoadWithOverviewMode(true);        	
        }
        
        _webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        _webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        _webView.setScrollbarFadingEnabled(false);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        // Created after the settings are applied and before it is set as the client; the id passed
        // in below depends on it existing.
        _webViewController = new WebViewController(this);  
        
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)){
            _webView.getSettings().enableSmoothTransition();
        }
        
        // An id that already exists is handed over at once; an empty one waits for the
        // GCMOnRegister broadcast.
        if (!regId.equals(""))
        	_webViewController.setGCMRegistrationId(regId);
              
        _webView.setWebViewClient(_webViewController);
        _nativeBridge = new NativeBridge(this);
        // Page scripts reach the bridge as the global NativeApp object.
        _webView.addJavascriptInterface(_nativeBridge,"NativeApp");
        
        // Remote content debugging is turned on only on KitKat or later, and only when the app is
        // built debuggable.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)){
			Log.d(LOG_TAG,"SETTING WEBKIT DEBUG MODE");
			WebView.setWebContentsDebuggingEnabled(true);
    	}
        
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            // A url extra becomes a jQuery Mobile page change that the controller runs after page
            // load. JSONObject.quote escapes the value and wraps it in quotes, so a url of #home
            // gives javascript:jQuery.mobile.changePage("#home");
            if (extras.containsKey("url"))
            	_webViewController.onPageLoadJS = "javascript:jQuery.mobile.changePage("+JSONObject.quote(extras.getString("url"))+");";
        }
                
        CookieManager.getInstance().setAcceptCookie(true); 
        
        // createInstance must run before any getInstance call, including those in onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().startSync();
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)    
        {    
	        // Long clicks are consumed so the WebView never opens its own long-press handling.
	        _webView.setOnLongClickListener(new View.OnLongClickListener() 
	        {   
	            @Override   
	            public boolean onLongClick(View v) 
	            {   
	                Log.d(LOG_TAG,"_webView.onLongClick:["+v+"]=["+true+"]");
	                return true; // consume the longclick so the original doesn't get it
	            }
	        });
	        _webView.setLongClickable(false); 
        }
        
        // Registers this activity with the keyboard observer; the listener itself is added in
        // onResume and removed in onPause.
        KeyboardStateObserver.setCurrentActivity(this);

	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // if a developer build, show the menu with the extra options included
    	boolean ret = false;
    	// Returning false shows no menu at all, which is what non-developer builds get.
    	if (devMode)
    	{
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.dev_menu, menu);
            ret = true;
    	}

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        switch (item.getItemId())
        {
            // Reloads through the controller using the WebView's current URL.
            case R.id.reload:
                Log.d(LOG_TAG, "Reloading url: " + _webView.getUrl());
                _webViewController.loadURL(_webView.getUrl());
                break;
            case R.id.open_url:
                SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                String previousUrl = settings.getString("previousUrl", "http://");

                // Create an alert dialog allowing the user to choose which URL to load
                final EditText input = new EditText(this);
                input.setText(previousUrl);

                AlertDialogBuilder.showAlertDialog(this, "Open URL", "URL to load:", input, "Load URL", new AlertDialogBuilder.AlertDialogListener()
                {
					@Override
					public void onOk() {
						String url = input.getText().toString();

                        // save the new url that is about to be loaded
						SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("previousUrl", url);
                        editor.commit();

                        _webViewController.loadURL(url);
					}
					
					@Override
					public void onCancel() {
						
					}
				});
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG,"onKeyDown:["+keyCode+"]["+event+"]");
	    // Back walks the WebView's history first. Only when there is no history left does the
	    // system handle the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK && _webView.canGoBack()) {
	    	_webView.goBack();
	    	Log.d(LOG_TAG,"onKeyDown:["+keyCode+"]["+event+"]=["+true+"]");
	    	return true;
	    }
		boolean ret = super.onKeyDown(keyCode, event);
		Log.d(LOG_TAG,"onKeyDown:["+keyCode+"]["+event+"]=["+ret+"]");
	    return ret;
	}

	@Override
	protected void onPause() {
		
            // Set first so that onNewIntent knows to leave the intent URL for onResume.
            isPaused = true;
		
		Log.d(LOG_TAG,"onPause:[]");
		super.onPause();
		
		KeyboardStateObserver.removeListener(keyboardStateListener);
        // Undoes the listener and presentation setup done in onResume.
        ShareScreenManager.get().hidePresentations();
        ShareScreenManager.get().removeListener(screenDevicesListener);
        
        unregisterSystemUiVisibility();
        
        // Unregister for broadcast
        unregisterReceiver(messageReceiver);
        // Stops the cookie sync that onResume restarts.
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		isPaused = false;
		super.onResume();
		KeyboardStateObserver.addListener(keyboardStateListener);		
		ShareScreenManager.get().addListener(screenDevicesListener);
		
		// Picks up a url from an intent that onNewIntent stored while the activity was paused.
		checkIntentURL();

		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		// A new receiver is built on every resume and unregistered in onPause, so only one is
		// registered at a time.
		messageReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getStringExtra("action");
				// Broadcasts without an action are ignored; a missing data extra is sent as an
				// empty string.
				if (action == null) return;

				String data = "";
				if (intent.hasExtra("data")) 
				{ 
					data = intent.getStringExtra("data"); 
				}

				Log.d(LOG_TAG,"MainActivity intent received ["+action+"]["+data+"]");

				// Take the data received and send it to JS
				// Some intents need to be routed to show data in particular pages and functions in JS
				if (action.equals("PhotosUploaded") || action.equals("PhotosUpdated"))
					getWebViewController().sendDeviceMessageDataArray(action, data);
				else if (action.equals("PhotoStartUpload"))
					getWebViewController().sendDeviceMessage(action, data);
				else if (action.equals("GCMOnRegister"))
					getWebViewController().setGCMRegistrationId(data);
				else if (action.equals("GCMOnUnRegister")) {
					// The old id is passed to unRegisterGCMId, then the controller's id is cleared
					// to the empty string.
					getWebViewController().unRegisterGCMId(data);
					getWebViewController().setGCMRegistrationId("");
				}
				else if (action.equals("AirplayDevicesListed") || action.equals("AirplayDeviceFound")) {
					try {
						// Device data must parse as a JSON object; malformed data is printed and
						// nothing is sent to the page.
						JSONObject jsonObj = new JSONObject(data);
						getWebViewController().sendDeviceMessage(action, jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
				else if (action.equals("AirplaySlideshowStarted")) {
					// Keeps the screen on while a slideshow runs; stopped and disconnected events
					// turn this off again.
					_webView.setKeepScreenOn(true);
					getWebViewController().sendDeviceMessage(action, data);
				}
				else if (action.equals("AirplaySlideshowStopped")) {
					_webView.setKeepScreenOn(false);
					getWebViewController().sendDeviceMessage(action, data);
				}
				else if (action.equals("AirplayDeviceDisconnected")) {
					_webView.setKeepScreenOn(false);
					getWebViewController().sendDeviceMessage(action, data);
				}
				else if (action.equals("AirplayDeviceLost")) {
					getWebViewController().sendDeviceMessage(action, data);
				}
				else if (action.equals("NetworkConnectionChanged"))
					onNetworkConnectionChanged();
			}
		};

		// Only senders holding C2D_MESSAGE (the app's own signature permission) can reach this receiver.
		registerReceiver(messageReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
		
		// Restarts the cookie sync stopped in onPause.
		CookieSyncManager.getInstance().startSync();
		registerSystemUiVisibility();
		ActivitySystemUIHelper.hideSystemUI(MainActivity.this);
		
		// After refreshing devices, a slideshow left pending before the pause starts if its device
		// is already connected.
		ShareScreenManager.get().refreshDeviceList();
		checkShareScreenConnection();

		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
 
              
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocuse) {
		super.onWindowFocusChanged(hasFocuse);
	
		// On regaining focus, hides the system bars again and reapplies the hardware layer setup.
		if (hasFocuse)
		{
			ActivitySystemUIHelper.hideSystemUI(MainActivity.this);
			setHardwareAccelerated(true);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerSystemUiVisibility() {
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility) {

				// A clear hide-navigation flag means the bars came back. They stay shown for 2000
				// ms and are then hidden again. The Handler is created on the UI thread that
				// delivers this callback.
				boolean systemUIVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
				if (systemUIVisible)
				{
					ActivitySystemUIHelper.showSystemUI(MainActivity.this);

					Handler h = new Handler();
					h.postDelayed(new Runnable()
					{
						@Override
						public void run() {
							ActivitySystemUIHelper.hideSystemUI(MainActivity.this);
						}
					},2000);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void unregisterSystemUiVisibility() {
		View decorView = getWindow().getDecorView();
		// Clearing the listener stops the auto-hide while the activity is paused.
		decorView.setOnSystemUiVisibilityChangeListener(null);
	}
	
	/*
	 * Keyboard changed listener 
	 */
	private KeyboardStateObserver.KeyboardStateListener keyboardStateListener =  new KeyboardStateObserver.KeyboardStateListener() 
	{
		@Override
		public void onKeyBoardVisibilityChanged(boolean keyboardShowing) {
			// Once the keyboard closes, the system bars are hidden again.
			if (!keyboardShowing)
			{
				ActivitySystemUIHelper.hideSystemUI(MainActivity.this);
			}
		}
	};

/*
 * Share screen listener
 */

	private ShareScreenManager.ScreenDevicesListener screenDevicesListener = new ShareScreenManager.ScreenDevicesListener(){
		@Override
		public void onPrenestaionStarted(String deviceId) {
		}
		
		@Override
		public void onDeviceListChanged(Set<String> lostDevices,Set<String> newDevices) {
		}
		
		// A newly connected device may be the one a pending slideshow waits for.
		@Override
		public void onDeviceConnected(String deviceId) {
			checkShareScreenConnection();
		}
	};
	
    /**
     * A null slideshowObj does nothing. If the device is connected, any pending request is dropped
     * and the slideshow starts now. Otherwise a connection is requested and the request is stored;
     * a later onDeviceConnected or resume then starts it. A second call before the device connects
     * replaces the stored request.
     */
    public void startAirplaySlideshow(String deviceId, JSONObject slideshowObj)
    {
    	// Start the slideshow of the specified album on the device specified by the deviceId
    	// If the device needs to be connected, then connect then start the slideshow

		if (slideshowObj != null) { // We'll need some kind of album id at least to start

			ShareScreenManager screenManager = ShareScreenManager.get();
			if (screenManager.isDeviceConnected(deviceId))
			{
				activeConnectingDeviceId = null;
				activeSlideshowObj = null;
				screenManager.startAirplaySlideshow(this, slideshowObj);
			}
			else
			{
				screenManager.connectDevice(this, deviceId);
				activeConnectingDeviceId = deviceId;
				activeSlideshowObj = slideshowObj;
			}
		}
    }
       
	private BroadcastReceiver messageReceiver;
	   
	private void checkIntentURL()
	{
		Bundle extras = getIntent().getExtras();
		// Runs only when the intent has a url extra that has not yet been loaded. It uses the same
		// changePage form as onCreate.
		if(extras !=null && !intentLoad && extras.containsKey("url")) {
			getWebViewController().loadURL("javascript:jQuery.mobile.changePage("+JSONObject.quote(extras.getString("url"))+");");
			intentLoad = true;
        }
	}

	/**
	 * Counts a network that is still connecting as connected; with no active network the result is
	 * false.
	 */
	public boolean isConnected() {
		Log.d(LOG_TAG,"isConnected:[]");
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    boolean ret = false;
	    if (activeNetworkInfo != null)
	    	ret = activeNetworkInfo.isConnectedOrConnecting();

	    Log.d(LOG_TAG,"isConnected:[]=["+ret+"]");
		  
		return ret;
	}
	
    /**
     * Public and read by onNewIntent; onPause sets it and onResume clears it.
     */
    public boolean isPaused = false;


    @Override
    protected void onNewIntent(Intent intent)
    {
    	Log.d(LOG_TAG, "onNewIntent(), intent = " + intent);
    	super.onNewIntent(intent);
    	// Resetting the flag and replacing the intent lets checkIntentURL load the new url.
    	intentLoad = false;
		setIntent(intent);

		// while paused, onResume loads the intent URL instead
		if (!isPaused)
			checkIntentURL();    }
    
	/**
	 * Cache mode by state: devMode gives no cache; a fast connection gives the default; a slow one
	 * prefers cache over network; offline uses the cache only. The null check lets this run before
	 * the WebView exists.
	 */
	private void onNetworkConnectionChanged() {
		if (_webView!=null){
			if (devMode)
				_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			else if (ConnectionChangeReceiver.isConnected()){
				if (ConnectionChangeReceiver.isConnectionFast())
					_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				else
					_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			else{
				_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			}
		}
	}
	
	/**
	 * With true on Honeycomb or later, a hardware-accelerated view gets a hardware layer with an
	 * overlay paint, and any other view gets a software layer. With false it gets a software
	 * layer. Below Honeycomb, both values turn on the drawing cache.
	 */
	public void setHardwareAccelerated(boolean value){
		if (value){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				if (_webView.isHardwareAccelerated()){
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
					_webView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
				}
				else
					_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}	
			else
				_webView.setDrawingCacheEnabled(true);
		}
		else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			else
				_webView.setDrawingCacheEnabled(true);				
		}
	}
	
	private void checkShareScreenConnection()
	{
		ShareScreenManager screenManager = ShareScreenManager.get();
		// Starts the stored slideshow once its device is connected, then clears both fields so the
		// slideshow starts only once.
		if (screenManager.isDeviceConnected(activeConnectingDeviceId)) {
			screenManager.startAirplaySlideshow(this, activeSlideshowObj);
			activeConnectingDeviceId = null;
			activeSlideshowObj = null;
		}
	}

}
