/*
 * Checks, with Wi-Fi off, how Wi-Fi Direct peers pair with secondary displays. A peer whose name
 * matches a display is listed and started through that display. A peer with no matching display
 * keeps its own address as its key, and starting it sends the user to the system Cast settings.
 * The test drives the app only through ScreensHost: it adds displays and peers, calls the page's
 * NativeBridge and checks the JSON messages the page was sent.
 */
package com.gartevex.appycouple.externalscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** Job 27: Wi-Fi Direct display peers pair with secondary displays of the same name. */
@RunWith(RobolectricTestRunner.class)
public class PairingJobTest {
    private final ScreensHost host = new ScreensHost();

    @Test
    public void namedPeerPairsWithItsDisplayAndAnUnpairedOneOpensCastSettings() throws Exception {
        host.wifi(false);
        host.start();
        // addDisplay returns the new display's id, and its decimal string is the key the listing
        // uses for that display.
        String displayKey = String.valueOf(ShadowDisplayManager.addDisplay("", "Bedroom TV"));
        host.await("AirplayDeviceFound", "Bedroom TV", 0);
        host.peers(ScreensHost.displayPeer("Bedroom TV", "02:00:00:00:00:02"), ScreensHost.displayPeer("Garage TV", "02:00:00:00:00:03"));
        host.await("AirplayDeviceFound", "Garage TV", 0);

        int mark = host.page.size();
        host.bridge.listAirplayDevices();
        JSONObject all = host.await("AirplayDevicesListed", "", mark).getJSONObject("data");
        assertEquals(2, all.length());
        assertEquals("Bedroom TV", all.getJSONObject(displayKey).getString("displayname"));
        assertTrue(all.has("02:00:00:00:00:03"));
        // The listing has two entries, not three. The Bedroom TV peer is merged into its display's
        // entry, so its address is not a key, while Garage TV has no display and is keyed by its
        // address.
        assertFalse(all.has("02:00:00:00:00:02"));

        host.bridge.startAirplaySlideshow("02:00:00:00:00:03", "[]", "1000", "none");
        host.pump();
        // getNextStartedActivity removes the intent it returns, so the null check further on sees
        // only what the paired start launched.
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());

        host.bridge.startAirplaySlideshow("02:00:00:00:00:02", "[]", "1000", "none");
        host.await("AirplaySlideshowStarted", "02:00:00:00:00:02", mark);
        assertTrue(ShareScreenManager.get().isPresentingOnDevice(displayKey));
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
        // Started again through the peer: the display shows one presentation, the new one
        RemotePresentation first = (RemotePresentation) ShadowDialog.getLatestDialog();
        // A new mark keeps await from matching the AirplaySlideshowStarted message of the first
        // start for the same peer.
        mark = host.page.size();
        host.bridge.startAirplaySlideshow("02:00:00:00:00:02", "[]", "1000", "none");
        host.await("AirplaySlideshowStarted", "02:00:00:00:00:02", mark);
        assertFalse(first.isShowing());
        assertTrue(((RemotePresentation) ShadowDialog.getLatestDialog()).isShowing());
        host.bridge.disconnectAirplayDevice();
        host.pump();
        host.controller.pause().stop();
    }
}
