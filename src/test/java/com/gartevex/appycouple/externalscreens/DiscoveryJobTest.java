/*
 * Tests screen discovery through ScreensHost, which runs the app's screens code with a page and a
 * bridge the test can read and call. Receivers started through AirPlayReceiver, displays added to
 * ShadowDisplayManager and Wi-Fi Direct peers must each be reported as AirplayDeviceFound, appear
 * in listAirplayDevices and be reported as AirplayDeviceLost when they go. host.await takes an
 * event name, a string to look for and a start index into host.page; the tests pass a page size
 * taken before an action so that only later events count.
 */
package com.gartevex.appycouple.externalscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import standin.AirPlayReceiver;

/** Job 25: discovery of AirPlay receivers, secondary displays and Wi-Fi Direct displays while the app is in front. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobTest {
    private final ScreensHost host = new ScreensHost();
    private AirPlayReceiver receiver;
    private AirPlayReceiver other;

    @After
    public void tearDown() throws Exception {
        // Receivers are stopped even when a test fails; a test that stops one itself sets the
        // field to null so it is not stopped twice.
        if (receiver != null) receiver.stop();
        if (other != null) other.stop();
    }

    @Test
    public void findsListsAndLosesScreensWhileInFront() throws Exception {
        // Both receivers are on the network before the app starts its discovery
        receiver = AirPlayReceiver.start("Living Room AirPlay");
        other = AirPlayReceiver.start("Bedroom AirPlay");
        // Gives both receivers time to announce themselves, so they are already present when
        // discovery starts.
        Thread.sleep(3000);
        host.wifi(true);
        host.start();

        JSONObject found = host.await("AirplayDeviceFound", "Living Room AirPlay", 0).getJSONObject("data");
        String receiverKey = found.getString("deviceKey");
        assertEquals("127.0.0.1", found.getJSONObject("device").getString("hostname"));
        host.await("AirplayDeviceFound", "Bedroom AirPlay", 0);

        // A display added while the app runs must be reported too, and it is keyed by its display
        // id.
        int displayId = ShadowDisplayManager.addDisplay("", "Lounge Display");
        host.await("AirplayDeviceFound", "Lounge Display", 0);
        // Kitchen TV is offered as a Wi-Fi Direct display peer, keyed by its device address.
        host.peers(ScreensHost.displayPeer("Kitchen TV", "02:00:00:00:00:01"));
        host.await("AirplayDeviceFound", "Kitchen TV", 0);

        // Taken before the request so that events already on the page are skipped.
        int listed = host.page.size();
        host.bridge.listAirplayDevices();
        JSONObject all = host.await("AirplayDevicesListed", "", listed).getJSONObject("data");
        // Four entries: two receivers, one display and one peer, keyed by deviceKey, display id
        // and peer address.
        assertEquals(4, all.length());
        assertEquals("Living Room AirPlay", all.getJSONObject(receiverKey).getString("displayname"));
        assertTrue(all.toString().contains("Bedroom AirPlay"));
        assertEquals("Lounge Display", all.getJSONObject(String.valueOf(displayId)).getString("displayname"));
        assertEquals("Kitchen TV", all.getJSONObject("02:00:00:00:00:01").getString("displayname"));

        receiver.stop();
        receiver = null;
        assertEquals(receiverKey, new JSONObject(host.await("AirplayDeviceLost", "", 0).getString("data")).getString("deviceKey"));

        // An empty peer list must make the earlier peer be reported as lost.
        host.peers();
        assertTrue(host.await("AirplayDeviceLost", "02:00:00:00:00:01", 0).getString("data").contains("02:00:00:00:00:01"));

        // One Wi-Fi lock is held while the app is in front; pausing and stopping must release it
        // and end Wi-Fi Direct discovery.
        assertEquals(1, shadowOf(host.wifiManager()).getActiveLockCount());
        host.controller.pause().stop();
        assertEquals(0, shadowOf(host.wifiManager()).getActiveLockCount());
        assertFalse(WifiP2pHost.discovering);
    }

    @Test
    public void withoutWifiDiscoveryFailsQuietly() throws Exception {
        // With Wi-Fi off, a receiver started after the app must not be found, and listing must
        // still answer with an empty object.
        host.wifi(false);
        host.start();
        receiver = AirPlayReceiver.start("Hall AirPlay");
        Thread.sleep(1500);
        host.pump();
        host.bridge.listAirplayDevices();
        JSONObject all = host.await("AirplayDevicesListed", "", 0).getJSONObject("data");
        assertEquals(0, all.length());
        host.controller.pause().stop();
    }

    @Test
    public void aScreenWithoutANameIsFoundAndUpdated() throws Exception {
        host.wifi(true);
        host.start();
        // The SDK's Zeroconf provider reports a named receiver, then one whose name it did not get
        DiscoveryManager sdk = DiscoveryManager.getInstance();
        // ReflectionHelpers reads the SDK manager's private provider list; the events below are
        // fed to the manager as if that provider had reported them.
        DiscoveryProvider zeroconf = ReflectionHelpers.<List<DiscoveryProvider>>getField(sdk, "discoveryProviders").get(0);
        sdk.onServiceAdded(zeroconf, "Patio._airplay._tcp.local.", "Patio", "127.0.0.1", 7000);
        // With a null name, the screen must be found under its service name.
        sdk.onServiceAdded(zeroconf, "Nameless._airplay._tcp.local.", null, "127.0.0.1", 7001);
        host.await("AirplayDeviceFound", "Nameless._airplay", 0);
        // The same service is reported again from another host. The list must then hold one entry
        // for it with the new hostname, so the entry is updated rather than added.
        sdk.onServiceAdded(zeroconf, "Nameless._airplay._tcp.local.", null, "127.0.0.2", 7001);
        host.pump();
        int mark = host.page.size();
        host.bridge.listAirplayDevices();
        JSONObject all = host.await("AirplayDevicesListed", "", mark).getJSONObject("data");
        assertEquals(2, all.length());
        assertEquals("127.0.0.2", all.getJSONObject("Nameless._airplay._tcp.local.").getString("hostname"));
        host.controller.pause().stop();
    }

    @Test
    public void aPresentingReceiverThatLeavesIsNoLongerPresenting() throws Exception {
        host.wifi(true);
        host.start();
        receiver = AirPlayReceiver.start("Den AirPlay");
        String key = host.await("AirplayDeviceFound", "Den AirPlay", 0).getJSONObject("data").getString("deviceKey");
        host.bridge.startAirplaySlideshow(key, "[]", "1000", "none");
        host.await("AirplaySlideshowStarted", key, 0);
        // The page then starts its slideshow on a display; the receiver stays connected and presenting
        String display = String.valueOf(ShadowDisplayManager.addDisplay("", "Lounge Display"));
        host.await("AirplayDeviceFound", "Lounge Display", 0);
        int mark = host.page.size();
        host.bridge.startAirplaySlideshow(display, "[]", "1000", "none");
        host.await("AirplaySlideshowStarted", display, mark);

        receiver.stop();
        receiver = null;
        // Searching from mark makes only a loss reported after the display slideshow started
        // count; the receiver must then no longer be presenting.
        host.await("AirplayDeviceLost", key, mark);
        assertFalse(ShareScreenManager.get().isPresentingOnDevice(key));
        host.controller.pause().stop();
    }
}
