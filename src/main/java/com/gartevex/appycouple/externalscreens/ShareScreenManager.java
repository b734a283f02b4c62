/*
 * Routes screen sharing to two back ends and broadcasts what happens to the app as intents: a
 * Miracast manager, created only on API 17 and later, and an AirPlay manager. Queries mostly ask
 * Miracast first and fall back to AirPlay, while commands go to each back end that exists. Device
 * events from the managers arrive through the DevicesListener callbacks, are passed on to
 * registered listeners and become AirPlay-named broadcasts. A slideshow is started from a JSON
 * object and kept in a volatile field shared with a Timer thread. Each tick advances it one slide,
 * until it is stopped or its device is lost.
 */
package com.gartevex.appycouple.externalscreens;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.helpers.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareScreenManager implements BaseDeviceManager.DevicesListener {
    private static final String LOG_TAG = "ShareScreeenManager";

    /**
     * Single shared instance, created lazily by getSync on the first call to init or get.
     */
    private static ShareScreenManager _instance = null;

    /**
     * Listeners told about device changes. The set ignores duplicates, and they are called in
     * HashSet iteration order, which is unspecified.
     */
    private Set<ScreenDevicesListener> deviceListListeners;

    /**
     * Current slideshow, or null when none runs. It is volatile because the Timer thread reads it
     * while calls on the caller's thread replace or clear it, so readers copy it into a local once
     * per use.
     */
    private volatile SlideshowData slideshowData;

    /**
     * Timer driving slide changes, null while no slideshow plays; each start replaces it, so at
     * most one is kept here.
     */
    private Timer playTimer;

    // Miracast manager, only available on API 17+
    private MiracastManager miracastManager;

    // AirPlay manager
    private AirplayManager airplayManager;

    private ShareScreenManager(Context context) {
        this.deviceListListeners = new HashSet<>();

        this.playTimer = null;

        // Below API 17 miracastManager stays null, and every method below skips it through its
        // null check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Get the Miracast manager and listen to its events
            this.miracastManager = MiracastManager.get();
            this.miracastManager.addListener(this);
        }

        // Get the AirPlay manager and listen to its events
        this.airplayManager = AirplayManager.get();
        this.airplayManager.addListener(this);

        // Build the devices list
        refreshDeviceList();
    }

    // Initializer
    public static ShareScreenManager init() {
        // Same lazy creation as get; the unsynchronized check only skips the lock once the
        // instance exists.
        if (_instance == null) {
            _instance = getSync();
        }
        return _instance;
    }

    // Sync Getters
    public static ShareScreenManager get() {
        if (_instance == null) {
            _instance = getSync();
        }

        return _instance;
    }

    /**
     * Holds the class lock and checks again, so two threads racing through init or get create only
     * one instance. It is built with the application context rather than an activity's.
     */
    private static synchronized ShareScreenManager getSync() {
        if (_instance == null) {
            _instance = new ShareScreenManager(MainApplication.get().getApplicationContext());
        }

        return _instance;
    }

    /**
     * Start devices discovey on the network
     */
    public void startDiscovery() {
        if (this.airplayManager != null) {
            this.airplayManager.startDiscovery();
        }
        if (this.miracastManager != null) {
            this.miracastManager.startDiscovery();
        }
    }

    /**
     * Stop devices discovery on the network
     */
    public void stopDiscovery() {
        if (this.airplayManager != null) {
            this.airplayManager.stopDiscovery();
        }
        if (this.miracastManager != null) {
            this.miracastManager.stopDiscovery();
        }
    }

    /**
     * Check if we have discovered at least one device that supports Miracast or AirPlay
     */
    public boolean hasDevices() {
        // True if either back end reports a device; AirPlay is asked even when Miracast already
        // said yes.
        boolean hasDevices = false;
        if (this.miracastManager != null) {
            hasDevices = this.miracastManager.hasDevices();
        }
        if (this.airplayManager != null) {
            hasDevices |= this.airplayManager.hasDevices();
        }
        return hasDevices;
    }

    /**
     * Returns a JSON representation of the found device, or an empty object if it is unknown
     */
    protected JSONObject getDeviceDescription(String key) {
        JSONObject deviceDescription = null;
        // Miracast is asked first, and AirPlay only when Miracast returned nothing for the key.
        // Unknown keys give an empty object, so callers get no null from this method.
        if (this.miracastManager != null) {
            deviceDescription = this.miracastManager.getDeviceDescription(key);
        }
        if (deviceDescription == null && this.airplayManager != null) {
            deviceDescription = this.airplayManager.getDeviceDescription(key);
        }
        if (deviceDescription == null) {
            deviceDescription = new JSONObject();
        }
        return deviceDescription;
    }

    /**
     * Returns a JSON representation of all the discovered devices
     */
    protected JSONObject getDevicesDescription() {
        JSONObject devicesDescription = new JSONObject();
        if (this.miracastManager != null) {
            devicesDescription = this.miracastManager.getDevicesDescription();
        }
        if (this.airplayManager != null) {
            JSONObject airplayDevicesDescription = this.airplayManager.getDevicesDescription();
            // When Miracast gave an object, AirPlay entries are copied into it by key.
            // JSONObject.put replaces an existing value, so on a shared key the AirPlay entry
            // wins. With no Miracast object the AirPlay one is returned as it is.
            if (devicesDescription != null) {
                // Merge the AirPlay devices into the Miracast ones
                Iterator<String> airplayDeviceIterator = airplayDevicesDescription.keys();
                while (airplayDeviceIterator.hasNext()) {
                    String deviceKey = airplayDeviceIterator.next();
                    try {
                        devicesDescription.put(deviceKey, airplayDevicesDescription.get(deviceKey));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return devicesDescription;
            }
            devicesDescription = airplayDevicesDescription;
        }
        return devicesDescription;
    }

    /**
     * Returns the list of discovered devices
     */
    public ArrayList<ScreenDeviceEntry> getDevices() {
        ArrayList<ScreenDeviceEntry> deviceList = null;
        if (this.miracastManager != null) {
            deviceList = this.miracastManager.getDevices();
        }
        if (this.airplayManager != null) {
            ArrayList<ScreenDeviceEntry> airplayDeviceList = this.airplayManager.getDevices();
            if (deviceList != null) {
                // AirPlay entries are appended to the list Miracast returned, e.g. 2 Miracast
                // devices and 1 AirPlay device give a list of 3 with the Miracast ones first.
                deviceList.addAll(airplayDeviceList);
            } else {
                deviceList = airplayDeviceList;
            }
        }
        return deviceList;
    }

    /**
     * Rebuild the devices list
     */
    public void refreshDeviceList() {
        if (this.miracastManager != null) {
            this.miracastManager.refreshDeviceList();
        }
        if (this.airplayManager != null) {
            this.airplayManager.refreshDeviceList();
        }
    }

    /**
     * Check if the device specified by a key is connected
     */
    public boolean isDeviceConnected(String key) {
        boolean isDeviceConnected = false;
        if (this.miracastManager != null) {
            isDeviceConnected = this.miracastManager.isDeviceConnected(key);
        }
        // The key is looked up in Miracast first and in AirPlay second; the result is true if
        // either reports it connected.
        if (!isDeviceConnected && this.airplayManager != null) {
            isDeviceConnected = this.airplayManager.isDeviceConnected(key);
        }
        return isDeviceConnected;
    }

    /**
     * Connect a device specified by the key
     */
    public void connectDevice(PermissionActivity activity, String key) {
        // Both back ends get the request for the same key, whichever of them knows the device.
        if (this.miracastManager != null) {
            this.miracastManager.connectDevice(activity, key);
        }
        if (this.airplayManager != null) {
            this.airplayManager.connectDevice(activity, key);
        }
    }

    /**
     * Check if there is at least one active presentation on one of the devices
     */
    public boolean hasActivePresentation() {
        boolean hasActivePresentation = false;
        if (this.miracastManager != null) {
            hasActivePresentation = this.miracastManager.hasActivePresentation();
        }
        if (this.airplayManager != null) {
            // Like hasDevices, true if either back end reports a presentation.
            hasActivePresentation |= this.airplayManager.hasActivePresentation();
        }
        return hasActivePresentation;
    }

    /**
     * Check if there is an active presentation on a device specified by the key
     */
    public boolean isPresentingOnDevice(String key) {
        boolean isPresentingOnDevice = false;
        if (this.miracastManager != null) {
            isPresentingOnDevice = this.miracastManager.isPresentingOnDevice(key);
        }
        if (!isPresentingOnDevice && this.airplayManager != null) {
            isPresentingOnDevice = this.airplayManager.isPresentingOnDevice(key);
        }
        return isPresentingOnDevice;
    }

    /**
     * Show the presentation on the device
     */
    public void showPresentation(PermissionActivity activity, String key,
                                 RemotePresentation.ImageGalleryDatasource datasource, final SlideshowStartListener listener) {
        boolean result = false;
        if (this.miracastManager != null) {
            result = this.miracastManager.showPresentation(activity, key, datasource);
        }
        // AirPlay is tried only when Miracast did not start a presentation. The listener is called
        // synchronously before this method returns, with false if neither back end started one,
        // and is skipped when both managers are null.
        if (!result && this.airplayManager != null) {
            result = this.airplayManager.showPresentation(activity, key, datasource);
        }
        if ((this.miracastManager != null || this.airplayManager != null) && listener != null) {
            listener.onSlideshowStarted(key, result);
        }
    }

    /**
     * Hide all the active presentations
     */
    public void hidePresentations() {
        if (this.miracastManager != null) {
            this.miracastManager.hidePresentations();
        }
        if (this.airplayManager != null) {
            this.airplayManager.hidePresentations();
        }
    }

    /**
     * Hide the presentation specified by a key
     */
    public void hidePresentation(String key) {
        if (this.miracastManager != null) {
            this.miracastManager.hidePresentation(key);
        }
        if (this.airplayManager != null) {
            this.airplayManager.hidePresentation(key);
        }
    }

    /**
     * Update the images dataset for the active presentations
     */
    public void updateImagesDataset() {
        if (this.miracastManager != null) {
            this.miracastManager.updateImagesDataset();
        }
        if (this.airplayManager != null) {
            this.airplayManager.updateImagesDataset();
        }
    }

    /**
     * Set the current position in the view pager
     */
    public void updateViewPagerPosition(Integer position, boolean animate) {
        if (this.miracastManager != null) {
            this.miracastManager.updateViewPagerPosition(position, animate);
        }
        if (this.airplayManager != null) {
            this.airplayManager.updateViewPagerPosition(position, animate);
        }
    }

    /**
     * Add a new device listener
     */
    public void addListener(ScreenDevicesListener listener) {
        if (!this.deviceListListeners.contains(listener)) {
            this.deviceListListeners.add(listener);
        }
    }

    /**
     * Remove device listener
     */
    public void removeListener(ScreenDevicesListener listener) {
        if (this.deviceListListeners.contains(listener)) {
            this.deviceListListeners.remove(listener);
        }
    }

    // ----- BaseDeviceManager.DevicesListener interface implementation
    // ----- States changes delegates

    @Override
    public void onDeviceListChanged(BaseDeviceManager deviceManager, Set<String> removedDevices,
                                    Set<String> addedDevices, Set<String> unchangedDevices) {
        // Registered listeners hear of the change before any broadcast is sent.
        for (ScreenDevicesListener deviceListener : this.deviceListListeners) {
            deviceListener.onDeviceListChanged(removedDevices, addedDevices);
        }

        // Each new device is announced with its full description from getDeviceDescription.
        if (addedDevices != null) {
            for (String addedDevice : addedDevices) {
                sendAirplayDeviceFound(addedDevice);
            }
        }

        // If the device showing the slideshow vanished, the timer stops and a stopped broadcast
        // goes out. Then the data is cleared, presentations are hidden and a disconnect broadcast
        // is sent, all before the lost broadcasts below.
        if (slideshowData != null && removedDevices != null) {
            if (removedDevices.contains(slideshowData.deviceKey)) {
                stopAirplaySlideshow();
                disconnectAirplayDevice();
            }
        }

        if (removedDevices != null) {
            for (String removedDevice : removedDevices) {
                sendAirplayDeviceLost(removedDevice);
            }
        }

        // Devices still present are announced as found again, so a receiver gets a fresh
        // description of each one on every list change.
        if (unchangedDevices != null) {
            for (String unchangedDevice : unchangedDevices) {
                sendAirplayDeviceFound(unchangedDevice);
            }
        }
    }

    @Override
    public void onDeviceConnected(BaseDeviceManager deviceManager, String key) {
        for (ScreenDevicesListener deviceListener : this.deviceListListeners) {
            deviceListener.onDeviceConnected(key);
        }
    }

    @Override
    public void onPrenestaionStarted(BaseDeviceManager deviceManager, String key) {
        for (ScreenDevicesListener deviceListener : this.deviceListListeners) {
            deviceListener.onPrenestaionStarted(key);
        }
    }

    // ----- AirPlay

    public void listAirplayDevices() {
        // Sends one broadcast listing the devices of both back ends merged into one object.
        sendAirplayDevicesListed();
    }

    public void startAirplaySlideshow(PermissionActivity activity, JSONObject slideshowObj) {
        if (slideshowObj != null) {
            // The new data replaces a running slideshow's data before the presentation check, so a
            // running timer's next tick already reads the new device and photos.
            slideshowData = new SlideshowData();
            slideshowData.updateWithJSON(slideshowObj);

            // When not yet presenting, the listener runs inside showPresentation. On success it
            // broadcasts the start and starts the timer; on failure it clears the slideshow data
            // and starts no timer.
            if (!isPresentingOnDevice(slideshowData.deviceKey)) {
                showPresentation(activity, slideshowData.deviceKey, slideshowData, new ShareScreenManager.SlideshowStartListener() {
                    @Override
                    public void onSlideshowStarted(String deviceKey, boolean result) {
                        if (!result) {
                            slideshowData = null;
                        } else {
                            sendAirplaySlideshowStarted(slideshowData.deviceKey);
                            startSlideshowPlaying();
                        }
                    }
                });
            } else {
                // The device's presentation is shown again with the new slideshow's data (a
                // display's earlier one is dismissed). It jumps to the first slide without
                // animation, reloads the images and restarts the timer.
                showPresentation(activity, slideshowData.deviceKey, slideshowData, null);
                updateViewPagerPosition(0, false);
                updateImagesDataset();
                startSlideshowPlaying();

            }
        }
    }

    public void stopAirplaySlideshow() {
        if (slideshowData != null) {
            // Only the timer is stopped. The data and presentation stay, so the slideshow's device
            // is still known to a later disconnect or start.
            stopSlideshowPlaying();

            sendAirplaySlideshowStopped();
        }
    }

    public void disconnectAirplayDevice() {
        if (slideshowData != null) {
            // The key is kept in a local because the disconnect broadcast is sent after the field
            // is cleared.
            String deviceKey = slideshowData.deviceKey;

            stopSlideshowPlaying();

            slideshowData = null;

            // Both back ends are asked to hide all presentations, not only the one on the
            // slideshow's device.
            hidePresentations();

            sendAirplayDeviceDisconnected(deviceKey);
        }
    }

    private void startSlideshowPlaying() {
        // Cancels any earlier timer so only one ticks at a time.
        stopSlideshowPlaying();

        Timer newPlayTimer = new Timer();
        // The first tick comes after duration ms and then one every duration ms, so with the
        // default 5000 the first slide change is at 5 s. slideshowData must be set before this
        // call, and a duration of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        newPlayTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. While the device is not presenting, the
                // tick only refreshes the device list and keeps firing until the slideshow is
                // stopped. The data is read once, as a disconnect may clear it meanwhile.
                SlideshowData data = slideshowData;
                if (data == null) {
                    return;
                }
                if (isPresentingOnDevice(data.deviceKey)) {
                    onNewSlideLoop();
                } else {
                    refreshDeviceList();
                }
            }
        }, slideshowData.duration, slideshowData.duration);

        // Stored only after scheduling succeeded, so a failed schedule leaves the field null.
        playTimer = newPlayTimer;
    }

    private void stopSlideshowPlaying() {
        // cancel drops pending ticks while letting a running one finish, and purge removes
        // cancelled tasks from the queue. Nulling the field makes a second stop do nothing.
        if (playTimer != null) {
            playTimer.cancel();
            playTimer.purge();
            playTimer = null;
        }
    }

    private void onNewSlideLoop() {
        // Read once, as a disconnect on the main thread may clear the field during a tick.
        SlideshowData slideshowData = this.slideshowData;
        if (slideshowData != null) {
            // With 3 photos the position goes 0, 1, 2, 0, and so on. With an empty or unreadable
            // (null) gallery the timer is stopped and no slide changes.
            if (slideshowData.galleryData != null && slideshowData.currentPosition < (slideshowData.galleryData.length() - 1)) {
                slideshowData.currentPosition++;
                updateViewPagerPosition(slideshowData.currentPosition, true);
            } else if (slideshowData.galleryData != null && slideshowData.galleryData.length() > 0) {
                slideshowData.currentPosition = 0;
                updateViewPagerPosition(slideshowData.currentPosition, true);
            } else {
                // When reached from a tick, this cancels the timer from its own thread: the
                // current tick ends and no more follow.
                stopSlideshowPlaying();
            }
        }
    }

    private void sendAirplayDevicesListed() {
        String action = "AirplayDevicesListed";
        JSONObject data = this.getDevicesDescription();
        if (data != null) {
            sendBroadcastNotification(action, data);
        }
    }

    private void sendAirplaySlideshowStarted(String deviceKey) {
        String action = "AirplaySlideshowStarted";
        JSONObject data = new JSONObject();
        // A JSONException is ignored, so the broadcast still goes out, with an empty object.
        try {
            data.put("deviceKey", deviceKey);
        } catch (JSONException e) {
        }

        sendBroadcastNotification(action, data);
    }

    private void sendAirplaySlideshowStopped() {
        String action = "AirplaySlideshowStopped";
        // The stopped broadcast carries an empty object, so it does not name the device.
        JSONObject data = new JSONObject();

        sendBroadcastNotification(action, data);
    }

    private void sendAirplayDeviceDisconnected(String deviceKey) {
        String action = "AirplayDeviceDisconnected";
        JSONObject data = new JSONObject();
        try {
            data.put("deviceKey", deviceKey);
        } catch (JSONException e) {
        }

        sendBroadcastNotification(action, data);
    }

    private void sendAirplayDeviceFound(String deviceKey) {
        String action = "AirplayDeviceFound";
        // For a key neither back end knows, getDeviceDescription returns an empty object, and the
        // found broadcast then carries no device fields.
        JSONObject data = this.getDeviceDescription(deviceKey);
        if (data != null) {
            sendBroadcastNotification(action, data);
        }
    }

    private void sendAirplayDeviceLost(String deviceKey) {
        String action = "AirplayDeviceLost";
        // A lost device is described only by its key, not by a full description.
        JSONObject data = new JSONObject();
        try {
            data.put("deviceKey", deviceKey);
        } catch (JSONException e) {
        }

        sendBroadcastNotification(action, data);
    }

    // ----- Broadcast notifications

    private void sendBroadcastNotification(String action, JSONObject data) {

        Log.d(LOG_TAG, "Sending broadcast notification [" + action + "] [" + data + "]");

        // Every notification is one broadcast with the generic ACTION_MAIN action. The event name
        // goes in the action extra and the payload, as a JSON string, in the data extra. data must
        // not be null, as toString is called on it.
        MainApplication.get().sendBroadcast(new Intent(Intent.ACTION_MAIN)
                .putExtra("action", action)
                .putExtra("data", data.toString()));
    }

    // ----- ScreenDevicesListener

    public interface ScreenDevicesListener {

        /**
         * Called when device list was changed
         */
        void onDeviceListChanged(Set<String> removedDevices, Set<String> addedDevices);

        /**
         * Called when device was connected
         */
        void onDeviceConnected(String key);

        /**
         * Called when presentation was started on the device specified by the key
         */
        void onPrenestaionStarted(String key);
    }

    // ----- SlideshowStartListener

    public interface SlideshowStartListener {
        /**
         * Called when showPresentation finished its execution,
         * passes the result for determining if the slideshow started successfully or not
         */
        void onSlideshowStarted(String deviceKey, boolean result);
    }

    // ----- SlideshowData

    protected class SlideshowData implements RemotePresentation.ImageGalleryDatasource {
        /**
         * Key of the target device, taken from the device field; the constructor's value stays if
         * that field is missing.
         */
        String deviceKey;
        /**
         * Photo entries whose count sets the number of slides. It is null when the photos value
         * could not be parsed as an array.
         */
        JSONArray galleryData;

        /**
         * Milliseconds between slides, used as both the delay and the period of the Timer.
         */
        Integer duration;
        String transition;

        /**
         * Index of the shown slide, from 0 to galleryData.length() - 1. Each new object starts at
         * 0, and updateWithJSON leaves it unchanged.
         */
        Integer currentPosition;

        protected SlideshowData() {
            deviceKey = "0";
            galleryData = new JSONArray();
            duration = 5000;
            transition = "none";
            currentPosition = 0;
        }

        protected void updateWithJSON(JSONObject object) {
            try {
                // The device field is required: if it is missing, getString throws, the outer
                // catch skips every later field, and the constructor's defaults all stay.
                deviceKey = object.getString("device");

                // Cleared before parsing, so a bad photos value leaves null rather than the
                // default empty array, and onNewSlideLoop then stops the timer on its first tick.
                galleryData = null;
                try {
                    galleryData = new JSONArray(object.getString("photos"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A non-numeric duration makes getInt throw into the outer catch, so transition is
                // then not read.
                if (object.has("duration")) {
                    duration = object.getInt("duration");
                }

                if (object.has("transition")) {
                    transition = object.getString("transition");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ----- ImageGalleryDatasource impl

        @Override
        public JSONArray getGalleryData() {
            // Returns the field itself, so the presentation sees the very array this object holds,
            // or null.
            return galleryData;
        }
    }

}
