/*
 * Runs slideshows that the page starts through NativeBridge on two kinds of screen. One is an
 * AirPlayReceiver found over Wi-Fi, which should receive the photos as the timer advances; the
 * other is a secondary display, which should show them in a RemotePresentation. Both tests start a
 * WeddingServer on the same port to serve the photos, and tearDown stops it and any receiver so
 * the next test can start them again.
 */
package com.gartevex.appycouple.externalscreens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.service.RemoteImageCache;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import standin.AirPlayReceiver;
import standin.WeddingServer;

/** Job 26: a slideshow started by the page on an AirPlay receiver, and on a secondary display. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowJobTest {
    private final ScreensHost host = new ScreensHost();
    private AirPlayReceiver receiver;
    private WeddingServer server;

    @After
    public void tearDown() throws Exception {
        // Only the AirPlay test starts a receiver.
        if (receiver != null) receiver.stop();
        server.stop();
    }

    @Test
    public void airplayReceiverIsSentThePhotosAsTheTimerAdvances() throws Exception {
        server = WeddingServer.start(8766);
        host.wifi(true);
        host.start();
        receiver = AirPlayReceiver.start("Den AirPlay");
        // The receiver is found by its name, and the deviceKey from its Found message is what the
        // bridge calls take.
        final String key = host.await("AirplayDeviceFound", "Den AirPlay", 0).getJSONObject("data").getString("deviceKey");

        JSONArray photos = ScreensHost.photos(server, 3);
        host.bridge.startAirplaySlideshow(key, photos.toString(), "1000", "none");
        host.await("AirplaySlideshowStarted", key, 0);
        // The WebView is expected to keep the screen on while the slideshow runs, and to stop
        // doing so after the slideshow stops.
        assertTrue(host.webView.getKeepScreenOn());

        host.waitUntil(() -> receiver.photos.size() >= 3);
        for (int i = 0; i < 3; i++) {
            // The i-th photo received is list entry (i + 1) % 3, that is entries 1, 2, then 0
            // after wrapping, so the first photo sent is the second in the list.
            int pid = photos.getJSONObject((i + 1) % 3).getInt("pid");
            // Compares against the file RemoteImageCache holds for that pid, so the receiver must
            // have got the cached bytes.
            byte[] cached = Files.readAllBytes(new File(RemoteImageCache.get().getCachedImageFullFilename(pid)).toPath());
            assertArrayEquals("slide " + i, cached, receiver.photos.get(i));
        }

        int mark = host.page.size();
        host.bridge.stopAirplaySlideshow();
        host.await("AirplaySlideshowStopped", "", mark);
        assertFalse(host.webView.getKeepScreenOn());
        host.bridge.disconnectAirplayDevice();
        host.await("AirplayDeviceDisconnected", key, mark);
        // stops counts the stop requests the receiver got; exactly one is expected, and the
        // manager must no longer report the device as connected.
        host.waitUntil(() -> receiver.stops.get() == 1 && !ShareScreenManager.get().isDeviceConnected(key));
        host.controller.pause().stop();
    }

    @Test
    public void secondaryDisplayPresentationFollowsTheTimer() throws Exception {
        server = WeddingServer.start(8766);
        host.wifi(false);
        host.start();
        int displayId = ShadowDisplayManager.addDisplay("", "Lounge Display");
        String key = String.valueOf(displayId);
        host.await("AirplayDeviceFound", "Lounge Display", 0);

        host.bridge.startAirplaySlideshow(key, ScreensHost.photos(server, 3).toString(), "1000", "none");
        host.await("AirplaySlideshowStarted", key, 0);
        final RemotePresentation presentation = (RemotePresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        // The presentation is shown on the display the test added.
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        final ViewPager pager = presentation.findViewById(R.id.remote_imagegallery);
        assertEquals(3, pager.getAdapter().getCount());
        // With a 1000 ms duration the pager advances from item 0 to item 1 and then to item 2.
        host.waitUntil(() -> pager.getCurrentItem() == 1);
        host.waitUntil(() -> pager.getCurrentItem() == 2);

        // A second slideshow on the same display shows its own photos
        host.bridge.startAirplaySlideshow(key, ScreensHost.photos(server, 2).toString(), "1000", "none");
        // Pumping runs the restart, after which the latest dialog is the new presentation, with
        // two pages for two photos.
        host.pump();
        RemotePresentation second = (RemotePresentation) ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        assertEquals(2, ((ViewPager) second.findViewById(R.id.remote_imagegallery)).getAdapter().getCount());

        host.bridge.disconnectAirplayDevice();
        host.await("AirplayDeviceDisconnected", key, 0);
        // After the disconnect the first presentation is not showing either.
        assertFalse(presentation.isShowing());
        host.controller.pause().stop();
    }
}
