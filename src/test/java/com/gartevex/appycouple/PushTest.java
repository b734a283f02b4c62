/*
 * Tests push registration and push messages under Robolectric, playing the host's part by hand.
 * runPushIntents delivers pending broadcasts and runs any GCMIntentService they start, and settle
 * waits for queued AsyncTasks and idles the main looper. The registration test checks that the id
 * reaches WeddingServer with the session token once the home page finishes, that the bridge can
 * remove and re-add it, that a second start reuses the stored id, and that an unregistration
 * broadcast clears it. The message tests check a notification's icon, count, text and id, and the
 * page its intent opens.
 */
package com.gartevex.appycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.gartevex.appycouple.mainactivity.MainActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.WeddingServer;

/** Jobs 22 and 23: push registration at the server, push messages as notifications that open pages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * registrationsSent counts the broadcasts with this action that carry a registration_id.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private WeddingServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = WeddingServer.start(8765);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		WeddingServer.get().stop();
	}

	@Test
	public void job22_registersAtStartAndSendsTheIdWithTheSessionToken() throws Exception {
		ActivityController<MainActivity> first = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		runPushIntents();
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		// The guest session cookie is set before the home page finishes, because the id is sent
		// under that session's token.
		CookieManager.getInstance().setCookie(server.url(), WeddingServer.SESSION_COOKIE + "=" + WeddingServer.GUEST_TOKEN);
		pageFinished(first.get(), app.getString(R.string.home_page_url));
		settle();
		assertEquals(Collections.singleton(regId), server.deviceIds(WeddingServer.GUEST_TOKEN));

		first.get().getNativeBridge().unregisterPushID();
		settle();
		assertTrue(server.deviceIds(WeddingServer.GUEST_TOKEN).isEmpty());
		first.get().getNativeBridge().registerPushID();
		settle();
		assertEquals(Collections.singleton(regId), server.deviceIds(WeddingServer.GUEST_TOKEN));
		first.pause().stop().destroy();

		// A second start uses the stored id and does not register again.
		int registrations = registrationsSent();
		// A new server on the same port holds no device ids, so finding the id there shows that
		// the second start sent it again.
		WeddingServer fresh = WeddingServer.start(8765);
		ActivityController<MainActivity> second = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		runPushIntents();
		// Equal counts mean the second start sent no new registration.
		assertEquals(registrations, registrationsSent());
		pageFinished(second.get(), app.getString(R.string.home_page_url));
		settle();
		assertEquals(Collections.singleton(regId), fresh.deviceIds(WeddingServer.GUEST_TOKEN));

		// The push service reports the unregistration: GCMOnUnRegister removes the id at the server.
		app.sendBroadcast(new Intent(REGISTRATION).setPackage(app.getPackageName()).putExtra("unregistered", app.getPackageName()));
		runPushIntents();
		settle();
		assertTrue(fresh.deviceIds(WeddingServer.GUEST_TOKEN).isEmpty());
		// An empty string means no id is stored any more.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void job23_messageBecomesNotificationThatOpensItsPage() throws Exception {
		ActivityController<MainActivity> main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String url = server.url() + "home/chat";
		// The id 7 must become the notification's id and the number 3 its count.
		sendMessage("Anna wrote", "See you there", "photo", "7", "3", url);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification n = notifications.getNotification(7);
		assertEquals(R.drawable.ic_action_picture, n.getSmallIcon().getResId());
		assertEquals(3, n.number);
		assertEquals("Anna wrote", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("See you there", n.extras.getString(Notification.EXTRA_TEXT));

		sendMessage("Anna wrote", "Again", "chat", "7", "4", url);
		// The same id replaces the notification rather than adding one, and the new type changes
		// its icon.
		assertEquals(1, notifications.size());
		n = notifications.getNotification(7);
		assertEquals(R.drawable.ic_action_chat, n.getSmallIcon().getResId());

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The page is opened by calling jQuery Mobile's changePage in the loaded page, with the
		// URL quoted as a JSON string.
		String changePage = "javascript:jQuery.mobile.changePage(" + JSONObject.quote(url) + ");";
		// The running activity gets the intent through onNewIntent; the cold start below gets the
		// same intent as its launch intent, and both must load the same call.
		main.newIntent(open);
		assertEquals(changePage, shadowOf((WebView) main.get().findViewById(R.id.webview)).getLastLoadedUrl());
		main.pause().stop().destroy();

		MainActivity cold = launch(open).get();
		assertEquals(changePage, shadowOf((WebView) cold.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void messageWithoutIdOrNumberAndUnknownTypeUsesZeroAndLauncherIcon() throws Exception {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// An unknown type, a missing id and an empty number fall back to the launcher icon, id 0
		// and count 0.
		sendMessage("t", "m", "party", null, "", "");
		Notification n = notifications.getNotification(0);
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals(0, n.number);

		// A null type and an empty id also map to id 0, so this replaces the first notification.
		sendMessage("t", "second", null, "", null, null);
		assertEquals(1, notifications.size());
		n = notifications.getNotification(0);
		assertEquals("second", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals(0, n.number);
	}

	private static ActivityController<MainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static void pageFinished(MainActivity activity, String url) {
		WebView webView = activity.findViewById(R.id.webview);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	/** The push service's message intent, extras left out where null. */
	private void sendMessage(String title, String message, String type, String id, String number, String url) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		String[] keys = {"title", "message", "type", "id", "number", "url"};
		String[] values = {title, message, type, id, number, url};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				intent.putExtra(keys[i], values[i]);
			}
		}
		app.sendBroadcast(intent);
		runPushIntents();
	}

	private int registrationsSent() {
		int count = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (REGISTRATION.equals(sent.getAction()) && sent.hasExtra("registration_id")) {
				count++;
			}
		}
		return count;
	}

	/** The host's part: delivers pending broadcasts and runs the services they start. */
	private void runPushIntents() {
		shadowOf(Looper.getMainLooper()).idle();
		// Loops because running one service can broadcast or start another; started services other
		// than GCMIntentService are taken off the queue without being run.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
				// handleIntent delivers the started intent to the service's handling code before
				// it is destroyed.
				Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the AsyncTasks queued so far (they run one after another) and their results. */
	private static void settle() throws Exception {
		// The empty task is queued behind the earlier ones. get throws TimeoutException after 10
		// seconds and fails the test, and the idle that follows runs the results posted to the
		// main looper.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
