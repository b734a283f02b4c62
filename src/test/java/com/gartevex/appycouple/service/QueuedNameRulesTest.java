/*
 * Checks how the names of queued files in filesToUpload steer each upload: pid[n] replaces photo
 * n, publish[true|false] sets the flag, and names with an unreadable pid or no tags are still
 * sent. Four files are queued before login; login starts the uploads, and the test waits until the
 * folder is empty.
 */
package com.gartevex.appycouple.service;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.gartevex.appycouple.mainactivity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class QueuedNameRulesTest {

	private WeddingServer server;

	@Before
	public void setUp() throws Exception {
		server = WeddingServer.start(8765);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pidAndPublishAreReadFromTheQueuedName() throws Exception {
		MainActivity activity = startApp();
		byte[] jpeg = server.photos().get(3).jpeg;
		File dir = new File(app().getFilesDir(), "filesToUpload");
		// The four names are: a replacement of pid 2, a publish tag only, a non-numeric pid, and a
		// name with no tags.
		for (String name : new String[] {"pid[2]publish[false]a.jpg", "publish[true]b.jpg", "pid[x]publish[true]c.jpg", "d.jpg"}) {
			Files.write(new File(dir, name).toPath(), jpeg);
		}

		logIn(activity, WeddingServer.GUEST_TOKEN);
		runStartedUploads();
		// An empty folder means each queued file was sent and removed.
		waitFor(() -> dir.list().length == 0);

		List<WeddingServer.Photo> photos = server.photos();
		// The 5 seeded photos plus 3 new ones (b, c and d) make 8; a replaced an existing photo.
		assertEquals(8, photos.size());
		// pid[2] replaced photo 2 unpublished; of the three new photos only publish[true]b.jpg is published
		assertEquals(2, photos.get(1).pid);
		assertEquals(0, photos.get(1).published);
		assertEquals(1, photos.get(5).published + photos.get(6).published + photos.get(7).published);
	}
}
