/*
 * Checks the order of page messages ShareScreenManager sends when secondary displays are added or
 * removed, and what removing the screen a slideshow runs on adds to them. It also checks that a
 * slideshow with no readable photos keeps running without an uncaught exception, and how
 * SlideshowData.updateWithJSON reads the page's arguments. Before each display change the tests
 * take page.size() as a mark, then compare the action names and device keys of every message sent
 * after it.
 */
package com.gartevex.appycouple.externalscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/** ShareScreenManager's page events on device-list changes, and SlideshowData's parsing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private final ScreensHost host = new ScreensHost();

    /**
     * Returns the deviceKey of page message i, whose data may arrive as a JSONObject or as a JSON
     * string; any other type fails with a ClassCastException.
     */
    private String key(int i) throws Exception {
        JSONObject m = host.page.get(i);
        Object data = m.get("data");
        return (data instanceof JSONObject ? (JSONObject) data : new JSONObject((String) data)).getString("deviceKey");
    }

    @Test
    public void addedComeBeforeUnchangedAndARemovedIdleScreenIsOnlyLost() throws Exception {
        host.start();
        String a = String.valueOf(ShadowDisplayManager.addDisplay("", "Alpha"));
        host.await("AirplayDeviceFound", "Alpha", 0);
        int mark = host.page.size();
        String b = String.valueOf(ShadowDisplayManager.addDisplay("", "Beta"));
        host.await("AirplayDeviceFound", "Beta", mark);
        // Pumps once more so that the Found message for Alpha, which follows Beta's, has arrived
        // before the exact list is compared.
        host.pump();
        assertEquals(Arrays.asList("AirplayDeviceFound", "AirplayDeviceFound"), host.actions(mark));
        assertEquals(b, key(mark));
        // After an addition the new screen is reported first, then the unchanged one again.
        assertEquals(a, key(mark + 1));

        mark = host.page.size();
        ShadowDisplayManager.removeDisplay(Integer.parseInt(b));
        host.pump();
        // Removing idle Beta gives only a Lost for it, with no stop or disconnect, followed by a
        // Found for the remaining Alpha.
        assertEquals(Arrays.asList("AirplayDeviceLost", "AirplayDeviceFound"), host.actions(mark));
        assertEquals(b, key(mark));
        assertEquals(a, key(mark + 1));
        host.controller.pause().stop();
    }

    @Test
    public void removingTheSlideshowScreenStopsAndDisconnectsBeforeItIsLost() throws Exception {
        host.start();
        String a = String.valueOf(ShadowDisplayManager.addDisplay("", "Alpha"));
        String b = String.valueOf(ShadowDisplayManager.addDisplay("", "Beta"));
        host.await("AirplayDeviceFound", "Beta", 0);
        host.bridge.startAirplaySlideshow(a, "[]", "1000", "none");
        host.await("AirplaySlideshowStarted", a, 0);

        int mark = host.page.size();
        ShadowDisplayManager.removeDisplay(Integer.parseInt(a));
        host.pump();
        // Removing the screen in use sends the stop and the disconnect before the Lost, and the
        // remaining Beta is reported last.
        assertEquals(Arrays.asList("AirplaySlideshowStopped", "AirplayDeviceDisconnected", "AirplayDeviceLost", "AirplayDeviceFound"), host.actions(mark));
        assertEquals(a, key(mark + 1));
        assertEquals(a, key(mark + 2));
        assertEquals(b, key(mark + 3));
        host.controller.pause().stop();
    }

    @Test
    public void aSlideshowWithoutReadablePhotosTicksWithoutCrashing() throws Exception {
        // As on Android, an exception no code catches on any thread ends the app
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes are only collected, not rethrown, so the empty-list assertion is what fails the
        // test; the finally block puts the earlier handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            host.start();
            String a = String.valueOf(ShadowDisplayManager.addDisplay("", "Alpha"));
            host.await("AirplayDeviceFound", "Alpha", 0);
            // The photos string is empty and the duration 200 ms, so the 700 ms sleep below spans
            // three full intervals.
            host.bridge.startAirplaySlideshow(a, "", "200", "none");
            host.await("AirplaySlideshowStarted", a, 0);
            Thread.sleep(700);
            assertEquals(Collections.emptyList(), crashes);
            host.controller.pause().stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void slideshowDataReadsThePageArguments() throws Exception {
        // SlideshowData is an inner class, so it needs a ShareScreenManager instance to be
        // created.
        ShareScreenManager.SlideshowData data = ShareScreenManager.get().new SlideshowData();
        // photos is itself a JSON array inside a string, and duration is a number inside a string.
        data.updateWithJSON(new JSONObject("{\"device\":\"5\",\"photos\":\"[{\\\"pid\\\":3}]\",\"duration\":\"1000\",\"transition\":\"fade\"}"));
        assertEquals("5", data.deviceKey);
        assertEquals(3, data.getGalleryData().getJSONObject(0).getInt("pid"));
        assertEquals(Integer.valueOf(1000), data.duration);
        assertEquals("fade", data.transition);
    }

    @Test
    public void slideshowDataWithoutDeviceKeepsItsDefaults() throws Exception {
        ShareScreenManager.SlideshowData data = ShareScreenManager.get().new SlideshowData();
        data.updateWithJSON(new JSONObject("{\"photos\":\"[{\\\"pid\\\":3}]\",\"duration\":\"1000\"}"));
        // Without a device the given photos and duration are ignored: the key stays "0", the
        // gallery stays empty and the duration stays 5000.
        assertEquals("0", data.deviceKey);
        assertEquals(0, data.getGalleryData().length());
        assertEquals(Integer.valueOf(5000), data.duration);
    }

    @Test
    public void slideshowDataWithUnreadablePhotosHasNoGallery() throws Exception {
        ShareScreenManager.SlideshowData data = ShareScreenManager.get().new SlideshowData();
        data.updateWithJSON(new JSONObject("{\"device\":\"5\",\"photos\":\"not a list\",\"duration\":250}"));
        // Photos that do not parse leave no gallery at all, while a plain numeric duration is
        // taken and the transition defaults to none.
        assertNull(data.getGalleryData());
        assertEquals(Integer.valueOf(250), data.duration);
        assertEquals("none", data.transition);
    }
}
