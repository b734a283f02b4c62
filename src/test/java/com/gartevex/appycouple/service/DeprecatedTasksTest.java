/*
 * Exercises the two older AsyncTask-based tasks, ThumbnailTask and UploadPhotoTask, against a
 * local WeddingServer that is started on port 8765 before each test and stopped after it. The
 * thumbnail test first loads the gallery through GalleryTask, then runs ThumbnailTask three times
 * (offline, online, online again) and uses file modification times to show that stored thumbnails
 * are reused. The upload test feeds UploadPhotoTask an Object array of file, caption, publish flag
 * and an optional pid. Each listener callback goes into a thread-safe list, so waitFor can count
 * the answers.
 */
package com.gartevex.appycouple.service;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.deprecated.ThumbnailTask;
import com.gartevex.appycouple.deprecated.UploadPhotoTask;
import com.gartevex.appycouple.mainactivity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class DeprecatedTasksTest {

	private WeddingServer server;

	@Before
	public void setUp() throws Exception {
		// Tests that stop the server part-way start it again on the same port, so tearDown always
		// has a server to stop.
		server = WeddingServer.start(8765);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void thumbnailTaskKeepsAThumbnailPerPhotoInTheFilesDir() throws Exception {
		MainActivity activity = startApp();
		// GalleryTask runs with the guest's session cookie in place, and the test waits until the
		// application holds a gallery before reading it.
		CookieManager.getInstance().setCookie(activity.getString(R.string.web_server_url), "_weddingapp_session_token=" + WeddingServer.GUEST_TOKEN);
		new GalleryTask(activity).execute(activity.getString(R.string.web_server_url) + "home/gallery");
		waitFor(() -> app().getGallery() != null);
		JSONArray gallery = app().getGallery();

		// A run that cannot reach the server keeps nothing, so the next run fetches every thumbnail
		server.stop();
		// This run happens while nothing listens on the port.
		ThumbnailTask offline = new ThumbnailTask(activity);
		offline.execute(gallery);
		// ThumbnailTask's result shows only through files, so the test waits on the task's status
		// and not on a callback.
		waitFor(() -> offline.getStatus() == AsyncTask.Status.FINISHED);
		server = WeddingServer.start(8765);

		ThumbnailTask task = new ThumbnailTask(activity);
		task.execute(gallery);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		for (int i = 0; i < gallery.length(); i++) {
			// Each thumbnail is named from its photo's pid; for example, pid 2 gives
			// photo_thumb_2.jpg in the files dir.
			File thumb = new File(app().getFilesDir(), "photo_thumb_" + gallery.getJSONObject(i).getInt("pid") + ".jpg");
			assertTrue(thumb.length() > 0);
			// A fixed timestamp is stamped here, so any rewrite in the next run would change
			// lastModified.
			thumb.setLastModified(1000000000000L);
		}

		// The next run reads the kept files and writes none again
		ThumbnailTask again = new ThumbnailTask(activity);
		again.execute(gallery);
		waitFor(() -> again.getStatus() == AsyncTask.Status.FINISHED);
		for (int i = 0; i < gallery.length(); i++) {
			// An unchanged timestamp shows that the third run wrote none of the thumbnails.
			assertEquals(1000000000000L, new File(app().getFilesDir(), "photo_thumb_" + gallery.getJSONObject(i).getInt("pid") + ".jpg").lastModified());
		}
	}

	@Test
	public void uploadPhotoTaskSendsOnePhotoAndHandsOnTheServersAnswer() throws Exception {
		MainActivity activity = startApp();
		logIn(activity, WeddingServer.GUEST_TOKEN);
		File photo = new File(app().getCacheDir(), "cake.jpg");
		Files.write(photo.toPath(), server.photos().get(0).jpeg);
		// Callbacks may arrive on another thread while waitFor polls the size, hence the
		// copy-on-write list.
		List<String> answers = new CopyOnWriteArrayList<String>();
		PhotoController.UploadPhotoResponseListener responder = new PhotoController.UploadPhotoResponseListener() {
			@Override
			public void onSuccess(String response) {
				answers.add(response);
			}

			@Override
			public void onFailure(int status) {
				// A failure is stored as its status code in text, so one list holds both kinds of
				// answer.
				answers.add(String.valueOf(status));
			}
		};

		// Three elements (file, caption, publish true) with no pid make the server add a new
		// photo.
		new UploadPhotoTask(app(), responder).execute(new Object[] {photo, "Cake", true});
		waitFor(() -> answers.size() == 1);
		// The newest entry in the server's list is the photo just sent.
		WeddingServer.Photo uploaded = server.photos().get(server.photos().size() - 1);
		assertTrue(answers.get(0).contains("\"pid\":" + uploaded.pid));
		assertEquals("Cake", uploaded.description);
		assertEquals(1, uploaded.published);

		// With its pid the photo is replaced, unpublished, under the new caption
		int count = server.photos().size();
		// A fourth element, the pid, makes this a replacement of that photo.
		new UploadPhotoTask(app(), responder).execute(new Object[] {photo, "Cake again", false, uploaded.pid});
		waitFor(() -> answers.size() == 2);
		// The count stays the same and the same Photo object now shows the new caption and flag,
		// so the server updated its entry in place.
		assertEquals(count, server.photos().size());
		assertEquals("Cake again", uploaded.description);
		assertEquals(0, uploaded.published);

		// An unapproved guest's upload is refused, and the listener gets onFailure with 403.
		logIn(activity, WeddingServer.UNAPPROVED_TOKEN);
		new UploadPhotoTask(app(), responder).execute(new Object[] {photo, "Cake", true});
		waitFor(() -> answers.size() == 3);
		assertEquals("403", answers.get(2));

		// With no server reachable, the listener gets onFailure with 408.
		server.stop();
		new UploadPhotoTask(app(), responder).execute(new Object[] {photo, "Cake", false, uploaded.pid});
		waitFor(() -> answers.size() == 4);
		assertEquals("408", answers.get(3));
	}
}
