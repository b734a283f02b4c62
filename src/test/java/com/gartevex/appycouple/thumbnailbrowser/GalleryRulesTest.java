/*
 * Checks the gallery's row patterns, cell sizes and which controls each kind of viewer gets. Each
 * test calls open(), which sets the camera feature, writes the wedding, the viewer, both spouses
 * and a photo list straight into MainApplication, then builds ThumbnailGalleryActivity and pumps
 * the main looper until the first cell is laid out. Photo files come from a local server started
 * before each test and stopped after it, and the image cache singleton is cleared so nothing
 * cached carries over between tests.
 */
package com.gartevex.appycouple.thumbnailbrowser;

import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.cell;
import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.waitForGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.felipecsl.asymmetricgridview.Utils;
import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.widget.ThumbnailBrowserView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class GalleryRulesTest {
    private WeddingServer server;

    @Before
    public void startServer() throws Exception {
        // startServer binds port 8765, retrying every half second while another run holds it.
        server = GalleryScreen.startServer();
        GalleryScreen.freshImageCache();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The viewer's data as the gallery load stores it: spouses have gids 1 and 2. */
    private ThumbnailGalleryActivity open(int gid, boolean approved, boolean camera, int photos) throws Exception {
        // The camera button depends on this feature as well as on the viewer's role.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        MainApplication app = MainApplication.get();
        app.setWedding(new JSONObject().put("wid", 1));
        app.setGuest(new JSONObject().put("gid", gid).put("approved", approved));
        app.setSpouse(0, new JSONObject().put("gid", 1).put("firstname", "Anna"));
        app.setSpouse(1, new JSONObject().put("gid", 2).put("firstname", "Ben"));
        JSONArray gallery = new JSONArray();
        // Pids run from 101 to 100 + photos and also serve as positions; the file cycles through
        // five names, e.g. pid 101 gives 2.jpg and pid 105 gives 1.jpg.
        for (int pid = 101; pid < 101 + photos; pid++) {
            gallery.put(new JSONObject().put("pid", pid).put("gid", 1).put("position", pid)
                    .put("filename", server.url() + "photos/" + (pid % 5 + 1) + ".jpg"));
        }
        app.setGallery(gallery);
        ThumbnailGalleryActivity activity = Robolectric.buildActivity(ThumbnailGalleryActivity.class).setup().get();
        waitForGallery(activity);
        return activity;
    }

    /** Rows of a block: 2x2 + two stacked 1x1 + 1x2; 1x1 + 2x1 + 1x1; 1x2 + 2x2 + two stacked 1x1; 1x1 + 1x1 + 2x1. */
    @Test
    public void rowsFollowTheFourPatterns() throws Exception {
        ThumbnailGalleryActivity activity = open(1, true, true, 16);
        ThumbnailBrowserView grid = activity.findViewById(R.id.galleryview);
        // One entry per row and one number per column, giving how many cells that column stacks;
        // the 16 photos fill rows of 4, 3, 4 and 3 cells, leaving 2 for a fifth row.
        int[][] columnsPerRow = {{1, 2, 1}, {1, 1, 1}, {1, 1, 2}, {1, 1, 1}, {1, 1}};
        for (int row = 0; row < columnsPerRow.length; row++) {
            LinearLayout rowView = (LinearLayout) grid.getLayoutManager().findViewByPosition(row);
            assertEquals(columnsPerRow[row].length, rowView.getChildCount());
            for (int c = 0; c < columnsPerRow[row].length; c++) {
                assertEquals(columnsPerRow[row][c], ((LinearLayout) rowView.getChildAt(c)).getChildCount());
            }
        }
        for (int pid = 101; pid < 117; pid++) {
            // Each image's tag is its pid, which checks that cell() finds the right view for every
            // photo.
            assertEquals(pid, cell(activity, pid).getImgView().getTag());
        }
        int unit = grid.getColumnWidth(), gap = Utils.dpToPx(activity, 5);
        // Four columns share the width less three 5dp gaps: at 320px and density 1, (320 - 15) / 4
        // gives 76.
        assertEquals((RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels - 3 * gap) / 4, unit);
        // By the patterns above, 101 is the 2x2 cell, 102 the top of two stacked 1x1, 104 the 1x2
        // and 106 the 2x1 of the second row.
        View large = cell(activity, 101), tall = cell(activity, 104), wide = cell(activity, 106), small = cell(activity, 102);
        // Spanning two units also spans the gap between them: 2 * 76 + 5 = 157.
        assertEquals(2 * unit + gap, large.getWidth());
        assertEquals(2 * unit + gap, large.getHeight());
        assertEquals(unit, tall.getWidth());
        assertEquals(2 * unit + gap, tall.getHeight());
        assertEquals(2 * unit + gap, wide.getWidth());
        assertEquals(unit, wide.getHeight());
        assertEquals(unit, small.getHeight());
    }

    @Test
    public void adminGetsCameraEditAndTrash() throws Exception {
        // Gid 2 is a spouse, which gets Edit and long-click selection.
        ThumbnailGalleryActivity activity = open(2, true, true, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_button).getVisibility());
        assertNotNull(GalleryScreen.optionsMenu(activity).findItem(R.id.gallery_menu_edit));
        // A long click starts selection: trash becomes usable and the camera button hides.
        assertTrue(cell(activity, 102).performLongClick());
        assertTrue(activity.findViewById(R.id.trash_button).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_button).getVisibility());
    }

    @Test
    public void approvedGuestGetsCameraOnly() throws Exception {
        ThumbnailGalleryActivity activity = open(3, true, true, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_button).getVisibility());
        assertNull(GalleryScreen.optionsMenu(activity).findItem(R.id.gallery_menu_edit));
        // False means the long click was not handled, so a guest starts no selection.
        assertFalse(cell(activity, 102).performLongClick());
        assertEquals(View.GONE, activity.findViewById(R.id.trash_button).getVisibility());
    }

    @Test
    public void unapprovedGuestAndNoCameraGetNoCamera() throws Exception {
        // Gid 4 is not approved, so there is no camera button even though the device has a camera.
        ThumbnailGalleryActivity activity = open(4, false, true, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.camera_button).getVisibility());
        assertNull(GalleryScreen.optionsMenu(activity).findItem(R.id.gallery_menu_edit));
        // A spouse on a device without a camera: the missing feature alone hides the button.
        activity = open(1, true, false, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.camera_button).getVisibility());
    }

    /** The user swipes the hidden bars in: they stay shown, then hide again after two seconds. */
    @Test
    public void swipedInBarsShowThenHide() throws Exception {
        View decor = open(3, true, true, 3).getWindow().getDecorView();
        // Clears only the hide-navigation flag, as the system does when the user swipes in from
        // the edge.
        int swiped = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decor.setSystemUiVisibility(swiped); // the system clears the flag and tells the window
        decor.dispatchSystemUiVisibilityChanged(swiped);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Advances the main looper's clock by two seconds, which runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
