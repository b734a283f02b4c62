/*
 * Tracks external screens reachable by Miracast and merges them with those seen by the WiFi Direct
 * manager into one device list. Display events from DisplayManager drive refreshDeviceList. It
 * compares the current secondary displays with the devices map and reports removed, added and
 * unchanged ids. WiFi Direct list changes arrive through wifiDeviceListener and are passed on as
 * this manager's own. Both paths pair a Miracast display with a WiFi Direct device of the same
 * name, and a paired WiFi Direct entry is left out of listings so one physical screen appears
 * once. Presentations are kept per Miracast id and are dismissed when their display disappears.
 */
package com.gartevex.appycouple.externalscreens;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.helpers.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MiracastManager extends BaseDeviceManager {
    private static final String LOG_TAG = "MiracastManager";
    private static MiracastManager _instance;
    /**
     * Current secondary displays, keyed by their display id as a decimal string; only
     * refreshDeviceList adds or removes entries.
     */
    private final Map<String, MiracastScreenDeviceEntry> devices = new HashMap<>();
    /**
     * Pairs a Miracast id (key) with the WiFi Direct id of the device with the same name (value);
     * lookups by WiFi Direct id scan the values.
     */
    private final Map<String, String> miracastDeviceIdsToWiFiDirectIds = new HashMap<>();
    /**
     * Shown presentations keyed by Miracast id, never by WiFi Direct id, so each display holds at
     * most one.
     */
    private final Map<String, RemotePresentation> activePresentations = new HashMap<>();
    private DisplayManager displayManager;
    private WiFiDirectP2PManager wifiP2PManager;

    private MiracastManager(Context context) {
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Obtained once here; the methods other than startDiscovery and stopDiscovery check it for
        // null before use.
        this.wifiP2PManager = WiFiDirectP2PManager.get();
    }

    /**
     * Lazily creates the single instance bound to the application context; the unlocked check
     * skips synchronization once it exists, and getSync rechecks under the class lock so
     * concurrent first calls construct only one.
     */
    protected static MiracastManager get() {
        if (_instance == null) {
            _instance = getSync();
        }
        return _instance;
    }

    private static synchronized MiracastManager getSync() {
        if (_instance == null) {
            _instance = new MiracastManager(MainApplication.get().getApplicationContext());
        }
        return _instance;
    }

    //
    // START DisplayListener
    //

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        // Every add, change or removal triggers a full rescan whatever its displayId, rather than
        // a targeted update.
        @Override
        public void onDisplayAdded(int displayId) {
            refreshDeviceList();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            refreshDeviceList();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            refreshDeviceList();
        }
    };

    @Override
    public void refreshDeviceList() {
        // When driven by displayListener this runs on the looper of the thread that called
        // startDiscovery, because the listener is registered with a null handler.
        Display[] displays = displayManager.getDisplays();
        Set<String> deviceIdsToRemove = new HashSet<>();
        Map<String, MiracastScreenDeviceEntry> currentDevices = new HashMap<>();

        // Collect the valid secondary displays
        for (Display display : displays) {
            // Display.DEFAULT_DISPLAY is the built-in screen; only other displays that still
            // report isValid are collected.
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) { // Ignore Main Display
                if (display.isValid()) {
                    MiracastScreenDeviceEntry device = new MiracastScreenDeviceEntry(display);
                    currentDevices.put(device.getId(), device);
                    Log.i(LOG_TAG, "Display: " + display.toString());
                }
            }
        }

        // Remove known devices which are not in current display list
        for (HashMap.Entry<String, MiracastScreenDeviceEntry> entry : devices.entrySet()) {
            // After this loop currentDevices holds only new ids and deviceIdsToRemove holds known
            // ids no longer present; for example, known {2,3} and current {3,4} give remove {2}
            // and new {4}.
            String deviceId = entry.getKey();
            if (!currentDevices.containsKey(deviceId)) {
                activePresentations.containsKey(deviceId);
                deviceIdsToRemove.add(deviceId);
            }
            // Because the freshly built entry is discarded, a display that is still present keeps
            // its original entry object.
            currentDevices.remove(deviceId); // Remove this device since we already know about it
        }
        Set<String> unchagedDeviceIds = new HashSet<>(devices.keySet()); // make copy so that we can purge known devices and have two lists: unchanged(old list) and added/removed
        // Removal happens in this second loop because deleting from devices while iterating its
        // entrySet would throw ConcurrentModificationException; any presentation on a vanished
        // display is dismissed here.
        for (String deviceId : deviceIdsToRemove) {
            unchagedDeviceIds.remove(deviceId);
            devices.remove(deviceId);
            hidePresentation(deviceId);
        }

        // Add new devices
        if (currentDevices.size() > 0) {
            devices.putAll(currentDevices);
        }

        // Since unchanged ids count, listeners are notified on every rescan while any display is
        // known, even with no change; with no displays before or after, no call is made.
        if (deviceIdsToRemove.size() > 0 || currentDevices.size() > 0 || unchagedDeviceIds.size() > 0) {
            onMiracastDeviceListChanged(deviceIdsToRemove, currentDevices.keySet(), unchagedDeviceIds);
        }

    }
    //
    // END DisplayListener
    //

    //
    // START WifiDeviceListener
    //

    private final DevicesListener wifiDeviceListener = new DevicesListener() {
        @Override
        public void onDeviceListChanged(BaseDeviceManager deviceManager, Set<String> removedDeviceIds, Set<String> addedDeviceIds, Set<String> unchagedDeviceIds) {
            // Only events from the WiFi Direct manager update the pairing, but events from any
            // manager are still forwarded below.
            if (wifiP2PManager != null && wifiP2PManager == deviceManager) {
                // This is in support of a Miracast to WiFi Direct device ID mapping. This
                // will let us ignore devices that are logged by both the Miracast Display
                // manager and WiFi Direct manager where we only want to reference the Miracast
                // device so that if a device is connected via Miracast we do not send content via
                // WiFi Direct because it would in effect be trying to show on two devices at the
                // same time.
                if (addedDeviceIds != null) {
                    for (String wifiDirectDeviceId : addedDeviceIds) {
                        ScreenDeviceEntry newScreenDevice = wifiP2PManager.getDevice(wifiDirectDeviceId);
                        // A WiFi Direct id that is already paired is skipped; otherwise it is
                        // paired with the first Miracast display of the same name in HashMap
                        // order, if there is one.
                        if (newScreenDevice != null && !miracastDeviceIdsToWiFiDirectIds.containsValue(wifiDirectDeviceId)) {
                            String wifiDeviceName = newScreenDevice.getName();
                            for (Map.Entry<String, MiracastScreenDeviceEntry> entry : devices.entrySet()) {
                                String miracastDeviceId = entry.getKey();
                                MiracastScreenDeviceEntry deviceEntry = entry.getValue();
                                if (deviceEntry.getName().equals(wifiDeviceName)) {
                                    miracastDeviceIdsToWiFiDirectIds.put(miracastDeviceId, wifiDirectDeviceId);
                                    break;
                                }
                            }
                        }
                    }
                }

                if (removedDeviceIds != null) {
                    // Keys are collected first and removed afterwards so the map is not changed
                    // while its entrySet is being iterated.
                    Set<String> miracastDeviceIdsToUpdate = new HashSet<>();
                    for (Map.Entry<String, String> entry : miracastDeviceIdsToWiFiDirectIds.entrySet()) {
                        // unmapping WiFi Direct device
                        String miracastDeviceId = entry.getKey();
                        String wifiDirectDeviceId = entry.getValue();
                        if (removedDeviceIds.contains(wifiDirectDeviceId)) {
                            miracastDeviceIdsToUpdate.add(miracastDeviceId);
                        }
                    }
                    for (String miracastDeviceId : miracastDeviceIdsToUpdate) {
                        miracastDeviceIdsToWiFiDirectIds.remove(miracastDeviceId);
                    }
                }
            }

            // Every change, paired or not, is announced again as this manager's own, so its
            // listeners also receive WiFi Direct ids.
            MiracastManager.this.onDeviceListChanged(removedDeviceIds, addedDeviceIds, unchagedDeviceIds);
        }

        // Presentation starts and connections reported by the WiFi Direct manager are not
        // forwarded.
        @Override
        public void onPrenestaionStarted(BaseDeviceManager deviceManager, String deviceId) {
            // doesn't start presentations
        }

        @Override
        public void onDeviceConnected(BaseDeviceManager deviceManager, String deviceId) {

        }
    };

    //
    // END WifiDeviceListener
    //

    //
    // PUBLIC API
    //
    @Override
    public void startDiscovery() {
        // Displays that are already attached are only picked up once a display event arrives or
        // refreshDeviceList is called.
        this.displayManager.registerDisplayListener(displayListener, null);
        this.wifiP2PManager.addListener(wifiDeviceListener);
        this.wifiP2PManager.startDiscovery();
    }

    @Override
    public void stopDiscovery() {
        // Undoes each registration made by startDiscovery; devices, pairings and presentations are
        // left as they are.
        this.displayManager.unregisterDisplayListener(displayListener);
        this.wifiP2PManager.removeListener(wifiDeviceListener);
        this.wifiP2PManager.stopDiscovery();
    }

    @Override
    public boolean hasDevices() {
        // Falls back to the WiFi Direct manager only when no Miracast display is known.
        boolean hasDevices = devices.size() > 0;
        if (!hasDevices && wifiP2PManager != null) {
            hasDevices = wifiP2PManager.hasDevices();
        }
        return hasDevices;
    }

    @Override
    public ScreenDeviceEntry getDevice(String deviceId) {
        // Only Miracast ids resolve here; a WiFi Direct id returns null even though getDevices
        // lists such entries.
        return this.devices.get(deviceId);
    }

    @Override
    public ArrayList<ScreenDeviceEntry> getDevices() {
        // Miracast entries come first, then WiFi Direct entries not paired with a display; for
        // example, display "5" named "TV" paired with WiFi Direct "w1", also named "TV", yields
        // one entry, the display.
        ArrayList<ScreenDeviceEntry> deviceList = new ArrayList<>();
        for (HashMap.Entry<String, MiracastScreenDeviceEntry> entry : devices.entrySet()) {
            deviceList.add(entry.getValue());
        }
        if (wifiP2PManager != null) {
            for (ScreenDeviceEntry wifiDeviceEntry : wifiP2PManager.getDevices()) {
                if (!miracastDeviceIdsToWiFiDirectIds.containsValue(wifiDeviceEntry.getId())) {
                    deviceList.add(wifiDeviceEntry);
                }
            }
        }
        return deviceList;
    }

    @Override
    public JSONObject getDeviceDescription(String deviceId) {
        JSONObject jsonObject = null;
        if (wifiP2PManager != null) {
            // The WiFi Direct manager is asked first, so the base class description is used only
            // when it returns null.
            jsonObject = wifiP2PManager.getDeviceDescription(deviceId);
        }
        if (jsonObject == null) {
            jsonObject = super.getDeviceDescription(deviceId);
        }
        return jsonObject;
    }

    @Override
    public JSONObject getDevicesDescription() {
        // Starts from the base class description and adds each unpaired WiFi Direct entry under
        // its own id; an entry whose put fails is skipped after its stack trace is printed.
        JSONObject jsonObject = super.getDevicesDescription();
        if (wifiP2PManager != null) {
            for (ScreenDeviceEntry wifiDeviceEntry : wifiP2PManager.getDevices()) {
                if (!miracastDeviceIdsToWiFiDirectIds.containsValue(wifiDeviceEntry.getId())) {
                    try {
                        jsonObject.put(wifiDeviceEntry.getId(), wifiDeviceEntry.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonObject;
    }

    @Override
    public boolean isDeviceConnected(String deviceId) {
        // True for a current Miracast id, or for a WiFi Direct id that has been paired with one.
        boolean isDeviceConnected = devices.containsKey(deviceId);
        if (!isDeviceConnected) {
            isDeviceConnected = miracastDeviceIdsToWiFiDirectIds.containsValue(deviceId);
        }
        return isDeviceConnected;
    }

    @Override
    public void connectDevice(PermissionActivity activity, String deviceId) {
        // Acts only for a WiFi Direct id that the WiFi Direct manager knows and no display is
        // paired with; Miracast ids, paired ids and unknown ids do nothing.
        if (!isDeviceConnected(deviceId) && wifiP2PManager != null) {
            ScreenDeviceEntry wifiDirectDeviceEntry = wifiP2PManager.getDevice(deviceId);
            if (wifiDirectDeviceEntry != null) {
                // Send the user to the cast settings where available, otherwise to the general settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.startActivityForResult(new Intent(Settings.ACTION_CAST_SETTINGS), 0);
                } else {
                    activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            }
        }
    }

    @Override
    public boolean hasActivePresentation() {
        return activePresentations.size() > 0;
    }

    @Override
    public boolean isPresentingOnDevice(String deviceId) {
        return activePresentations.containsKey(deviceId);
    }

    @Override
    public boolean showPresentation(PermissionActivity activity, String deviceId, RemotePresentation.ImageGalleryDatasource galleryDatasource) {
        boolean showing = false;

        // The id may be a Miracast id or a WiFi Direct id; a WiFi Direct id is translated through
        // the pairing map, and an unpaired one leaves deviceEntry null so false is returned.
        MiracastScreenDeviceEntry deviceEntry = this.devices.get(deviceId);
        if (deviceEntry == null) {
            for (Map.Entry<String, String> entry : this.miracastDeviceIdsToWiFiDirectIds.entrySet()) {
                String miracastDeviceId = entry.getKey();
                String wifiDirectDeviceId = entry.getValue();
                if (wifiDirectDeviceId.equals(deviceId)) {
                    deviceEntry = this.devices.get(miracastDeviceId);
                    break;
                }
            }
        }

        if (deviceEntry != null) {
            try {
                // A second call for the same display dismisses the presentation shown there before.
                hidePresentation(deviceEntry.getId());
                // show() runs onCreate, which builds the adapter that updateDataset and
                // updateViewPagerPosition need later.
                RemotePresentation presentation = new RemotePresentation(activity, deviceEntry.getDisplay(), galleryDatasource);
                presentation.show();
                // Stored under the Miracast id once shown, so isPresentingOnDevice and
                // hidePresentation need that id.
                this.activePresentations.put(deviceEntry.getId(), presentation);
                // Listeners get the id the caller passed, which may be the WiFi Direct id rather
                // than the key used in activePresentations.
                onPrenestaionStarted(deviceId);
                showing = true;
            } catch (Exception e) {
                // Any failure, for instance from show() on a display that has gone, leaves showing
                // false and stores nothing.
                e.printStackTrace();
            }
        }

        return showing;
    }

    @Override
    public void hidePresentations() {
        // Dismisses every presentation and clears the map only after the loop, since removing
        // entries inside it would break the iteration.
        for (HashMap.Entry<String, RemotePresentation> entry : activePresentations.entrySet()) {
            RemotePresentation remotePresentation = entry.getValue();
            remotePresentation.dismiss();
        }
        activePresentations.clear();
    }

    @Override
    public void hidePresentation(String deviceId) {
        // Expects a Miracast id; an id with no presentation is ignored.
        RemotePresentation remotePresentation = activePresentations.get(deviceId);
        if (remotePresentation != null) {
            remotePresentation.dismiss();
            activePresentations.remove(deviceId);
        }
    }

    @Override
    public void updateImagesDataset() {
        // A presentation whose display has left devices or is no longer valid is skipped rather
        // than updated.
        for (HashMap.Entry<String, RemotePresentation> entry : activePresentations.entrySet()) {
            String deviceId = entry.getKey();
            RemotePresentation remotePresentation = entry.getValue();
            MiracastScreenDeviceEntry deviceEntry = this.devices.get(deviceId);

            if (deviceEntry != null && deviceEntry.getDisplay().isValid() && remotePresentation != null) {
                // update dataset
                remotePresentation.updateDataset();
            }
        }
    }

    @Override
    public void updateViewPagerPosition(Integer position, boolean animated) {
        // Uses the same filtering as updateImagesDataset, and passes position unchanged to each
        // remaining presentation.
        for (HashMap.Entry<String, RemotePresentation> entry : activePresentations.entrySet()) {
            String deviceId = entry.getKey();
            RemotePresentation remotePresentation = entry.getValue();
            MiracastScreenDeviceEntry deviceEntry = this.devices.get(deviceId);

            if (deviceEntry != null && deviceEntry.getDisplay().isValid() && remotePresentation != null) {
                // update view pager position
                remotePresentation.updateViewPagerPosition(position, animated);
            }
        }
    }

    /**
     * Mirrors the WiFi Direct listener's pairing: a new display is paired with the first WiFi
     * Direct device of the same name, so a pair forms whichever side appears first.
     * updatedDeviceIds is passed on untouched.
     */
    private void onMiracastDeviceListChanged(Set<String> removedDeviceIds, Set<String> addedDeviceIds, Set<String> updatedDeviceIds) {
        if (wifiP2PManager != null) {
            if (addedDeviceIds != null) {
                for (String miracastDeviceId : addedDeviceIds) {
                    ScreenDeviceEntry newScreenDevice = devices.get(miracastDeviceId);
                    if (newScreenDevice != null && !miracastDeviceIdsToWiFiDirectIds.containsKey(miracastDeviceId)) {
                        String miracastDeviceName = newScreenDevice.getName();
                        for (ScreenDeviceEntry wifiDeviceEntry : wifiP2PManager.getDevices()) {
                            if (wifiDeviceEntry.getName().equals(miracastDeviceName)) {
                                miracastDeviceIdsToWiFiDirectIds.put(miracastDeviceId, wifiDeviceEntry.getId());
                                break;
                            }
                        }
                    }
                }
            }
            // A vanished display drops its pairing, so its WiFi Direct device shows up in listings
            // again.
            if (removedDeviceIds != null) {
                for (String miracastDeviceId : removedDeviceIds) {
                    miracastDeviceIdsToWiFiDirectIds.remove(miracastDeviceId);
                }
            }
        }
        // Notify the base class listeners
        onDeviceListChanged(removedDeviceIds, addedDeviceIds, updatedDeviceIds);

        // Call this last so that everything is setup properly
        if (addedDeviceIds != null) {
            for (String deviceId : addedDeviceIds) {
                onDeviceConnected(deviceId);
            }
        }
    }
}
