/*
 * Checks the gallery load that GalleryTask performs. The test logs in over plain HTTP and stores
 * the cookie, sends the gallery link through the activity's WebViewClient, then polls the
 * application's broadcasts for GalleryLoaded or GalleryErrorLoading. A successful load fills
 * MainApplication's token, wedding, guest, spouse and gallery data and starts
 * ThumbnailGalleryActivity. The last two tests call onPostExecute directly with hand-written JSON,
 * so they check sorting and the missing-key path without the network.
 */
package com.gartevex.appycouple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.thumbnailbrowser.ThumbnailGalleryActivity;

import java.net.HttpURLConnection;
import java.net.URL;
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

import standin.WeddingServer;

/** Job 9: the gallery load from the stand-in server, plus its sort and error rules. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTaskTest {
    private WeddingServer server;
    private MainActivity activity;
    private MainApplication app;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = WeddingServer.start(8765);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gartevex.appycouple");
        // The activity is launched with the package's launch intent and taken through setup(), as
        // Android would launch it.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        app = (MainApplication) activity.getApplicationContext();
        base = activity.getString(R.string.web_server_url);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in at the login page and stores its Set-Cookie for the site, as the WebView does. */
    private void login(String token) throws Exception {
        // Redirects are not followed, so the 302 and its Set-Cookie header come from the login
        // response itself and not from the page it redirects to.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "login?token=" + token).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        CookieManager.getInstance().setCookie(base, c.getHeaderField("Set-Cookie"));
    }

    /** Lets the page's link to the gallery go through the app's WebViewClient. */
    private String openGalleryLink() throws Exception {
        // Calling shouldOverrideUrlLoading directly stands for the page's link being tapped.
        activity.getWebViewController().shouldOverrideUrlLoading(activity.getWebView(), base + "home/gallery");
        return awaitGalleryEvent();
    }

    private String awaitGalleryEvent() throws Exception {
        // The loop runs up to 200 rounds of 50 ms looper time plus a 50 ms sleep, about 20 s in
        // all; it returns null if neither action shows up.
        for (int i = 0; i < 200; i++) {
            // Advancing the main looper delivers broadcasts that background work has posted, and
            // the sleep gives the network thread real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The scan covers every broadcast recorded so far, and the first GalleryLoaded or
            // GalleryErrorLoading found is returned.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                String action = intent.getStringExtra("action");
                if ("GalleryLoaded".equals(action) || "GalleryErrorLoading".equals(action)) {
                    return action;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String pids(JSONArray photos) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < photos.length(); i++) {
            // The pids are joined with commas; for example, pids 2, 4 and 1 give "2,4,1".
            sb.append(i == 0 ? "" : ",").append(photos.getJSONObject(i).getInt("pid"));
        }
        return sb.toString();
    }

    @Test
    public void galleryLinkLoadsWeddingGuestSpousesAndSortedPhotos() throws Exception {
        login(WeddingServer.GUEST_TOKEN);

        assertEquals("GalleryLoaded", openGalleryLink());
        // A successful load also starts ThumbnailGalleryActivity.
        assertEquals(ThumbnailGalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WeddingServer.GUEST_TOKEN, app.getToken());
        assertEquals("Anna & Ben", app.getWedding().getString("title"));
        assertEquals(3, app.getGuest().getInt("gid"));
        assertTrue(app.getGuest().getBoolean("approved"));
        assertEquals("Anna", app.getSpouse(0).getString("firstname"));
        assertEquals("Ben", app.getSpouse(1).getString("firstname"));
        // seeded (pid:position) 1:2 2:1 3:2 4:1 5:3
        assertEquals("2,4,1,3,5", pids(app.getGallery()));

        // thumbnails of the loaded photos come from this server's image service
        JSONObject photo = app.getGallery().getJSONObject(0);
        // The call fills the photo's imageUrl with this server's image endpoint, the photo's URL
        // encoded as asset, and the requested 120 by 90 size.
        RemoteImageCache.get().loadThumbnailFromServerIfNeeded(photo, false, 120, 90);
        assertTrue(photo.getString("imageUrl").startsWith(base + "image?asset=http%3A%2F%2Flocalhost%3A8765%2Fphotos%2F2.jpg&w=120&h=90"));
    }

    @Test
    public void refusedTokenBroadcastsErrorAndKeepsNoGallery() throws Exception {
        // The server refuses a revoked token, so the load must broadcast an error and leave the
        // gallery null.
        CookieManager.getInstance().setCookie(base, "_weddingapp_session_token=revoked; Path=/");

        assertEquals("GalleryErrorLoading", openGalleryLink());
        assertNull(app.getGallery());
    }

    @Test
    public void unreachableServerBroadcastsError() throws Exception {
        server.stop();
        // The task runs directly here because nothing listens on the port.
        new GalleryTask(activity).execute(base + "home/gallery");

        assertEquals("GalleryErrorLoading", awaitGalleryEvent());
    }

    @Test
    public void photosSortByPositionThenPid() throws Exception {
        // onPostExecute runs on the test thread as if this JSON had been downloaded; its broadcast
        // is delivered by awaitGalleryEvent's looper runs.
        new GalleryTask(activity).onPostExecute("{\"wedding\":{},\"guest\":{},\"spouse1\":{},\"spouse2\":{},\"photos\":["
                + "{\"pid\":9,\"position\":2},{\"pid\":7,\"position\":2},{\"pid\":50,\"position\":1}]}");

        assertEquals("GalleryLoaded", awaitGalleryEvent());
        // Position 1 sorts first (pid 50), and the two photos at position 2 then go by pid, 7
        // before 9, which gives "50,7,9".
        assertEquals("50,7,9", pids(app.getGallery()));
    }

    @Test
    public void missingKeyBroadcastsErrorAfterEarlierParts() throws Exception {
        // The JSON has no spouse2 key, so parsing fails, but the wedding read before that point is
        // already stored.
        new GalleryTask(activity).onPostExecute("{\"wedding\":{\"title\":\"W\"},\"guest\":{},\"spouse1\":{},\"photos\":[]}");

        assertEquals("GalleryErrorLoading", awaitGalleryEvent());
        assertEquals("W", app.getWedding().getString("title"));
    }
}
