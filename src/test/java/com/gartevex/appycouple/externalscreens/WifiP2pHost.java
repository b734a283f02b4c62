package com.gartevex.appycouple.externalscreens;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The host's Wi-Fi Direct service, which Robolectric leaves out: peer discovery starts and stops,
 * and requestPeers answers with the peers a test has put in range (it then sends the broadcast
 * WIFI_P2P_PEERS_CHANGED_ACTION, as Android does). Registered for all tests in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pHost extends ShadowWifiP2pManager {
    public static final List<WifiP2pDevice> peers = new CopyOnWriteArrayList<WifiP2pDevice>();
    public static boolean discovering;

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        discovering = true;
        answer(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        discovering = false;
        answer(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    private static void answer(final WifiP2pManager.ActionListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    listener.onSuccess();
                }
            });
    }
}
