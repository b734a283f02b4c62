/*
 * End-to-end camera flow against a local WeddingServer on port 8765. A guest logs in, takes two
 * photos, cancels the relaunched camera to reach the selection screen, ticks only the second
 * photo, and the test checks that this one photo is uploaded. The server is started before and
 * stopped after each test. Its photo list supplies the JPEG bytes the fake camera writes, and an
 * upload shows up as a new entry at the end of that list.
 */
package com.gartevex.appycouple.selectimage;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.model.LocalImageFileInfo;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class CameraSelectUploadTest {

	private WeddingServer server;

	@Before
	public void setUp() throws Exception {
		server = WeddingServer.start(8765);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The camera takes a photo: it writes the file behind the EXTRA_OUTPUT URI and returns no data. */
	private IntentForResult shoot(MainActivity activity, IntentForResult camera, int photo) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera's part by writing the bytes of server photo number `photo` into the
		// file behind the URI the app supplied.
		Files.write(mediaFile(output).toPath(), server.photos().get(photo).jpeg);
		Thread.sleep(1000); // the user takes a while to shoot; the app names photos by the second
		// The result data is null, just as a camera that was handed EXTRA_OUTPUT returns it.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void takenPhotosAreOfferedAndOnlyTheCheckedOneIsUploaded() throws Exception {
		MainActivity activity = startApp();
		logIn(activity, WeddingServer.GUEST_TOKEN);
		// Records the list size so the new upload can be found at index before.
		int before = server.photos().size();

		bridge(activity).takePhoto();
		// takePhoto first asks for a permission; the camera (code 20) starts only once that
		// request is granted.
		allowLastRequest(activity);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(20, camera.requestCode);

		server.photos().get(0).jpeg = squareJpeg(600); // the first photo taken is square
		IntentForResult again = shoot(activity, camera, 0);
		allowLastRequest(activity);
		// 0x10 | 12 = 28: after each shot the app starts the camera again with this code.
		assertEquals(0x10 | 12, again.requestCode);
		again = shoot(activity, again, 1);
		assertEquals(0x10 | 12, again.requestCode);

		// Cancelling the relaunched camera ends the shooting and opens the selection screen with
		// code 32.
		shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
		IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(32, select.requestCode);
		ArrayList<LocalImageFileInfo> taken = select.intent.getParcelableArrayListExtra("sourceImageList");
		assertEquals(2, taken.size());
		// The two shots have different URIs, because the one-second wait in shoot gives each a
		// distinct timestamp in its name.
		assertFalse(taken.get(0).getFileUri().equals(taken.get(1).getFileUri()));
		for (LocalImageFileInfo photo : taken) {
			assertTrue(photo.getFileUri().getPath().contains("/Pictures/" + activity.getString(R.string.media_path_name) + "/"));
			assertTrue(inMediaStore(photo.getFileUri().getPath()));
		}

		SelectImageGalleryActivity screen = Robolectric.buildActivity(SelectImageGalleryActivity.class, select.intent).setup().get();
		GridView grid = screen.findViewById(R.id.galleryview);
		// the square photo is shown reduced for its 256 px cell
		assertEquals(300, ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable()).getBitmap().getWidth());
		// Ticks position 1, the second photo taken; menu_done then returns the ticked list as the
		// result.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		shadowOf(screen).clickMenuItem(R.id.menu_done);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent chosen = shadowOf(screen).getResultIntent();

		// Handing the selection's result back starts the upload. It runs in runStartedUploads, and
		// the page is told once it finishes.
		shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, chosen);
		runStartedUploads();
		waitFor(() -> lastPageUrl(activity).contains("PhotosUploaded"));

		assertEquals(before + 1, server.photos().size());
		WeddingServer.Photo uploaded = server.photos().get(before);
		// Exactly one photo was added, in group 3, and its bytes match the second shot, not the
		// square first one.
		assertEquals(3, uploaded.gid);
		assertTrue(java.util.Arrays.equals(server.photos().get(1).jpeg, uploaded.jpeg));
	}
}
