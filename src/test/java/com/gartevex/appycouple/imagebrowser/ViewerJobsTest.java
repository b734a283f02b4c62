/*
 * Robolectric tests of the photo viewers opened from the web page: ImageGalleryActivity launched
 * through the NativeApp bridge, its display picker that presents the gallery on another display or
 * on a receiver, and the older GalleryActivity grid and ImageActivity. Each test starts its own
 * WeddingServer, logs in through Viewer with a token the server knows, and checks the viewer's
 * views, the intents it starts and the server's photo list. Images and uploads load on background
 * threads while the main looper only runs when it is advanced, so every check of a result waits
 * through waitUntil instead of asserting at once.
 */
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
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.app.Presentation;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.gartevex.appycouple.deprecated.GalleryActivity;
import com.gartevex.appycouple.deprecated.ImageActivity;
import com.gartevex.appycouple.externalscreens.ScreensHost;
import com.gartevex.appycouple.externalscreens.ShareScreenManager;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.service.GalleryTask;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.service.UploadTestSupport;
import com.gartevex.appycouple.widget.ExtendedTouchImageView;
import com.ortiz.touch.ExtendedViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AirPlayReceiver;
import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    /**
     * A fresh server per test; every test expects it to start with five photos, so deletes and
     * edits do not carry over.
     */
    private WeddingServer server;

    @Before
    public void startServer() throws Exception {
        // May wait up to about five minutes while another run holds the port.
        server = Viewer.server();
        // Gallery selection as Android does it: listeners hear of it after layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests in the same JVM get Robolectric's default spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private byte[] jpeg(int pid) {
        // The stored bytes of that photo, or null once the server no longer has it; the tests
        // compare the returned array by reference, so a replaced photo shows up as a new array
        // even with equal bytes.
        return server.photos().stream().filter(p -> p.pid == pid).map(p -> p.jpeg).findFirst().orElse(null);
    }

    private static Bitmap shownBitmap(ImageGalleryActivity viewer, int pid) {
        // Requires a view with that tag; if the page is not built yet this throws instead of
        // failing an assertion.
        ImageView image = viewer.getWindow().getDecorView().findViewWithTag("id" + pid);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String caption(ImageGalleryActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.imagecaption_description)).getText().toString();
    }

    /** Job 12: NativeApp.launchGallery opens at the display photo; swipe, captions, tap, zoom, play and pause. */
    @Test
    public void launchGalleryPagesThroughFullImages() throws Exception {
        MainActivity main = startLoggedIn(WeddingServer.GUEST_TOKEN);
        JSONArray photos = MainApplication.get().getGallery();
        // The JSON form: photos as a string-encoded array and display as a pid, here the third
        // photo's, so the pager must open at index 2.
        bridge(main).launchGallery(new JSONObject().put("photos", photos.toString())
                .put("display", pid(photos.getJSONObject(2))).toString());
        // the displayed photo is a square one larger than the screen
        server.photos().stream().filter(p -> p.pid == pid(photos.optJSONObject(2))).findFirst().get().jpeg = UploadTestSupport.squareJpeg(1600);
        // The 1600 px JPEG is swapped in after the launch call but before the viewer is built, so
        // the viewer's first fetch of that photo gets the large version.
        ImageGalleryActivity viewer = next(main, ImageGalleryActivity.class);
        ExtendedViewPager pager = pager(viewer);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(photos.getJSONObject(2).getString("description"), caption(viewer));
        waitUntil("full image", () -> fullImageShown(viewer, pid(photos.optJSONObject(2))));
        assertEquals(800, shownBitmap(viewer, pid(photos.optJSONObject(2))).getWidth()); // decoded at half size

        // A drag left by 60% of the page width is far enough that the pager settles on the next
        // page when it is released; idle(1000) lets the settle animation finish.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        idle(1000);
        // Index 2 plus one swipe gives 3, and the caption follows the page.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(photos.getJSONObject(3).getString("description"), caption(viewer));
        waitUntil("next full image", () -> fullImageShown(viewer, pid(photos.optJSONObject(3))));

        // A single tap hides the controls and the next shows them again
        View captionView = viewer.findViewById(R.id.imagecaption_minimal);
        // Taps go to the current page's image view, found by its tag, not to the pager.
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
        // Event times 150 ms apart, within the platform's double-tap window; the second tap is
        // sent before any idling.
        tap(image, at);
        tap(image, at + 150);
        idle(1000);
        assertTrue(image.isZoomed());
        assertEquals(View.GONE, captionView.getVisibility());
        // Zoomed in, the image can scroll in at least one direction, which one depends on the tap
        // point.
        assertTrue(image.canScrollHorizontally(1) || image.canScrollHorizontally(-1));

        // Play advances every few seconds; pause stops
        View play = viewer.findViewById(R.id.play_button);
        play.performClick();
        // Five photos: play from index 3 shows 4 next and then wraps to 0.
        waitUntil("slide", () -> pager.getCurrentItem() == 4);
        waitUntil("wrap to first", () -> pager.getCurrentItem() == 0);
        play.performClick();
        // Forty rounds of 100 ms looper time plus 100 ms real sleep: four seconds with no advance
        // show the slideshow is paused.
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
    /** External storage mounted and writable; the app started with the approved guest logged in. */
    private static MainActivity startWithStorage() throws Exception {
        // Mounted storage and granted storage permissions let the save action write into the
        // public Pictures directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = startLoggedIn(WeddingServer.GUEST_TOKEN);
        return main;
    }

    /** The gallery's photos that the approved guest (gid 3) took. */
    private static JSONArray ownPhotos() throws Exception {
        // Reads the gallery startLoggedIn loaded, so it must run after that; it keeps the
        // gallery's order, so index 0 is the guest's first photo.
        JSONArray all = MainApplication.get().getGallery();
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("gid") == 3) mine.put(all.getJSONObject(i));
        }
        return mine;
    }

    /** Job 13: save, share, edit and re-upload under the same pid, delete until the viewer closes. */
    @Test
    public void actionsActOnTheCurrentPhoto() throws Exception {
        MainActivity main = startWithStorage();
        // The page offers the guest's own photos, editable and shareable
        JSONArray mine = ownPhotos();
        int first = pid(mine.getJSONObject(0));
        // editable and share are set, and the next lines check that the share and trash buttons
        // are shown and enabled.
        bridge(main).launchGallery(new JSONObject().put("photos", mine.toString()).put("display", first)
                .put("editable", true).put("share", true).toString());
        ImageGalleryActivity viewer = next(main, ImageGalleryActivity.class);
        waitUntil("full image", () -> fullImageShown(viewer, first));
        View share = viewer.findViewById(R.id.share_button);
        View trash = viewer.findViewById(R.id.trash_button);
        // isShown also requires every ancestor of the button to be visible.
        assertTrue(share.isShown() && share.isEnabled() && trash.isShown() && trash.isEnabled());

        // Save to Pictures/media_path_name
        shadowOf(viewer).clickMenuItem(R.id.menu_save);
        idle(100);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                viewer.getString(R.string.media_path_name) + "/" + first + ".jpg");
        // length() is 0 for a missing file, so this checks both that the file exists and that
        // bytes were written.
        assertTrue(saved.length() > 0);

        // Share: the cached full image goes out in a share chooser
        share.performClick();
        // Only the chooser's action is checked, not what it offers.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Edit: the editor gets the cached image; its result is uploaded under the same pid
        shadowOf(viewer).clickMenuItem(R.id.menu_edit);
        Intent editIntent = shadowOf(viewer).getNextStartedActivity();
        // The editor is built from the exact intent the viewer started; pressing its button1 sets
        // RESULT_OK, as the next line checks.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, editIntent).setup().get();
        editor.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Both are taken before the result is delivered, so the waits below can tell the new
        // upload and the reloaded bitmap from the old ones by reference.
        byte[] before = jpeg(first);
        Bitmap shown = shownBitmap(viewer, first);
        // Robolectric does not pass results back by itself; the editor's result intent is
        // delivered to the viewer here.
        shadowOf(viewer).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Runs the uploads the app started so the server receives the edited image.
        UploadTestSupport.runStartedUploads();
        waitUntil("photo replaced", () -> jpeg(first) != before);
        // Still five photos: the edit replaced the photo under its pid rather than adding one.
        assertEquals(5, server.photos().size());
        // PhotosUpdated drops the cached image; the page loads it again
        waitUntil("page reloaded", () -> fullImageShown(viewer, first) && shownBitmap(viewer, first) != shown);

        // Delete: confirm, the server deletes, the dataset shrinks; the last delete closes the viewer
        for (int i = 0; i < 2; i++) {
            int pid = pid(mine.getJSONObject(i));
            waitUntil("trash enabled", trash::isEnabled);
            trash.performClick();
            // Confirms through the positive button of the alert the trash click opened.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("deleted on server", () -> jpeg(pid) == null);
            idle(100);
            // For i = 0 the viewer stays open with one page, so both sides are true; for i = 1 it
            // is finishing, so both are false.
            assertEquals(i == 0, !viewer.isFinishing() && pager(viewer).getAdapter().getCount() == 1);
        }
        assertTrue(viewer.isFinishing());
    }
    /** Job 14: the display control lists Off and the screens; a screen presents this gallery and follows it, Off hides it. */
    @Test
    public void displayPickerPresentsOnAScreen() throws Exception {
        // Wi-Fi is switched on before the app starts, so the app sees it on from launch.
        new ScreensHost().wifi(true);
        MainActivity main = startLoggedIn(WeddingServer.SPOUSE_TOKEN);
        // The receiver is started inside the test, and the finally block stops it even when an
        // assertion fails.
        AirPlayReceiver receiver = AirPlayReceiver.start("Den AirPlay");
        try {
            // The display's numeric id, as a string, is the key ShareScreenManager uses for it
            // below.
            int displayId = ShadowDisplayManager.addDisplay("", "Lounge Display");
            String screen = String.valueOf(displayId);
            // Two devices: the added display and the receiver.
            waitUntil("screens found", () -> ShareScreenManager.get().getDevices().size() == 2);
            JSONArray photos = MainApplication.get().getGallery();
            // No display pid is given; openPicker asserts the display control is visible for this
            // launch.
            bridge(main).launchGallery(new JSONObject().put("photos", photos.toString()).put("airplay", true).toString());
            ImageGalleryActivity viewer = next(main, ImageGalleryActivity.class);

            ListView list = openPicker(viewer);
            // Four rows: the header, Off, the display and the receiver.
            assertEquals(4, list.getAdapter().getCount());
            assertEquals("Off", row(list, 1).getText());
            assertEquals("Lounge Display", row(list, 2).getText());
            ((View) row(list, 2).getParent()).performClick();
            assertTrue(ShareScreenManager.get().isPresentingOnDevice(screen));
            // The newest dialog is the Presentation shown on the chosen display.
            Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
            assertEquals(displayId, shown.getDisplay().getDisplayId());
            ViewPager remote = shown.findViewById(R.id.remote_imagegallery);
            // The remote pager follows the local one: moving the viewer to page 3 moves it too
            // once the looper runs.
            pager(viewer).setCurrentItem(3);
            idle(1000);
            assertEquals(3, remote.getCurrentItem());
            assertEquals(photos.length(), remote.getAdapter().getCount());

            // The receiver, not connected yet, is connected and then shown the viewer's photo, and each later one
            list = openPicker(viewer);
            assertEquals("Den AirPlay", row(list, 3).getText());
            ((View) row(list, 3).getParent()).performClick();
            // The pids of photos 3 and 4: the page the viewer shows now and the one it moves to
            // next.
            int current = pid(photos.getJSONObject(3)), next = pid(photos.getJSONObject(4));
            waitUntil("current photo on the receiver", () -> receiverShows(receiver, current));
            pager(viewer).setCurrentItem(4);
            waitUntil("next photo on the receiver", () -> receiverShows(receiver, next));

            ((View) row(openPicker(viewer), 1).getParent()).performClick();
            assertFalse(ShareScreenManager.get().hasActivePresentation());
            assertFalse(shown.isShowing());
            // The receiver counts stop requests; exactly one is expected.
            waitUntil("receiver stopped", () -> receiver.stops.get() == 1);
        } finally {
            receiver.stop();
        }
    }

    private static boolean receiverShows(AirPlayReceiver receiver, int pid) {
        // True when the last image the receiver got equals, byte for byte, the app's cached full
        // image of that pid.
        String cached = RemoteImageCache.get().getCachedImageFullFilename(pid);
        try {
            // A null filename, an empty receiver list or an IOException while the file is being
            // written all count as not shown yet, so waitUntil keeps polling.
            return !receiver.photos.isEmpty() && cached != null
                    && Arrays.equals(Files.readAllBytes(new File(cached).toPath()), receiver.photos.get(receiver.photos.size() - 1));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static ListView openPicker(ImageGalleryActivity viewer) {
        // The display control is found by position, as the view right after the play button in the
        // same bar.
        View play = viewer.findViewById(R.id.play_button);
        ViewGroup bar = (ViewGroup) play.getParent();
        View display = bar.getChildAt(bar.indexOfChild(play) + 1);
        assertEquals(View.VISIBLE, display.getVisibility());
        display.performClick();
        // The picker opens as a popup window whose content view is the list.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The name shown in a row of the picker (row 0 is the header). */
    private static TextView row(ListView list, int position) {
        // getView is called with no view to reuse, so it builds a fresh row from the adapter's
        // data, whatever is on screen.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.display_name);
    }

    /** Job 28: the deprecated grid shows thumbnails, its camera bar follows the guest's approval and uploads, a tap opens the viewer there. */
    @Test
    public void deprecatedGalleryGrid() throws Exception {
        UploadTestSupport.startApp(); // the media store the camera writes to
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.gartevex.appycouple.permission.C2D_MESSAGE"); // the app's own
        // An unapproved guest first, so the camera bar starts hidden.
        MainActivity main = startLoggedIn(WeddingServer.UNAPPROVED_TOKEN);
        // The camera feature is declared after startup but before the grid is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        GalleryActivity grid = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        View cameraBar = (View) grid.findViewById(R.id.camera_button).getParent();
        assertEquals(View.GONE, cameraBar.getVisibility());
        GridView cells = grid.findViewById(R.id.galleryview);
        // True only when there is one cell per gallery photo and no cell still holds the 48 px
        // loading image.
        waitUntil("thumbnails", () -> {
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (((BitmapDrawable) ((ImageView) cells.getChildAt(i)).getDrawable()).getBitmap().getWidth() <= 48) return false; // the loading image
            }
            return cells.getChildCount() == MainApplication.get().getGallery().length();
        });

        // An approved guest logs in; the reloaded gallery shows the camera bar
        String site = main.getString(R.string.web_server_url);
        // With the approved guest's token in the cookie, rerunning GalleryTask on home/gallery
        // reloads the gallery as that guest.
        CookieManager.getInstance().setCookie(site, "_weddingapp_session_token=" + WeddingServer.GUEST_TOKEN);
        new GalleryTask(main).execute(site + "home/gallery");
        waitUntil("camera bar", () -> cameraBar.getVisibility() == View.VISIBLE);
        grid.findViewById(R.id.camera_button).performClick();
        UploadTestSupport.allowLastRequest(grid);
        IntentForResult chooser = shadowOf(grid).getNextStartedActivityForResult();
        // The chooser's first initial intent is the camera capture; its EXTRA_OUTPUT names the
        // file the photo must be written to.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The third photo's bytes are written there as if the camera had taken them.
        Files.write(UploadTestSupport.mediaFile(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), jpeg(pid(MainApplication.get().getGallery().getJSONObject(2))));
        // A null result intent, as a camera returns after writing to EXTRA_OUTPUT.
        shadowOf(grid).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        UploadTestSupport.allowLastRequest(grid);
        UploadTestSupport.runStartedUploads();
        // Five photos plus the upload make six; the new one is last, at index 5, and belongs to
        // gid 3, the approved guest.
        waitUntil("upload", () -> server.photos().size() == 6);
        assertEquals(3, server.photos().get(5).gid);

        // The grid grows to six cells once the app reloads the gallery after the upload.
        waitUntil("new cell", () -> cells.getChildCount() == 6);
        JSONArray photos = MainApplication.get().getGallery();
        // Position 4 with id 4; the viewer must open at that index with that photo's description.
        cells.performItemClick(null, 4, 4);
        ImageActivity viewer = next(grid, ImageActivity.class);
        idle(100);
        assertEquals(4, ((Gallery) viewer.findViewById(R.id.imagegallery)).getSelectedItemPosition());
        assertEquals(photos.getJSONObject(4).getString("description"),
                ((TextView) viewer.findViewById(R.id.imagecaption_description)).getText().toString());
    }

    /** Job 28: the deprecated viewer shows captions, a tap toggles them with the action bar, play wraps, and its actions act on the photo. */
    @Test
    public void deprecatedImageActivity() throws Exception {
        MainActivity main = startWithStorage();
        JSONArray mine = ownPhotos();
        mine.getJSONObject(0).remove("subtitle"); // the first photo has none
        int second = pid(mine.getJSONObject(1));
        // On the whole gallery, more photos than the memory cache keeps, share and trash on the guest's own photo
        // are enabled once its image shows, without a swipe
        ActivityController<ImageActivity> whole = Robolectric.buildActivity(ImageActivity.class, new Intent(main, ImageActivity.class)
                .putExtra("galleryData", new JSONObject().put("photos", MainApplication.get().getGallery().toString())
                        .put("display", second).put("editable", true).put("share", true).toString())).setup();
        View ownShare = whole.get().findViewById(R.id.share_button);
        View ownTrash = whole.get().findViewById(R.id.trash_button);
        waitUntil("own photo's share and trash", () -> ownShare.isEnabled() && ownTrash.isEnabled());
        // The first viewer is torn down so it no longer runs while the second one is tested.
        whole.pause().stop().destroy();

        // Second viewer: only the guest's two photos, opening at the second.
        Intent start = new Intent(main, ImageActivity.class).putExtra("galleryData", new JSONObject().put("photos", mine.toString())
                .put("display", second).put("editable", true).put("share", true).toString());
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, start).setup().get();
        Gallery gallery = viewer.findViewById(R.id.imagegallery);
        // The Gallery applies its selection after layout, under the real spinner selection set in
        // startServer, so the looper runs before it is read.
        idle(100);
        assertEquals(1, gallery.getSelectedItemPosition());
        JSONObject photo = mine.getJSONObject(1);
        assertEquals(photo.getString("title"), ((TextView) viewer.findViewById(R.id.imagecaption_title)).getText().toString());
        // The second photo keeps its subtitle; only the first one's was removed.
        assertEquals(photo.getString("subtitle"), ((TextView) viewer.findViewById(R.id.imagecaption_subtitle)).getText().toString());
        assertEquals(photo.getString("description"), ((TextView) viewer.findViewById(R.id.imagecaption_description)).getText().toString());

        View caption = viewer.findViewById(R.id.imagecaption_minimal);
        assertEquals(View.VISIBLE, caption.getVisibility());
        // In this viewer the taps go to the Gallery itself.
        tap(gallery, now());
        idle(500);
        assertEquals(View.GONE, caption.getVisibility());
        assertFalse(viewer.getActionBar().isShowing());
        tap(gallery, now());
        idle(500);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertTrue(viewer.getActionBar().isShowing());

        // The slideshow goes on from the last photo to the first; pause stops it
        View play = viewer.findViewById(R.id.play_button);
        play.performClick();
        // Opened at index 1 of two photos, so the next slide wraps to 0.
        waitUntil("wrap to first", () -> gallery.getSelectedItemPosition() == 0);
        play.performClick();
        for (int i = 0; i < 40; i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertEquals(0, gallery.getSelectedItemPosition());

        // Save, share, edit and delete go through ImageGalleryImp on the current photo
        View share = viewer.findViewById(R.id.share_button);
        View trash = viewer.findViewById(R.id.trash_button);
        // Once both photos are loaded, a swipe to the next one refreshes the buttons
        for (int i = 0; i < 2; i++) {
            // getCachedImageFullFilename gives the path even before the file exists, so the wait
            // checks the file on disk.
            String full = RemoteImageCache.get().getCachedImageFullFilename(pid(mine.getJSONObject(i)));
            waitUntil("photo loaded", () -> new File(full).exists());
        }
        // The slideshow left index 0; selecting 1 brings back the second photo, the one saved,
        // shared, edited and deleted below.
        gallery.setSelection(1);
        idle(500);
        waitUntil("buttons enabled", () -> share.isEnabled() && trash.isEnabled());
        // The second photo has a subtitle, so its line is shown.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imagecaption_subtitle).getVisibility());
        shadowOf(viewer).clickMenuItem(R.id.menu_save);
        idle(100);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                viewer.getString(R.string.media_path_name) + "/" + second + ".jpg");
        assertTrue(saved.length() > 0);
        share.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());

        shadowOf(viewer).clickMenuItem(R.id.menu_edit);
        Intent editIntent = shadowOf(viewer).getNextStartedActivity();
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, editIntent).setup().get();
        editor.findViewById(android.R.id.button1).performClick();
        byte[] before = jpeg(second);
        shadowOf(viewer).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        UploadTestSupport.runStartedUploads();
        waitUntil("photo replaced", () -> jpeg(second) != before);
        // Still five photos on the server after the edit.
        assertEquals(5, server.photos().size());

        waitUntil("trash enabled", trash::isEnabled);
        trash.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("deleted on server", () -> jpeg(second) == null);
        // Deleting one of the two photos leaves one, and this viewer stays open.
        waitUntil("one left", () -> gallery.getAdapter().getCount() == 1);
        assertFalse(viewer.isFinishing());
    }
}
