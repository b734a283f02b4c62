package com.gartevex.appycouple.imagebrowser;

import static com.gartevex.appycouple.imagebrowser.Viewer.bridge;
import static com.gartevex.appycouple.imagebrowser.Viewer.fullImageShown;
import static com.gartevex.appycouple.imagebrowser.Viewer.idle;
import static com.gartevex.appycouple.imagebrowser.Viewer.next;
import static com.gartevex.appycouple.imagebrowser.Viewer.now;
import static com.gartevex.appycouple.imagebrowser.Viewer.pager;
import static com.gartevex.appycouple.imagebrowser.Viewer.pid;
import static com.gartevex.appycouple.imagebrowser.Viewer.startLoggedIn;
import static com.gartevex.appycouple.imagebrowser.Viewer.tap;
import static com.gartevex.appycouple.imagebrowser.Viewer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.widget.ExtendedTouchImageView;
import com.ortiz.touch.ExtendedViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    private WeddingServer server;

    @Before
    public void startServer() throws Exception {
        server = Viewer.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String caption(ImageGalleryActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.imagecaption_description)).getText().toString();
    }

    /** Job 12: NativeApp.launchGallery opens at the display photo; swipe, captions, tap, zoom, play and pause. */
    @Test
    public void launchGalleryPagesThroughFullImages() throws Exception {
        System.out.println("DBG0 " + org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.gartevex.appycouple", 0));
        MainActivity main = startLoggedIn(WeddingServer.GUEST_TOKEN);
        System.out.println("DBG1 " + org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.gartevex.appycouple", 0));
        JSONArray photos = MainApplication.get().getGallery();
        bridge(main).launchGallery(new JSONObject().put("photos", photos.toString())
                .put("display", pid(photos.getJSONObject(2))).toString());
        ImageGalleryActivity viewer = next(main, ImageGalleryActivity.class);
        ExtendedViewPager pager = pager(viewer);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(photos.getJSONObject(2).getString("description"), caption(viewer));
        waitUntil("full image", () -> fullImageShown(viewer, pid(photos.optJSONObject(2))));

        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        idle(1000);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(photos.getJSONObject(3).getString("description"), caption(viewer));
        waitUntil("next full image", () -> fullImageShown(viewer, pid(photos.optJSONObject(3))));

        // A single tap hides the controls and the next shows them again
        View captionView = viewer.findViewById(R.id.imagecaption_minimal);
        ExtendedTouchImageView image = viewer.getWindow().getDecorView().findViewWithTag("id" + pid(photos.getJSONObject(3)));
        tap(image, now());
        idle(500);
        assertEquals(View.GONE, captionView.getVisibility());
        assertFalse(viewer.getActionBar().isShowing());
        tap(image, now());
        idle(500);
        assertEquals(View.VISIBLE, captionView.getVisibility());

        // A double tap zooms with an animation; the zoomed photo hides the controls
        long at = now();
        tap(image, at);
        tap(image, at + 150);
        idle(1000);
        assertTrue(image.isZoomed());
        assertEquals(View.GONE, captionView.getVisibility());
        assertTrue(image.canScrollHorizontally(1) || image.canScrollHorizontally(-1));

        // Play advances every few seconds; pause stops
        View play = viewer.findViewById(R.id.play_button);
        play.performClick();
        waitUntil("slide", () -> pager.getCurrentItem() == 4);
        waitUntil("wrap to first", () -> pager.getCurrentItem() == 0);
        play.performClick();
        for (int i = 0; i < 40; i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertEquals(0, pager.getCurrentItem());

        // The older form: photos and a pid, fixed flags without share, trash or slideshow
        bridge(main).launchGallery(photos.toString(), String.valueOf(pid(photos.getJSONObject(1))));
        ImageGalleryActivity older = next(main, ImageGalleryActivity.class);
        assertEquals(1, pager(older).getCurrentItem());
        assertEquals(View.GONE, older.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.GONE, older.findViewById(R.id.trash_button).getVisibility());
        assertEquals(View.GONE, older.findViewById(R.id.play_button).getVisibility());
    }
}
