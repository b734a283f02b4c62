/*
 * Keeps a lazily created, process-wide list of nearby Wi-Fi Direct peers that advertise themselves
 * as displays, each stored as a WiFiP2PScreenDeviceEntry keyed by its device address.
 * startDiscovery registers the broadcast receiver and asks the platform to discover peers. When
 * the platform broadcasts that the peer set changed, the receiver calls requestPeers, and the list
 * arrives in peerListListener. That listener compares the list with the stored map and reports
 * removed, added and updated ids through onDeviceListChanged. A connected connection-change
 * broadcast triggers requestConnectionInfo, whose result is kept in connectionInfo. stopDiscovery
 * unregisters the receiver, so it must follow a startDiscovery call.
 */
package com.gartevex.appycouple.externalscreens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.helpers.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WiFiDirectP2PManager extends BaseDeviceManager {

    private static final String LOG_TAG = "WiFiDirectP2PManager";

    /**
     * Single shared instance, built on the first get() call and then reused.
     */
    private static WiFiDirectP2PManager _instance = null;
    private Context context;
    WifiP2pManager manager;
    WifiP2pManager.Channel channel;
    BroadcastReceiver receiver;
    IntentFilter intentFilter = new IntentFilter();
    /**
     * True from the moment discoverPeers is issued until stopDiscovery runs or discovery reports
     * failure; it stops a repeated startDiscovery from issuing a second discoverPeers.
     */
    private boolean scanning = false;


    // Maintain devices available to this class
    private final Map<String, WiFiP2PScreenDeviceEntry> devices = new HashMap<>();
    // Mark the device with the active presentation
    private String activeDeviceId = null;
    private RemotePresentation.ImageGalleryDatasource galleryDatasource = null;

    /**
     * Callback carrying a device id and whether connecting to that device succeeded.
     */
    protected interface WiFiP2PDeviceConnectListener{
        void onWiFiP2PDeviceConnectFinish(String deviceId, boolean connectSuccessfully);
    }

    /**
     * Last WifiP2pInfo delivered by connectionInfoListener; it stays null until a connected
     * broadcast has triggered requestConnectionInfo.
     */
    WifiP2pInfo connectionInfo;

    WifiP2pManager.ConnectionInfoListener connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            connectionInfo = info;
        }

    };
    /**
     * Receives the full current peer list after requestPeers and turns it into a diff against the
     * stored devices map.
     */
    WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {

            // Value to know which components in the Map should be removed / updated
            Set<String> deviceIdsToRemove = new HashSet<String>();
            Set<String> deviceIdsToUpdate;
            // Holds every display peer from this scan at first; after the loop below it holds only
            // the ids that were not already known, so it becomes the added set.
            Map<String, WiFiP2PScreenDeviceEntry> wifiP2PDevicesMap = new HashMap<String, WiFiP2PScreenDeviceEntry>();

            for (WifiP2pDevice wifiP2PDevice : peers.getDeviceList()) {
                // Only keep peers that support WPS display and report a display primary device type
                if (wifiP2PDevice.wpsDisplaySupported()
                        && wifiP2PDevice.primaryDeviceType.startsWith("7-0050F204")) {
                    WiFiP2PScreenDeviceEntry deviceEntry = new WiFiP2PScreenDeviceEntry(wifiP2PDevice);
                    wifiP2PDevicesMap.put(deviceEntry.getId(), deviceEntry);
                    Log.i(LOG_TAG, "Display: " + deviceEntry.toString());
                    Log.i(LOG_TAG, "wifiP2PDevice: " + wifiP2PDevice.toString());
                }
            }

            // Remove devices that aren't in the new WifiP2PDevices Map
            for (Map.Entry<String, WiFiP2PScreenDeviceEntry> wifiP2PDevicesEntry : devices.entrySet()) {
                String deviceId = wifiP2PDevicesEntry.getKey();
                if (!wifiP2PDevicesMap.containsKey(deviceId)) {
                    deviceIdsToRemove.add(deviceId);
                }
                wifiP2PDevicesMap.remove(deviceId);
            }

            // Starts from every known id and then loses the removed ones, which leaves the ids
            // present both before and in this scan.
            deviceIdsToUpdate = new HashSet<>(devices.keySet());
            // Get the devices to remove and remove them from our devices map
            for (String deviceIdToRemove : deviceIdsToRemove) {
                devices.remove(deviceIdToRemove);
                deviceIdsToUpdate.remove(deviceIdToRemove);
            }
            // Update attached existing devices
            for (String deviceIdToUpdate : deviceIdsToUpdate) {
                // Ids are device addresses, so looking up the id in the peer list fetches this
                // scan's WifiP2pDevice for the stored entry.
                devices.get(deviceIdToUpdate).updateWithWifiP2PDevice(peers.get(deviceIdToUpdate));
            }

            // Add the new devices to the collection
            if (wifiP2PDevicesMap.size() > 0) {
                // Added only after removal and update, so new entries are never counted as
                // updates.
                devices.putAll(wifiP2PDevicesMap);
            }

            // Tell Listeners, if they are attached, about changes to devices
            if( deviceIdsToRemove.size() > 0 || wifiP2PDevicesMap.size() > 0 || deviceIdsToUpdate.size() > 0 ) {
                onDeviceListChanged(deviceIdsToRemove, wifiP2PDevicesMap.keySet(), deviceIdsToUpdate);
            }

            if (devices.size() == 0) {
                Log.d(LOG_TAG, "No devices found");
            }
        }


    };

    /**
     * Private so that instances come only from get(). The channel is opened on the main looper, so
     * its listener callbacks run on the main thread.
     */
    private WiFiDirectP2PManager(Context context) {
        this.context = context;

        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(context, context.getMainLooper(), new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {
                // Only this field is cleared; the receiver keeps the channel it captured at
                // construction.
                channel = null;
            }
        });

        // The receiver captures the manager and channel at this point; a later change to
        // this.channel is not seen by it.
        receiver = new WiFiDirectBroadcastReceiver(manager, channel, context);

    }

    /**
     * Does an unsynchronized check first and falls back to getSync, which checks again under the
     * class lock, so two racing callers still build one instance.
     */
    protected static WiFiDirectP2PManager get() {
        if (_instance == null) {
            _instance = getSync();
        }
        return _instance;
    }

    private static synchronized WiFiDirectP2PManager getSync() {
        if (_instance == null) {
            // Uses the application context, so the instance is not tied to any one activity.
            _instance = new WiFiDirectP2PManager(MainApplication.get().getApplicationContext());
        }
        return _instance;
    }

    @Override
    public void startDiscovery() {
        // The receiver is registered on every call, even when scanning is already true.
        context.registerReceiver(receiver, intentFilter);
        if( !scanning ) {
            // discoverPeers is asynchronous. Its outcome arrives later, and onFailure resets
            // scanning so that the next startDiscovery tries again.
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                    if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
                        Log.d(LOG_TAG, "Failed to discoverPeers. Device not supported");
                    } else if (reason == WifiP2pManager.BUSY) {
                        Log.d(LOG_TAG, "Failed to discoverPeers. Busy");
                    } else {
                        Log.d(LOG_TAG, "Failed to discoverPeers. Error");
                    }
                    scanning = false;
                }
            });

            // Set as soon as the request is issued, before any callback reports its result.
            scanning = true;
        }
    }

    @Override
    public void stopDiscovery() {
        if( scanning ) {
            // Only called while scanning is true; the flag is then cleared right away, whatever
            // the stop request's outcome.
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                    if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
                        Log.d(LOG_TAG, "Failed to stopPeerDiscovery. Device not supported");
                    } else if (reason == WifiP2pManager.BUSY) {
                        Log.d(LOG_TAG, "Failed to stopPeerDiscovery. Busy");
                    } else {
                        Log.d(LOG_TAG, "Failed to stopPeerDiscovery. Error");
                    }
                }
            });
            scanning = false;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // needs an earlier startDiscovery.
        context.unregisterReceiver(receiver);
    }

    @Override
    public boolean hasDevices() {
        return devices.size() > 0;
    }

    @Override
    public void refreshDeviceList() {
    }

    @Override
    public boolean isDeviceConnected(String deviceId) {
        return false;
    }

    @Override
    public void connectDevice(final PermissionActivity activity, final String deviceId) {
    }

    /**
     * Dispatches on the broadcast action, using the manager and channel passed in at construction.
     */
    private class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

        private WifiP2pManager manager;
        private WifiP2pManager.Channel channel;
        private Context context;

        public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, Context context) {
            super();
            this.manager = manager;
            this.channel = channel;
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                if (manager != null) {
                    // The peer list is delivered later and asynchronously to peerListListener,
                    // which updates the devices map.
                    manager.requestPeers(channel, peerListListener);
                }
                Log.d(LOG_TAG, "P2P peers changed");
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                if (manager != null) {
                    // Connection info is requested only when the network info reports connected.
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                    if (networkInfo.isConnected()) {
                        // we are connected with the other device, request connection
                        // info to find group owner IP
                        manager.requestConnectionInfo(channel, connectionInfoListener);
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            }
        }
    }

    @Override
    public boolean hasActivePresentation() {
        return false;
    }

    @Override
    public boolean isPresentingOnDevice(String deviceId) {
        return false;
    }

    @Override
    public ScreenDeviceEntry getDevice(String deviceId) {
        // Returns null for an id that is not in the current map.
        return devices.get(deviceId);
    }

    @Override
    public ArrayList<ScreenDeviceEntry> getDevices() {

        // Builds a new list on each call; its order follows HashMap iteration, not the order of
        // discovery.
        ArrayList<ScreenDeviceEntry> deviceList = new ArrayList<>();
        for (Map.Entry<String, WiFiP2PScreenDeviceEntry> wifiP2PDeviceEntry : devices.entrySet()) {
            deviceList.add(wifiP2PDeviceEntry.getValue());
        }
        return deviceList;
    }

    @Override
    public boolean showPresentation(PermissionActivity activity, String deviceId, RemotePresentation.ImageGalleryDatasource datasource) {
        return false;
    }

    @Override
    public void hidePresentations() {

    }

    @Override
    public void hidePresentation(String deviceId) {
    }

    @Override
    public void updateImagesDataset() {
    }

    @Override
    public void updateViewPagerPosition(Integer position, boolean animate) {
    }
}
