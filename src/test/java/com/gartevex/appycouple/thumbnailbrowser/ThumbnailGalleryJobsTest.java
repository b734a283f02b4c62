/*
 * Runs the gallery's user jobs end to end against a local server. openFromHome logs in with a
 * session token, follows the home page's gallery link and builds ThumbnailGalleryActivity from the
 * started intent. The screen then loads the photo list over HTTP. The tests drive cells, menus,
 * dialogs and the pull-to-refresh gesture, then check started intents, files in the app's files
 * folder and what the server holds. waitUntil pumps the main looper in steps while background
 * loading runs and fails after twenty seconds. The server starts with five photos: two deletes
 * leave three, and one upload makes six.
 */
package com.gartevex.appycouple.thumbnailbrowser;

import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.cell;
import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.openFromHome;
import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.pidAt;
import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.waitForGallery;
import static com.gartevex.appycouple.thumbnailbrowser.GalleryScreen.waitUntil;
import static com.gartevex.appycouple.service.UploadTestSupport.allowLastRequest;
import static com.gartevex.appycouple.service.UploadTestSupport.runStartedUploads;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.GridView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.imagebrowser.ImageGalleryActivity;
import com.gartevex.appycouple.selectimage.SelectImageGalleryActivity;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.service.UploadTestSupport;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.WeddingServer;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailGalleryJobsTest {
    private WeddingServer server;

    @Before
    public void startServer() throws Exception {
        server = GalleryScreen.startServer();
        // The camera button needs this feature; the gallery test and the camera-upload test rely
        // on the button being shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void stopServer() {
        // Stops the server only while WeddingServer.get() still returns the one this test started.
        if (server != null && WeddingServer.get() == server) server.stop();
    }

    /** Job 10: the gallery opened from home loads from the server and fills its cells with thumbnails. */
    @Test
    public void galleryShowsThumbnailsFromServer() throws Exception {
        ThumbnailGalleryActivity activity = openFromHome(WeddingServer.GUEST_TOKEN);
        // openFromHome returns right after setup, before loading ends, so the latest dialog is the
        // loading spinner.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());

        waitForGallery(activity);
        assertFalse(loading.isShowing());
        activity.sendBroadcast(new Intent(Intent.ACTION_MAIN)); // an event without its "action" extra is ignored
        assertEquals(5, MainApplication.get().getGallery().length());
        File files = activity.getFilesDir();
        for (int i = 0; i < 5; i++) {
            int pid = pidAt(i);
            // For each photo, waits until the drawable is no longer the cache's loading
            // placeholder, meaning the real thumbnail has arrived.
            waitUntil("thumbnail " + pid, () -> {
                BitmapDrawable shown = (BitmapDrawable) cell(activity, pid).getImgView().getDrawable();
                return shown != null && shown.getBitmap() != RemoteImageCache.get().getLoadingBitmap();
            });
            // Each thumbnail is also stored in the files folder as a .jpg and a .srl named by its
            // pid.
            assertTrue(new File(files, "photo_thumb_" + pid + ".jpg").exists());
            assertTrue(new File(files, "photo_thumb_" + pid + ".srl").exists());
            assertEquals(pid, cell(activity, pid).getImgView().getTag());
        }
        // The title is the photo count followed by the title string, e.g. "5 " then
        // gallery_photos_title.
        assertEquals("5 " + activity.getString(R.string.gallery_photos_title), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_button).getVisibility());

        // Tapping a cell outside edit mode opens the full viewer, with the tapped pid as "display"
        // and all five photos.
        cell(activity, pidAt(1)).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), viewer.getComponent().getClassName());
        JSONObject galleryData = new JSONObject(viewer.getStringExtra("galleryData"));
        assertEquals(pidAt(1), galleryData.getInt("display"));
        assertEquals(5, new JSONArray(galleryData.getString("photos")).length());

        // a photo is deleted at the server from elsewhere; pulling the grid down reloads it
        new URL(server.url() + "interfaces/deletephoto?pid=" + pidAt(0) + "&token=" + WeddingServer.SPOUSE_TOKEN).openStream().close();
        // The URL call just before removed a photo at the server; pullDown drags the grid and ends
        // the spinner animation so the refresh listener runs.
        GalleryScreen.pullDown(activity);
        waitUntil("reload", () -> MainApplication.get().getGallery().length() == 4);
        waitUntil("title", () -> activity.getTitle().toString().startsWith("4 "));

        // the system bars come back once (a swipe from the screen edge) and hide again: pulling still refreshes
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        // The refresh layout is enabled again once the bars are hidden; waiting on that confirms
        // pulling still works after the bars come and go.
        waitUntil("bars hidden", () -> activity.findViewById(R.id.swipeRefreshLayout).isEnabled());

        // the session ends (the server keeps the port: once freed, another test run may take it and answer)
        CookieManager.getInstance().setCookie(server.url(), WeddingServer.SESSION_COOKIE + "=ended");
        // With the session cookie replaced, the next reload fails and the gallery shows its
        // loading-error toast.
        GalleryScreen.pullDown(activity);
        waitUntil("error toast", () -> activity.getString(R.string.gallery_error_loading).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 11: Edit, taps check and uncheck, Delete removes the photos at the server and in the app; Clear unchecks. */
    @Test
    public void multiselectDeletesAndClears() throws Exception {
        // The spouse token gives the Edit menu that a guest lacks.
        ThumbnailGalleryActivity activity = openFromHome(WeddingServer.SPOUSE_TOKEN);
        waitForGallery(activity);
        int first = pidAt(0), second = pidAt(1), third = pidAt(2);

        // In edit mode each tap toggles a cell's check: first and third end up checked, and second
        // is checked and then unchecked.
        shadowOf(activity).clickMenuItem(R.id.gallery_menu_edit);
        cell(activity, first).performClick();
        cell(activity, second).performClick();
        assertTrue(cell(activity, second).getImgView().isChecked());
        cell(activity, second).performClick();
        assertFalse(cell(activity, second).getImgView().isChecked());
        cell(activity, third).performClick();
        assertTrue(cell(activity, first).getImgView().isChecked());

        // Trash opens a confirmation dialog, whose positive button starts the delete.
        activity.findViewById(R.id.trash_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five photos less the two checked leave three at the server, and the app's list matches.
        waitUntil("server delete", () -> server.photos().size() == 3);
        assertEquals(3, MainApplication.get().getGallery().length());
        // The grid rebinds after the list shrinks; waiting until the third cell shows the new
        // third pid avoids reading stale views.
        waitUntil("grid update", () -> Integer.valueOf(pidAt(2)).equals(cell(activity, pidAt(2)).getImgView().getTag()));
        // The unchecked second photo moves to the front once the first is gone.
        assertEquals(second, pidAt(0));
        for (WeddingServer.Photo p : server.photos()) assertTrue(p.pid != first && p.pid != third);

        // Outside edit mode a spouse's long click starts selection and checks the cell; Edit then
        // ends selection and clears the check.
        assertTrue(cell(activity, pidAt(1)).performLongClick());
        assertTrue(cell(activity, pidAt(1)).getImgView().isChecked());
        shadowOf(activity).clickMenuItem(R.id.gallery_menu_edit);
        assertFalse(cell(activity, pidAt(1)).getImgView().isChecked());
    }

    /** Job 20: checked photos are shared as copies of their cached full images in one chooser. */
    @Test
    public void shareSendsCachedImagesOfSelection() throws Exception {
        // Storage is reported mounted and writable before the share, which copies each image into
        // a folder checked at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThumbnailGalleryActivity activity = openFromHome(WeddingServer.SPOUSE_TOKEN);
        waitForGallery(activity);
        int a = pidAt(0), b = pidAt(3);
        shadowOf(activity).clickMenuItem(R.id.gallery_menu_edit);
        cell(activity, a).performClick();
        cell(activity, b).performClick();
        File files = activity.getFilesDir();
        // Checking a photo fetches its full image into the files folder as photo_<pid>.jpg; the
        // share uses those cached files, so the test waits for both.
        waitUntil("full images", () -> new File(files, "photo_" + a + ".jpg").exists()
                && new File(files, "photo_" + b + ".jpg").exists());

        activity.findViewById(R.id.share_button).performClick();
        // One chooser wraps a single ACTION_SEND_MULTIPLE whose subject names both spouses.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(activity.getString(R.string.sharedimagesubject, "Anna", "Ben"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Each stream is a non-empty copy inside a folder named by sharing_tmp_media_path_name,
        // not the cached original.
        for (Uri uri : streams) {
            File copy = new File(uri.getPath());
            assertEquals(activity.getString(R.string.sharing_tmp_media_path_name), copy.getParentFile().getName());
            assertTrue(copy.length() > 0);
        }
    }

    /** Job 15 from the gallery's camera button: a photo taken, the camera cancelled, the checked photo uploaded. */
    @Test
    public void cameraButtonUploadsCheckedPhoto() throws Exception {
        UploadTestSupport.startApp(); // the upload controller on this test's app, and the media store
        ThumbnailGalleryActivity activity = openFromHome(WeddingServer.GUEST_TOKEN);
        waitForGallery(activity);
        // The camera button starts a chooser for result whose first initial intent is the camera
        // capture.
        activity.findViewById(R.id.camera_button).performClick();
        allowLastRequest(activity);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the server's third photo into the camera's output URI as the picture
        // taken.
        Files.write(UploadTestSupport.mediaFile(output).toPath(), server.photos().get(2).jpeg);
        // After a photo is taken the gallery offers the camera again; cancelling that ends
        // capturing and opens the image selection screen.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        allowLastRequest(activity);
        IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.intent.getAction());
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null);

        IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        // The selection screen is built from the gallery's intent; its first item is picked, and
        // Done's result is handed back.
        SelectImageGalleryActivity screen = Robolectric.buildActivity(SelectImageGalleryActivity.class, select.intent).setup().get();
        GridView grid = screen.findViewById(R.id.galleryview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The uploads started by the selection run; the server must then hold six photos, the last
        // one byte for byte the photo written for the camera.
        runStartedUploads();
        waitUntil("upload", () -> WeddingServer.get().photos().size() == 6);
        assertArrayEquals(server.photos().get(2).jpeg, server.photos().get(5).jpeg);
    }
}
