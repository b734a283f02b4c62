/*
 * Tests how NativeBridge.onActivityResult reacts to request codes, intents and result codes that
 * are fed straight to the activity. Each test checks whether an upload started and which activity
 * was started next. Code 2 marks a picker result, a capture action or null data marks a camera
 * shot, 0x10 marks publishing and 0x20 marks the selection screen. setUp logs in, grants CAMERA
 * and writes a three-byte file in the cache directory to serve as the photo.
 */
package com.gartevex.appycouple.selectimage;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.model.LocalImageFileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** NativeBridge.onActivityResult: which request-code bits upload, relaunch the camera or open the selection screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestCodeRulesTest {

	private MainActivity activity;
	private Uri photo;

	@Before
	public void setUp() throws Exception {
		activity = startApp();
		logIn(activity, "some-token");
		bridge(activity);
		// Only CAMERA is granted here; READ_EXTERNAL_STORAGE is granted just in the tests that
		// need it, so the last test can see the selection wait for that answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		File file = new File(activity.getCacheDir(), "shot.jpg");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		photo = Uri.fromFile(file);
	}

	/** The next activity started for a result, past the permission dialogs. */
	private IntentForResult nextStarted() {
		IntentForResult started;
		// Skips the permission-request intents Robolectric records, and returns null once nothing
		// else is queued.
		do {
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
		return started;
	}

	private int nextRequestCode() {
		IntentForResult started = nextStarted();
		// -1 stands for "nothing was started".
		return started == null ? -1 : started.requestCode;
	}

	private boolean uploadStarted() {
		return !startedUploads().isEmpty();
	}

	@Test
	public void selectionBitUploadsTheListedPhotosOnly() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// 0x20 | 4 = 36 with RESULT_OK, but the intent has no selectedImageList, so nothing is
		// uploaded.
		shadowOf(activity).callOnActivityResult(0x20 | 4, Activity.RESULT_OK, new Intent());
		assertFalse(uploadStarted());

		ArrayList<LocalImageFileInfo> selected = new ArrayList<LocalImageFileInfo>();
		selected.add(new LocalImageFileInfo(photo, 0, true));
		shadowOf(activity).callOnActivityResult(0x20 | 4, Activity.RESULT_OK, new Intent().putExtra("selectedImageList", selected));
		assertTrue(uploadStarted());
		// After a selection upload, no further activity is started.
		assertEquals(-1, nextRequestCode());
	}

	@Test
	public void pickerResultsUploadAndCameraResultsRelaunchTheCamera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent picked = new Intent().setData(photo);
		shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, picked);
		// The default here is true, so reading false proves the app wrote publishPhoto = false for
		// a plain picker code.
		assertFalse(picked.getBooleanExtra("publishPhoto", true));
		assertTrue(uploadStarted());
		assertEquals(-1, nextRequestCode());

		Intent published = new Intent().setData(photo);
		// 2 | 0x10 = 18: the same picker result with the publish bit set is marked publishPhoto =
		// true.
		shadowOf(activity).callOnActivityResult(2 | 0x10, Activity.RESULT_OK, published);
		assertTrue(published.getBooleanExtra("publishPhoto", false));
		assertTrue(uploadStarted());

		// a capture action, or no data at all, counts as the camera whatever the code
		shadowOf(activity).callOnActivityResult(4, Activity.RESULT_OK, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setData(photo));
		assertEquals(12, nextRequestCode());
		shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(12, nextRequestCode());
		assertFalse(uploadStarted());

		// a published shot's relaunched camera keeps publishing
		shadowOf(activity).callOnActivityResult(4 | 0x10, Activity.RESULT_OK, null);
		Intent next = new Intent();
		shadowOf(activity).callOnActivityResult(nextRequestCode(), Activity.RESULT_OK, next);
		assertTrue(next.getBooleanExtra("publishPhoto", false));
	}

	@Test
	public void cancellingOnlyTheRelaunchedCameraOpensTheSelectionOnceStorageIsAnswered() {
		// Code 20 is the first camera, the one takePhoto starts; cancelling it opens nothing.
		shadowOf(activity).callOnActivityResult(20, Activity.RESULT_CANCELED, null);
		assertEquals(-1, nextRequestCode());

		bridge(activity).takePhoto();
		IntentForResult camera = nextStarted();
		// CAMERA is already granted, so nextStarted finds the camera directly, and its null-data
		// result relaunches it as 28.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult again = nextStarted();
		assertEquals(0x10 | 12, again.requestCode);

		shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
		// Cancelling the relaunched camera starts nothing yet, because READ_EXTERNAL_STORAGE is
		// still unanswered. Once allowLastRequest grants it, the selection screen opens with code
		// 32.
		assertNull(nextStarted());
		allowLastRequest(activity);
		assertEquals(32, nextRequestCode());
	}
}
