/*
 * Robolectric tests of MainActivity as host of the web page: the URLs, headers and cookies it
 * loads, how it handles links, page errors, the back key and the options menu, the NativeApp
 * bridge calls it serves, the WebView cache mode it picks from connectivity, and sharing and
 * saving photos. Each test starts WeddingServer on port 8765, resets two app singletons and the
 * recorded URL list, then launches the activity through start. The WebView is shadowed by
 * RecordingWebView, which records every loadUrl and throws on calls off the main thread. script
 * calls the bridge from its own thread, so bridge code that touches the WebView directly fails the
 * test.
 */
package com.gartevex.appycouple.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.service.UploadImageController;
import com.gartevex.appycouple.thumbnailbrowser.ThumbnailGalleryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.MediaProviderStandIn;
import standin.WeddingServer;

/** Issue 4: the web shell jobs (JOBS.md 1-8, 19, 21), from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellJobsTest.RecordingWebView.class)
public class ShellJobsTest {

	/** The host's WebView as Robolectric fakes it, keeping every URL it was asked to load; like Android's, it refuses calls off the main thread. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, shared by every WebView, so serverUp clears it before each test; entries stay in
		 * load order and include javascript: URLs.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			// Checked before recording, so a call off the main thread throws and records nothing.
			onMainThread();
			loaded.add(url);
			super.loadUrl(url, headers);
		}

		@Implementation
		@Override
		protected WebSettings getSettings() {
			// Guarded as well, so reading or changing settings from a bridge thread fails the
			// test.
			onMainThread();
			return super.getSettings();
		}

		private static void onMainThread() {
			if (Looper.myLooper() != Looper.getMainLooper())
				throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
		}
	}

	private WeddingServer server;
	/**
	 * Set by start, which each test calls before using them; the controller is kept so a test can
	 * send the activity a new intent.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private WebView web;
	private String site;

	@Before
	public void serverUp() throws Exception {
		// Up to 301 binds a second apart before the BindException escapes.
		for (int tries = 0; server == null; tries++) {
			try {
				server = WeddingServer.start(8765);
			} catch (java.net.BindException e) {
				if (tries == 300) throw e; // another test run holds the port
				Thread.sleep(1000);
			}
		}
		// A fresh process: no singletons bound to an earlier test's application
		for (Class<?> singleton : new Class<?>[] {RemoteImageCache.class, UploadImageController.class}) {
			// The same reset as Viewer.startLoggedIn, through plain reflection; setAccessible
			// allows the write whatever the field's access.
			Field f = singleton.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		RecordingWebView.loaded.clear();
	}

	@After
	public void serverDown() {
		// server is still null if every bind failed.
		if (server != null) server.stop();
	}

	private void start(Intent extras) {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gartevex.appycouple");
		// Extras are merged into the launcher intent, the way a notification's url reaches the
		// activity.
		if (extras != null) launcher.putExtras(extras);
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		main = controller.get();
		web = main.findViewById(R.id.webview);
		site = main.getString(R.string.web_server_url);
	}

	/** A call from the page's script: Android makes it on its JavaBridge thread, not on the main one. */
	private void script(Consumer<NativeBridge> call) throws Exception {
		NativeBridge bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("NativeApp");
		// A one-slot array carries the failure out of the lambda, which can only capture
		// effectively final locals.
		Throwable[] failed = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				call.accept(bridge);
			} catch (Throwable e) {
				failed[0] = e;
			}
		}, "JavaBridge");
		thread.start();
		// join waits for the call to finish before idle runs what it posted to the main looper.
		thread.join();
		// Rethrown on the test thread, since a RecordingWebView check that throws on the worker
		// would otherwise be lost.
		if (failed[0] != null) throw new AssertionError(failed[0]);
		idle();
	}

	private void pageFinished(String url) {
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	private boolean linkClicked(String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The page's login, as the WebView does it: the server's Set-Cookie answer goes into the cookie store. */
	private void logIn(String token) throws Exception {
		String login = main.getString(R.string.login_page_url);
		// Redirects are not followed, so the 302 and its Set-Cookie header are read from the login
		// response itself.
		HttpURLConnection c = (HttpURLConnection) new URL(login + "?token=" + token).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// Stores the raw header under the login URL, as the WebView's cookie store would.
		CookieManager.getInstance().setCookie(login, c.getHeaderField("Set-Cookie"));
		c.disconnect();
	}

	private void idle() {
		// Runs only tasks already due and does not move the clock, unlike idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A key press, delivered to the window's decor view as Android's view root does. */
	private void pressKey(int keyCode) {
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	private int cacheMode() {
		// Called on the main thread, so RecordingWebView's check passes.
		return web.getSettings().getCacheMode();
	}

	private static void waitUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline uses wall-clock time because each round moves the looper's clock 100 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	// 1
	@Test
	public void splashFinishedLoadsTheSiteWithHeadersAndTheDimensionsCookie() {
		start(null);
		// Finishing the splash page makes the activity load the site root.
		pageFinished(main.getString(R.string.splash_screen_html));

		assertEquals(site, shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals("Android", headers.get("X-Platform"));
		assertEquals("1.0", headers.get("X-Application-Version"));
		// The cookie must hold two decimal numbers joined by x, such as 480x800.
		assertTrue(CookieManager.getInstance().getCookie(site).matches(".*_weddingapp_x_screen_dimensions=\\d+x\\d+.*"));
	}

	// 2
	@Test
	public void homeFinishedTakesTheTokenInjectsDeviceAndRunsTheNotificationUrl() throws Exception {
		// A notification's url extra, present at launch.
		Intent notification = new Intent().putExtra("url", "#messages");
		start(notification);
		String changePage = "javascript:jQuery.mobile.changePage(\"#messages\");";
		assertTrue(RecordingWebView.loaded.contains(changePage)); // on resume
		// Two entries give clearHistory something to remove, so canGoBack being false afterwards
		// shows it ran.
		shadowOf(web).pushEntryToHistory(site);
		shadowOf(web).pushEntryToHistory(site + "login");

		logIn(WeddingServer.GUEST_TOKEN);
		// Cleared so index 0 below is the first URL loaded after home finishes.
		RecordingWebView.loaded.clear();
		pageFinished(main.getString(R.string.home_page_url));

		assertEquals(WeddingServer.GUEST_TOKEN, MainApplication.get().getToken());
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		assertFalse(web.canGoBack());
		String device = RecordingWebView.loaded.get(0);
		// The first load after home sets window.Device through a javascript: URL, with
		// canSendTweet false.
		assertTrue(device, device.startsWith("javascript:window.Device = {") && device.contains("canSendTweet: false"));
		assertFalse(RecordingWebView.loaded.contains(changePage));
		// The notification's change-page call is delayed: absent right after home finishes,
		// present after 2.5 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(RecordingWebView.loaded.contains(changePage));

		controller.newIntent(new Intent().putExtra("url", "#photos"));
		assertTrue(RecordingWebView.loaded.contains("javascript:jQuery.mobile.changePage(\"#photos\");"));
	}

	// 3
	@Test
	public void linksLoadInsideOrOpenElsewhereAndErrorsPickTheirPage() throws Exception {
		start(null);
		// Links on the site and the beta site stay in the WebView: the client returns true and
		// loads them itself.
		assertTrue(linkClicked(site + "login"));
		assertEquals(site + "login", shadowOf(web).getLastLoadedUrl());
		assertTrue(linkClicked(main.getString(R.string.web_beta_url) + "home"));
		assertEquals(main.getString(R.string.web_beta_url) + "home", shadowOf(web).getLastLoadedUrl());

		logIn(WeddingServer.GUEST_TOKEN);
		// After login the gallery link opens ThumbnailGalleryActivity, shows the loading toast and
		// fetches the gallery, five photos on this server.
		assertTrue(linkClicked(site + "home/gallery"));
		assertEquals(ThumbnailGalleryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.gallery_loading), ShadowToast.getTextOfLatestToast());
		waitUntil("gallery", () -> MainApplication.get().getGallery() != null);
		assertEquals(5, MainApplication.get().getGallery().length());

		// A maps link becomes a VIEW intent with a geo: URI carrying the same query.
		assertTrue(linkClicked("http://maps.google.com/maps?q=Old+Chapel"));
		Intent geo = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:0,0?q=Old+Chapel", geo.getDataString());
		assertTrue(linkClicked("https://example.org/menu"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/menu", view.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here handles phone links
		// With activity checking on and no handler, the tel: link is still reported handled and
		// nothing throws.
		assertTrue(linkClicked("tel:+15550100"));

		// With a network present a page error loads server_error_html; with no active network the
		// same error loads connection_error_html.
		pageError(site + "home");
		assertEquals(main.getString(R.string.server_error_html), shadowOf(web).getLastLoadedUrl());
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		pageError(site + "home");
		assertEquals(main.getString(R.string.connection_error_html), shadowOf(web).getLastLoadedUrl());
	}

	/** The host's report of a failed page (the form Android calls, directly or for a main frame). */
	private void pageError(String url) {
		// The four-argument callback with a host lookup error code.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
	}

	// 4
	@Test
	public void backKeyGoesBackInTheWebViewElseLeaves() {
		start(null);
		// Two entries make canGoBack true, so the first back goes back in the WebView; the second
		// counts no further goBack and finishes the activity.
		shadowOf(web).pushEntryToHistory(site);
		shadowOf(web).pushEntryToHistory(site + "home");
		pressKey(KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());

		pressKey(KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(main.isFinishing());
	}

	// 5
	@Test
	public void devModeFlipsCachingAndOffersReloadAndOpenUrl() throws Exception {
		start(null);
		pressKey(KeyEvent.KEYCODE_MENU);
		// Outside dev mode the menu has no Reload item.
		assertNull(shown(main.getString(R.string.menu_reload)));

		// toggleDevMode from the page sets LOAD_NO_CACHE and adds Reload and Open URL to the menu.
		script(b -> b.toggleDevMode());
		assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode());
		pressKey(KeyEvent.KEYCODE_MENU);
		assertNotNull(shown(main.getString(R.string.menu_reload)));
		assertNotNull(shown(main.getString(R.string.menu_open_url)));
		linkClicked(site + "login");
		pageFinished(site + "login");
		shadowOf(web).pushEntryToHistory(site + "login"); // javascript: loads leave the page's URL
		RecordingWebView.loaded.clear();
		// Reload loads the page URL left by the history entry, site + login.
		assertTrue(menuAction(R.id.reload));
		assertEquals(site + "login", RecordingWebView.loaded.get(0));

		openUrl("http://", site + "home");
		assertEquals(site + "home", shadowOf(web).getLastLoadedUrl());
		openUrl(site + "home", site);
		assertEquals(site, shadowOf(web).getLastLoadedUrl());

		// After toggleToolbar the cache mode reads LOAD_NORMAL again.
		script(b -> b.toggleToolbar());
		assertEquals(WebSettings.LOAD_NORMAL, cacheMode());
	}

	/** An item of the options menu chosen, through the window's panel (false when the menu has no such item). */
	private boolean menuAction(int id) {
		// Returns false when no item has that id, so a missing Reload or Open URL fails the
		// callers' assertTrue.
		boolean done = main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
		return done;
	}

	/** The view showing this text in any window the app has open, or null. */
	private View shown(String text) {
		WindowManager windows = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
		// Searches every root view Robolectric's window manager holds, so text in the menu's own
		// window is found too.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			ArrayList<View> found = new ArrayList<View>();
			root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) return found.get(0);
		}
		return null;
	}

	private void openUrl(String shown, String typed) {
		assertTrue(menuAction(R.id.open_url));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // takes key input
		// The dialog's custom view is the EditText itself.
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals(shown, input.getText().toString());
		input.setText(typed);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(typed, main.getPreferences(Context.MODE_PRIVATE).getString("previousUrl", null));
	}

	// 6
	@Test
	public void loadHomeAndRemoveAllPhotoData() throws Exception {
		start(null);
		script(b -> b.loadHome());
		// loadHome loads the site root.
		assertEquals(site, shadowOf(web).getLastLoadedUrl());

		logIn(WeddingServer.SPOUSE_TOKEN);
		// The gallery link starts the gallery fetch and finishing home takes the token; the wait
		// covers the fetch.
		linkClicked(site + "home/gallery");
		pageFinished(main.getString(R.string.home_page_url));
		waitUntil("gallery", () -> MainApplication.get().getGallery() != null);
		MainApplication app = MainApplication.get();
		assertNotNull(app.getToken());
		assertNotNull(app.getWedding());
		// A file in the upload queue and a cached full image are created so the cleanup has
		// something to delete.
		File queued = new File(app.getFilesDir(), "filesToUpload/pid[0]publish[1]photo.jpg");
		assertTrue(queued.createNewFile());
		File cached = new File(RemoteImageCache.get().getCachedImageFullFilename(1));
		assertTrue(cached.createNewFile());

		// The app state is null right after the call, but the files are deleted in the background,
		// hence the wait.
		script(b -> b.removeAllPhotoData());
		assertNull(app.getWedding());
		assertNull(app.getGuest());
		assertNull(app.getGallery());
		assertNull(app.getToken());
		assertTrue(app.getSpouseList().isEmpty());
		waitUntil("cleaned files", () -> !queued.exists() && !cached.exists());
	}

	// 7
	@Test
	public void connectivityBroadcastsPickTheCacheMode() throws Exception {
		start(null);
		MainApplication app = MainApplication.get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A connected mobile network for the cases below.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);

		// No active network gives LOAD_CACHE_ONLY.
		shadowOf(cm).setActiveNetworkInfo(null);
		connectivityChanged();
		assertEquals(WebSettings.LOAD_CACHE_ONLY, cacheMode());
		// Counted here so the checks below see only broadcasts sent after this point.
		int sent = networkChangedBroadcasts();

		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		connectivityChanged();
		assertEquals(WebSettings.LOAD_DEFAULT, cacheMode());
		// A second identical LTE change adds no broadcast: the count is sent + 1 after two
		// updates, and the switch to GPRS makes it sent + 2.
		connectivityChanged();
		assertEquals(sent + 1, networkChangedBroadcasts());

		// GPRS picks LOAD_CACHE_ELSE_NETWORK, where LTE picked LOAD_DEFAULT.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		connectivityChanged();
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheMode());
		assertEquals(sent + 2, networkChangedBroadcasts());

		// In dev mode the mode is LOAD_NO_CACHE even with no network.
		script(b -> b.toggleDevMode());
		shadowOf(cm).setActiveNetworkInfo(null);
		connectivityChanged();
		assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode());
	}

	private void connectivityChanged() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private static int networkChangedBroadcasts() {
		int n = 0;
		// Counts broadcasts by their action extra, NetworkConnectionChanged, whatever their intent
		// action.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("NetworkConnectionChanged".equals(i.getStringExtra("action"))) n++;
		return n;
	}

	// 8
	@Test
	public void orientationCallsOnlyLog() throws Exception {
		start(null);
		int orientation = main.getRequestedOrientation();
		String last = shadowOf(web).getLastLoadedUrl();
		script(b -> b.enableOrientationChange());
		script(b -> b.disableOrientationChange());
		// Both calls leave the orientation, the loaded URL and the started activities unchanged.
		assertEquals(orientation, main.getRequestedOrientation());
		assertEquals(last, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// 19
	@Test
	public void sharingDownloadsThePhotoAndOffersIt() throws Exception {
		// Storage is mounted but the write permission is not granted yet, so the share first asks
		// for it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(null);
		script(b -> b.shareWithEmail(site + "photos/1.jpg", "Our day", "Look at this"));
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		// Robolectric also records the permission request as a started activity; taking it here
		// lets chosen read the share chooser next.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// The grant is delivered by hand, and the pending share then goes on.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		Intent send = chosen(R.string.share_photo_with);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File photo = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				main.getString(R.string.sharing_tmp_media_path_name)), photo.getParentFile());
		// photos/1.jpg is the server's first photo, index 0, and the downloaded file has its
		// length.
		assertEquals(server.photos().get(0).jpeg.length, photo.length());
		assertEquals("Our day", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));

		script(b -> b.shareWithFacebook(site + "photos/2.jpg", "Facebook text"));
		send = chosen(R.string.share_photo_with);
		// shareWithFacebook sets no subject, only the text.
		assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Facebook text", send.getStringExtra(Intent.EXTRA_TEXT));
		script(b -> b.shareWithTwitter(site + "photos/2.jpg", "Tweet text"));
		assertEquals("Tweet text", chosen(R.string.share_photo_with).getStringExtra(Intent.EXTRA_TEXT));

		// The server has no photos/99.jpg: no chooser starts and a failure toast shows.
		script(b -> b.shareWithTwitter(site + "photos/99.jpg", "Tweet"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.failed_to_fetch_photo), ShadowToast.getTextOfLatestToast());

		script(b -> b.shareWithText("See you there"));
		send = chosen(R.string.share_with_text);
		assertEquals("text/plain", send.getType());
		assertEquals("See you there", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Intent chosen(int title) {
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// Checks that the next started activity is a chooser with the given title and returns the
		// intent it wraps.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// 21
	@Test
	public void savePhotoDownloadsIntoTheMediaFolderWithAnEntry() throws Exception {
		// MediaProviderStandIn is registered under the media store authority so the saved entry
		// can be queried.
		Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		start(null);
		// The cursor is read right after this call, so the save must be finished when savePhoto
		// returns.
		MainApplication.get().getPhotoController().savePhoto(site + "photos/3.jpg", "Cake");
		try (Cursor c = main.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			File saved = new File(c.getString(c.getColumnIndex(Media.DATA)));
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					main.getString(R.string.media_path_name)), saved.getParentFile());
			// photos/3.jpg is the server's third photo, index 2.
			assertEquals(server.photos().get(2).jpeg.length, saved.length());
			assertEquals("Cake", c.getString(c.getColumnIndex(Media.DISPLAY_NAME)));
			assertEquals(main.getString(R.string.app_name), c.getString(c.getColumnIndex(Media.TITLE)));
		}

		// A photo the server lacks adds no row, so the count stays 1.
		MainApplication.get().getPhotoController().savePhoto(site + "photos/99.jpg", "None");
		try (Cursor c = main.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}
}
