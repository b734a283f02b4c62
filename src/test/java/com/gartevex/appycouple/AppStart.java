package com.gartevex.appycouple;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.gartevex.appycouple.mainactivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server, then the app as Android does, from its launcher intent, and prints
 * what the WebView is asked to load; the splash page then finishes as the WebView would report it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		standin.WeddingServer.start(8765);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gartevex.appycouple");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		String splash = shadowOf(webView).getLastLoadedUrl();
		System.out.println("WebView loads: " + splash);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, splash);
		System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
	}
}
