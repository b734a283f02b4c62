/*
 * Drives the photo-pick path end to end. NativeBridge.choosePhoto starts an ACTION_PICK activity;
 * the test answers it with a URI, allows the permission request that follows, and runs the
 * UploadService starts this causes. Each upload ends when the page is sent a PhotosUploaded
 * message. pickAndUpload checks that exactly one photo reached the server and returns it. The
 * tests vary the publish string, the URI kind (media store content or file) and whether
 * removeAllPhotoData ran first.
 */
package com.gartevex.appycouple.service;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gartevex.appycouple.mainactivity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoUploadTest {

	private WeddingServer server;

	@Before
	public void setUp() throws Exception {
		server = WeddingServer.start(8765);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private WeddingServer.Photo pickAndUpload(MainActivity activity, String publish, Uri picked, int expectedCode) throws Exception {
		logIn(activity, WeddingServer.GUEST_TOKEN);
		int before = server.photos().size();

		// publish is passed as a string, the way the page passes it.
		bridge(activity).choosePhoto(publish);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// These tests expect request code 18 for a "true" pick and 2 for a "false" pick.
		assertEquals(expectedCode, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The permission dialog comes after the pick result, and the upload starts only once it is
		// granted.
		allowLastRequest(activity);
		runStartedUploads();
		waitFor(() -> lastPageUrl(activity).contains("PhotosUploaded"));

		List<WeddingServer.Photo> photos = server.photos();
		assertEquals(before + 1, photos.size());
		// The single new photo sits at the old size's index.
		return photos.get(before);
	}

	@Test
	public void pickedContentImageIsUploadedPublished() throws Exception {
		MainActivity activity = startApp();
		byte[] jpeg = server.photos().get(2).jpeg;
		Uri picked = galleryImage("party.jpg", jpeg);

		WeddingServer.Photo uploaded = pickAndUpload(activity, "true", picked, 18);
		assertEquals(1, uploaded.published);
		assertEquals(true, Arrays.equals(jpeg, uploaded.jpeg));
	}

	@Test
	public void pickedFileImageIsUploadedUnpublished() throws Exception {
		MainActivity activity = startApp();
		File picked = new File(app().getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), server.photos().get(3).jpeg);

		WeddingServer.Photo uploaded = pickAndUpload(activity, "false", Uri.fromFile(picked), 2);
		assertEquals(0, uploaded.published);
		assertEquals(true, Arrays.equals(server.photos().get(3).jpeg, uploaded.jpeg));
	}

	/** NativeApp.removeAllPhotoData (the page's logout) removes the files folder with the upload queue; a pick after the next login still reaches the server. */
	@Test
	public void pickAfterRemoveAllPhotoDataIsUploaded() throws Exception {
		// Clearing the RemoteImageCache singleton makes it be built again for this test's
		// application.
		ReflectionHelpers.setStaticField(RemoteImageCache.class, "_instance", null);
		MainActivity activity = startApp();
		logIn(activity, WeddingServer.GUEST_TOKEN);
		File queue = new File(app().getFilesDir(), "filesToUpload");
		for (int pid = 1; pid <= 2000; pid++) new File(queue.getParentFile(), "photo_" + pid + ".jpg").createNewFile(); // a large gallery seen before
		bridge(activity).removeAllPhotoData();
		// The queue folder disappearing shows that removeAllPhotoData has run.
		waitFor(() -> !queue.exists());
		Thread.sleep(200); // the clean is over: the image cache's folder is there for its next files
		// The files dir itself must still exist for later writes.
		assertTrue(queue.getParentFile().isDirectory());
		File picked = new File(app().getCacheDir(), "after-logout.jpg");
		Files.write(picked.toPath(), server.photos().get(1).jpeg);

		// A pick after the clean must still reach the server.
		WeddingServer.Photo uploaded = pickAndUpload(activity, "false", Uri.fromFile(picked), 2);
		assertEquals(true, Arrays.equals(server.photos().get(1).jpeg, uploaded.jpeg));
	}
}
