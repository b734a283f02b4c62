/*
 * Robolectric tests that start MainActivity from the package's launch intent and check the rules
 * it applies through its WebView. They cover the cache mode chosen for each faked connection,
 * which finished pages copy the session cookie into MainApplication's token, how broadcast app
 * events reach the page as a JavaScript call, and a permission request answered with no listener.
 * Each test either sends a broadcast or calls the WebViewClient directly, then idles the main
 * looper so the queued work runs before the assertions.
 */
package com.gartevex.appycouple.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The rules the shell jobs rest on: which cache mode a connection gets, and which pages give the session token. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
	private MainActivity main;
	private WebView web;
	private String site;

	@Before
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gartevex.appycouple");
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		web = main.findViewById(R.id.webview);
		// The server root URL: cookies are set against it, and pages are built from it.
		site = main.getString(R.string.web_server_url);
	}

	/**
	 * Fakes an active, connected network of the given type and returns the cache mode the activity
	 * then set. For Wi-Fi, bandwidth is the link speed in Mbps. For every other type it is written
	 * to the telephony manager as a network type constant.
	 */
	private int cacheModeOn(int type, int bandwidth) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		if (type == ConnectivityManager.TYPE_WIFI) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setLinkSpeed(bandwidth);
			shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		} else {
			shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(bandwidth);
		}
		// Only this broadcast makes the activity look at the connection again; without the idle
		// that follows, its receiver would not have run and the old mode would be read.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return web.getSettings().getCacheMode();
	}

	@Test
	public void bandwidthOfThreeOrMoreIsFastForWifiMbpsAndMobileNetworkTypes() {
		// The cut-off is three: Wi-Fi at 2 Mbps is slow and at 3 is fast, and the mobile types
		// EDGE (constant 2) and UMTS (constant 3) split the same way.
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheModeOn(ConnectivityManager.TYPE_WIFI, 2));
		assertEquals(WebSettings.LOAD_DEFAULT, cacheModeOn(ConnectivityManager.TYPE_WIFI, 3));
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheModeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
		assertEquals(WebSettings.LOAD_DEFAULT, cacheModeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
	}

	@Test
	public void otherConnectionTypesCountAsSlow() {
		// LTE's constant is above three, so this call leaves the fast mode set first, and the
		// Ethernet check then shows a real change back to the slow mode.
		cacheModeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheModeOn(ConnectivityManager.TYPE_ETHERNET, 100));
	}

	/**
	 * Calls onPageFinished as if the given page had just loaded, then reads whatever token
	 * MainApplication now holds.
	 */
	private String tokenAfter(String page) {
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		return MainApplication.get().getToken();
	}

	@Test
	public void theSessionTokenIsTakenAmongOtherCookiesOnRootLoginAndHomeOnly() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie(site, "_weddingapp_x_screen_dimensions=320x470");
		// With no session token cookie present, finishing the root page leaves the token null.
		assertNull(tokenAfter(site));
		cookies.setCookie(site, "_weddingapp_session_token=abc123; Path=/");
		cookies.setCookie(site, "theme=dark");
		// The token cookie carries a Path attribute and sits among other cookies; only its value
		// is taken.
		assertEquals("abc123", tokenAfter(main.getString(R.string.login_page_url)));
		cookies.setCookie(site, "_weddingapp_session_token=def456");
		// A page under home that is not the home page itself keeps the old token even though the
		// cookie has changed.
		assertEquals("abc123", tokenAfter(site + "home/gallery"));
		assertEquals("def456", tokenAfter(site));
		assertEquals("def456", tokenAfter(main.getString(R.string.home_page_url)));
	}

	@Test
	public void appEventsReachThePageAndNeedTheirActionExtra() throws Exception {
		Intent event = new Intent(Intent.ACTION_MAIN).putExtra("action", "PhotoStartUpload").putExtra("data", "x");
		// Both broadcasts use ACTION_MAIN; only the one with an "action" extra is forwarded.
		main.sendBroadcast(new Intent(Intent.ACTION_MAIN)); // no "action" extra: ignored
		main.sendBroadcast(event);
		shadowOf(Looper.getMainLooper()).idle();
		// The extras become a JSON object passed to onmessage, in a javascript: URL loaded into
		// the WebView.
		assertEquals("javascript:onmessage({\"action\":\"PhotoStartUpload\",\"data\":\"x\"});", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aPermissionAskedWithoutListenerIsAnsweredQuietly() {
		main.requestPermissions(7, new String[] {Manifest.permission.CAMERA}, null);
		// There is no assertion: the test passes as long as answering a request that had a null
		// listener throws nothing.
		main.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
	}
}
