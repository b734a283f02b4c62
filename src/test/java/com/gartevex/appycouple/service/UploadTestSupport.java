package com.gartevex.appycouple.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.mainactivity.NativeBridge;
import com.sybenex.uploadservice.UploadService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.MediaProviderStandIn;

/** Starts the app as Android does and plays the host's parts (page events, permission answers, the service start). */
public final class UploadTestSupport {

	private UploadTestSupport() {
	}

	static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** Launches MainActivity; the upload controller singleton is rebound to this test's application first if an earlier test made it. */
	public static MainActivity startApp() throws Exception {
		Field instance = UploadImageController.class.getDeclaredField("_instance");
		Field app = UploadImageController.class.getDeclaredField("app");
		instance.setAccessible(true);
		app.setAccessible(true);
		if (app.get(UploadImageController.get()) != app()) {
			instance.set(null, null);
			UploadImageController.get();
		}
		Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** The page sets the session cookie and the home page finishes loading. */
	public static void logIn(MainActivity activity, String token) {
		CookieManager.getInstance().setCookie(activity.getString(R.string.web_server_url), "_weddingapp_session_token=" + token);
		WebView webView = activity.getWebView();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getString(R.string.home_page_url));
	}

	public static NativeBridge bridge(MainActivity activity) {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		return (NativeBridge) shadowOf(activity.getWebView()).getJavascriptInterface("NativeApp");
	}

	/** The user allows what the last permission dialog asked. */
	public static void allowLastRequest(Activity activity) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
	}

	/** The startService intents for UploadService sent so far (other services' starts are dropped). */
	public static List<Intent> startedUploads() {
		List<Intent> uploads = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (UploadService.class.getName().equals(intent.getComponent().getClassName())) {
				uploads.add(intent);
			}
		}
		return uploads;
	}

	/** Android starts UploadService with each of its startService intents sent so far. */
	public static void runStartedUploads() {
		ServiceController<UploadService> service = null;
		int startId = 0;
		for (Intent intent : startedUploads()) {
			if (service == null) {
				service = Robolectric.buildService(UploadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** An image the device's gallery holds: written to Pictures and scanned into the media store. */
	public static Uri galleryImage(String name, byte[] jpeg) throws Exception {
		File file = new File(app().getExternalFilesDir(null), name);
		Files.write(file.toPath(), jpeg);
		Bundle scanned = app().getContentResolver().call(MediaStore.AUTHORITY, "scan_file", file.getPath(), null);
		return scanned.getParcelable(Intent.EXTRA_STREAM);
	}

	/** A square photo of the given side, as a camera or the guest's own upload makes one. */
	public static byte[] squareJpeg(int side) throws Exception {
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** The file behind a media store URI. */
	public static File mediaFile(Uri uri) {
		try (android.database.Cursor c = app().getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			return new File(c.getString(0));
		}
	}

	/** Whether the media store has an entry for the file. */
	public static boolean inMediaStore(String path) {
		try (android.database.Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.Media.DATA + " = ?", new String[] {path}, null)) {
			return c.getCount() == 1;
		}
	}

	public static String lastPageUrl(MainActivity activity) {
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}
}
