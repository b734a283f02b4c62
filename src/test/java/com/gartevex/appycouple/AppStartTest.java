/*
 * Starts MainActivity from the package's launcher intent under Robolectric and checks the app's
 * first state. The application object must be a MainApplication, the WebView must have loaded the
 * splash_screen_html string as its URL, and a NativeBridge must be installed as the JavaScript
 * interface named NativeApp.
 */
package com.gartevex.appycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.mainactivity.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startLoadsSplashWithBridge() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gartevex.appycouple");
		// setup() runs create, start and resume, so the WebView has already been given its first
		// URL when it is read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertTrue(activity.getApplication() instanceof MainApplication);
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals(activity.getString(R.string.splash_screen_html), shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getJavascriptInterface("NativeApp") instanceof NativeBridge);
	}
}
