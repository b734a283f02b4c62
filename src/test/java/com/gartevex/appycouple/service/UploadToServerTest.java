/*
 * Checks the app's upload flow against a local WeddingServer. Picked and queued photos go out
 * through UploadService, and the results reach the gallery, the page and toasts. queue writes into
 * filesToUpload, loadGallery runs GalleryTask with a session cookie, pick goes through
 * NativeBridge's chooser and permission, and setNetwork changes the shadowed connectivity and
 * broadcasts the change. The tests cover a published append, replacement by pid, refused and
 * unreachable servers, network loss and return, and removeAllPhotoData.
 */
package com.gartevex.appycouple.service;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.sybenex.uploadservice.UploadServiceBroadcastReceiver;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class UploadToServerTest {

	private WeddingServer server;

	@Before
	public void setUp() throws Exception {
		server = WeddingServer.start(8765);
	}

	@After
	public void tearDown() {
		// One test sets server to null after stopping it, so tearDown skips it.
		if (server != null) {
			server.stop();
		}
	}

	private File queue(String name, byte[] jpeg) throws Exception {
		// The file name carries the pid and publish tags that the upload reads.
		File queued = new File(new File(app().getFilesDir(), "filesToUpload"), name);
		Files.write(queued.toPath(), jpeg);
		return queued;
	}

	/** The gallery load, as the /home/gallery link starts it; it also hands the token to the app. */
	private JSONArray loadGallery(MainActivity activity, String token) throws Exception {
		CookieManager.getInstance().setCookie(activity.getString(R.string.web_server_url), "_weddingapp_session_token=" + token);
		new GalleryTask(activity).execute(activity.getString(R.string.web_server_url) + "home/gallery");
		waitFor(() -> app().getGallery() != null);
		return app().getGallery();
	}

	private void pick(MainActivity activity, byte[] jpeg) throws Exception {
		Uri picked = galleryImage("picked.jpg", jpeg);
		bridge(activity).choosePhoto("true");
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		allowLastRequest(activity);
		// This runs the service for the starts the pick caused.
		runStartedUploads();
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		// A null active network means disconnected; the broadcast tells the app's receivers, and
		// idling delivers it.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void publishedUploadIsAppendedToTheGalleryAndSentToThePage() throws Exception {
		MainActivity activity = startApp();
		// The gallery size before the upload is kept for the length check.
		int size = loadGallery(activity, WeddingServer.GUEST_TOKEN).length();

		pick(activity, server.photos().get(0).jpeg);
		waitFor(() -> lastPageUrl(activity).contains("PhotosUploaded"));

		int pid = server.photos().get(server.photos().size() - 1).pid;
		JSONArray gallery = app().getGallery();
		assertEquals(size + 1, gallery.length());
		// A published new photo is appended at the end of the gallery.
		assertEquals(pid, gallery.getJSONObject(size).getInt("pid"));
		// The page learns of it through a javascript:onmessage URL that carries the new pid.
		assertTrue(lastPageUrl(activity).startsWith("javascript:onmessage("));
		assertTrue(lastPageUrl(activity).contains("\"pid\":" + pid));
	}

	@Test
	public void queuedUploadOfAKnownPidIsSentWhenTheTokenIsSetAndReplacesIt() throws Exception {
		MainActivity activity = startApp();
		byte[] jpeg = server.photos().get(4).jpeg;
		File queued = queue("pid[2]publish[true]again.jpg", jpeg);

		int size = loadGallery(activity, WeddingServer.GUEST_TOKEN).length();
		// The queued file is sent once a token is set, and loadGallery sets one.
		runStartedUploads();
		// A known pid gives PhotosUpdated and leaves the gallery length unchanged.
		waitFor(() -> lastPageUrl(activity).contains("PhotosUpdated"));

		assertEquals(size, app().getGallery().length());
		// Index 1 holds pid 2, which now has the queued bytes.
		assertArrayEquals(jpeg, server.photos().get(1).jpeg);
		waitFor(() -> !queued.exists());
	}

	@Test
	public void refusedAndUnreachableServerToastTheFailure() throws Exception {
		MainActivity activity = startApp();
		byte[] jpeg = server.photos().get(0).jpeg;
		logIn(activity, WeddingServer.UNAPPROVED_TOKEN);
		pick(activity, jpeg);
		String failed = activity.getString(R.string.failed_to_upload_photo);
		// A refused upload shows the failed_to_upload_photo toast.
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

		ShadowToast.reset();
		// Setting server to null keeps tearDown from stopping it a second time.
		server.stop();
		server = null;
		pick(activity, jpeg);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void queueStopsWhenTheNetworkGoesAndIsSentAgainWhenItReturns() throws Exception {
		MainActivity activity = startApp();
		byte[] jpeg = server.photos().get(0).jpeg;
		server.stop();
		File queued = queue("pid[0]publish[true]later.jpg", jpeg);
		List<String> cancelled = new ArrayList<String>();
		new UploadServiceBroadcastReceiver() {
			@Override
			public void onCancelled(String uploadId) {
				cancelled.add(uploadId);
			}
		}.register(app());

		// a server that takes the upload but never answers
		try (ServerSocket silent = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress())) {
			logIn(activity, WeddingServer.GUEST_TOKEN);
			runStartedUploads();
			try (Socket upload = silent.accept()) {
				// Losing the network while the upload hangs makes the service cancel it, which
				// onCancelled records.
				setNetwork(false);
				waitFor(() -> cancelled.size() == 1);
			}
		}
		// A cancelled upload keeps its queued file.
		assertTrue(queued.exists());

		server = WeddingServer.start(8765);
		int before = server.photos().size();
		// When the network returns, the queue is sent again to the restarted server, which gains
		// exactly one photo before the file is removed.
		setNetwork(true);
		runStartedUploads();
		waitFor(() -> server.photos().size() == before + 1);
		waitFor(() -> !queued.exists());
	}

	@Test
	public void removeAllPhotoDataDeletesTheQueue() throws Exception {
		MainActivity activity = startApp();
		File queued = queue("pid[0]publish[false]kept.jpg", server.photos().get(0).jpeg);

		bridge(activity).removeAllPhotoData();
		// One second of looper time lets the deletion that removeAllPhotoData posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(queued.exists());
	}
}
