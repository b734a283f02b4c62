/*
 * Tracks AirPlay receivers found by Connect SDK zeroconf discovery, connects to them, and sends
 * the currently viewed gallery photo to every connected receiver. The discovery listener keeps the
 * devices map up to date, matching entries by friendly name, and reports each change through the
 * base class listeners. Each entry's device listener moves ready, disconnect, pairing and failure
 * events onto the main thread, where the pairing dialog is shown or dismissed. showPresentation
 * stores the gallery datasource that updateViewPagerPosition later uses to turn a pager position
 * into a photo, and the image cache listener resends the photo once a fresh download of the
 * current one arrives. A presentation only starts on a device that is already connected, so
 * connectDevice has to succeed first.
 */
package com.gartevex.appycouple.externalscreens;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.PairingDialog;
import com.connectsdk.discovery.DPDiscoveryManager;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.DPZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.RemoteImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AirplayManager extends BaseDeviceManager {

    private static final String LOG_TAG = "AirplayManager";
    /**
     * Lazily created single instance, built through get and getSync.
     */
    private static AirplayManager _instance   = null;

    /**
     * Holds the dialog opened by showPairingDialog until hidePairingDialog dismisses it and sets
     * this back to null.
     */
    protected Dialog pairingDialog;
    private Context context;
    private DiscoveryManager discoveryManager;

    /**
     * Registers the image cache listener, then initialises discovery with the context before the
     * DiscoveryManager instance is fetched. Only AirPlayService is registered, through the
     * DPZeroconfDiscoveryProvider. Discovery is configured here but does not run until
     * startDiscovery is called.
     */
    private AirplayManager(Context context) {
        this.context = context;

        RemoteImageCache.get().addImageListener(loadImageTaskListener);

        DPDiscoveryManager.init(context);
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.registerDeviceService(AirPlayService.class, DPZeroconfDiscoveryProvider.class);
        discoveryManager.addListener(discoveryManagerListener);
    }


    /**
     * Returns the already built instance without locking, and falls back to the synchronized
     * getSync only while _instance is still null.
     */
    protected static AirplayManager get() {
        if (_instance == null) {
            _instance = getSync();
        }
        return _instance;
    }

    /**
     * Re-checks _instance under the class lock, so concurrent first callers construct only one
     * manager. It uses the application context, not an activity's.
     */
    private static synchronized AirplayManager getSync() {
        if (_instance == null) _instance = new AirplayManager(MainApplication.get().getApplicationContext());
        return _instance;
    }

    @Override public void startDiscovery() {
        discoveryManager.start();
    }
    @Override public void stopDiscovery() {
        discoveryManager.stop();
    }

    /**
     * Counts every known device, connected or not.
     */
    @Override public boolean hasDevices() {
        return (devices.size() > 0);
    }

    /**
     * Returns null for an id that discovery has not reported or has since removed.
     */
    @Override public ScreenDeviceEntry getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    /**
     * Copies the map values into a new list, whose order follows HashMap iteration and is
     * therefore unspecified.
     */
    @Override public ArrayList<ScreenDeviceEntry> getDevices() {
        ArrayList<ScreenDeviceEntry>  deviceList = new ArrayList<ScreenDeviceEntry>();
        for (Map.Entry<String, AirplayScreenDeviceEntry> entry : devices.entrySet()) {
            deviceList.add(entry.getValue());
        }
        return deviceList;
    }

    @Override public void refreshDeviceList() {
    }


    /**
     * An unknown id reports false rather than failing.
     */
    @Override public boolean isDeviceConnected(String deviceId) {
        AirplayScreenDeviceEntry airplayDevice = (AirplayScreenDeviceEntry)getDevice(deviceId);
        if (airplayDevice != null) {
            return airplayDevice.isConnected();
        } else {
            return false;
        }
    }


    /**
     * An unknown id is ignored. The activity is stored first because showPairingDialog needs it if
     * the device asks for pairing. The connection result arrives later through the entry's
     * deviceListener, not through a return value.
     */
    @Override public void connectDevice(PermissionActivity activity, String deviceId) {
        AirplayScreenDeviceEntry airplayDevice = (AirplayScreenDeviceEntry)getDevice(deviceId);
        if (airplayDevice != null) {
            airplayDevice.setActivity(activity);
            airplayDevice.connect();
        }
    }

    @Override public boolean hasActivePresentation() {
        return activeDevices.size() > 0;
    }



    @Override public boolean isPresentingOnDevice(String deviceId) {
        return activeDevices.contains(deviceId);
    }

    /**
     * Returns false for an unknown or unconnected device. On success it replaces the single
     * datasource shared by all devices, marks the id active and notifies listeners. No photo is
     * sent here; the first one goes out on the next updateViewPagerPosition.
     */
    @Override
    public boolean showPresentation(  PermissionActivity fromActivity, String deviceId, RemotePresentation.ImageGalleryDatasource galleryDatasource) {
        boolean isStarted = false;
        AirplayScreenDeviceEntry airplayDevice = devices.get(deviceId);
        if (airplayDevice != null) {
            if (airplayDevice.isConnected()) {
                this.galleryDatasource = galleryDatasource;

                activeDevices.add(deviceId);
                onPrenestaionStarted(deviceId);
                isStarted = true;
            }
        }
        return isStarted;
    }

    /**
     * Walks every known device, not only the active ones, so each connected device is stopped and
     * disconnected. activeDevices is then cleared as well, because hidePresentation leaves ids of
     * unconnected devices in place.
     */
    @Override public void hidePresentations() {
        for (Map.Entry<String, AirplayScreenDeviceEntry> entry : devices.entrySet()) {
            hidePresentation(entry.getKey());
        }
        activeDevices.clear();

    }

    /**
     * Only a connected device is handled. It leaves activeDevices before the stop command is sent,
     * and it is disconnected whether the stop succeeds or fails. Without an AirPlay service the
     * device is neither stopped nor disconnected.
     */
    @Override
    public void hidePresentation(String deviceId) {
        final AirplayScreenDeviceEntry airplayDevice = (AirplayScreenDeviceEntry)getDevice(deviceId);
        if ((airplayDevice != null) && (airplayDevice.isConnected())) {
            activeDevices.remove(airplayDevice.getId());

            AirPlayService service = airplayDevice.getService();
            if (service != null) {
                service.stop(new ResponseListener<Object>() {
                    @Override public void onSuccess(Object object) {
                        airplayDevice.disconnect();
                    }
                    @Override public void onError(ServiceCommandError error) {
                        airplayDevice.disconnect();
                    }
                });
            }

        }
    }

    @Override public void updateImagesDataset() {
    }

    /**
     * Photo id last selected by the pager, read by the image cache listener. It stays 0, the int
     * default, until a position resolves to a photo.
     */
    int currentPhotoId;

    /**
     * A position that resolves to photo id 0 is ignored: no datasource, an index out of range, or
     * a missing pid. For position 4 the photo at 5 is requested first, then the one at 4, and then
     * photo 4 is shown if it is already cached. Otherwise the cache listener shows it when the
     * download finishes. At the last position, position + 1 resolves to 0 and nothing is loaded
     * for it.
     */
    @Override public void updateViewPagerPosition(Integer position, boolean isPageScrolling) {
        Integer photoId = getPhotoId(position);
        if (photoId != 0) {
            currentPhotoId = photoId;

            //def. next photo
            forceImageLoading(position + 1);
            //current photo
            forceImageLoading(position);

            displayPhoto(currentPhotoId);
        }
    }


    private void displayPhoto(Integer photoId) {
        String fileToShow = RemoteImageCache.get().getCachedImageFullFilename(photoId);
        if (fileToShow == null)
            return;
        File fileToSend = new File(fileToShow);
        if ((fileToSend == null) || (!fileToSend.exists()))
            return;
        String fileToSendUri = Uri.fromFile(fileToSend).toString();

        for (Map.Entry<String, AirplayScreenDeviceEntry> entry : devices.entrySet()) {
            AirplayScreenDeviceEntry airplayDevice = entry.getValue();
            if (airplayDevice.isConnected()) {
                AirPlayService airplayService = (AirPlayService) airplayDevice.device.getServiceByName("AirPlay");
                if (airplayService != null) {
                    airplayService.displayImage(fileToSendUri, null, null, null, null, new MediaPlayer.LaunchListener() {
                        @Override public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                        }
                        @Override public void onError(ServiceCommandError error) {
                        }
                    });
                }
            }
        }

    }



    /**
     * Turns a position into the photo's JSON through getPhotoId and then getPhotoInfo, a linear
     * scan. It skips positions with no photo and ids not found in the gallery.
     */
    private void forceImageLoading(Integer position) {
        Integer photoId = getPhotoId(position);
        if (photoId != 0) {
            JSONObject photoInfo = getPhotoInfo(photoId);
            if (photoInfo != null) {
                RemoteImageCache.get().loadImageFromServerIfNeeded(photoInfo, true);
            }
        }
    }

    /**
     * Reacts only to bitmaps that were freshly downloaded, and only for the photo the pager
     * currently shows. A cache hit is skipped because displayPhoto already found that file when
     * the position changed.
     */
    private RemoteImageCache.RemoteImageCacheListener loadImageTaskListener = new RemoteImageCache.RemoteImageCacheListener() {
        @Override public void onAddToQueued(JSONObject photoInfo) {
        }
        @Override public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean isBitmapFromCache) {
            if ((photoInfo != null) && (!isBitmapFromCache)) {
                Integer photoId = getPhotoId(photoInfo);
                if (currentPhotoId == photoId) {
                    displayPhoto(currentPhotoId);
                }
            }
        }
        @Override public void onFailure(JSONObject photoInfo, Throwable throwable) {
        }
    };




    /*
     * discovery manager listener
     */
    private final DiscoveryManagerListener discoveryManagerListener = new DiscoveryManagerListener() {

        // Matching is by friendly name, not id, so a re-announced device reuses its existing
        // entry. Two devices with the same name share one entry; a device without a name matches
        // none.
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            Log.d("AirplayManager", "bonjour serviceAdded" + device);

            // The id snapshot is taken before any insert. For map {A}: a new device B yields added
            // {B} and unchanged {A}, while a re-announced A yields added null and unchanged {A}.
            Set<String> unchagedDeviceIds = new HashSet<String>(devices.keySet());
            AirplayScreenDeviceEntry updatedDevice = null;
            AirplayScreenDeviceEntry newDevice = null;
            for (Map.Entry<String, AirplayScreenDeviceEntry> entry : devices.entrySet()) {
                AirplayScreenDeviceEntry airplayDevice = entry.getValue();
                if (device.getFriendlyName() != null && device.getFriendlyName().equals(airplayDevice.getName())) {
                    updatedDevice = airplayDevice;
                    break;
                }
            }
            if (updatedDevice != null) {
                // Swaps in the newly reported ConnectableDevice and attaches the entry's listener
                // to it. The map key stays the id stored when the entry was created.
                updatedDevice.updateWithDevice(device);
            } else {
                newDevice = new AirplayScreenDeviceEntry(device);
                devices.put(newDevice.getId(), newDevice);
            }

            Set<String> newDevicesId = null;
            if (newDevice != null) {
                newDevicesId = new HashSet<String>(Arrays.asList(newDevice.getId()));
            }
            onDeviceListChanged(null, newDevicesId, unchagedDeviceIds);
        }


        // Never creates an entry. A name with no match changes nothing, but listeners are still
        // told that all current ids are unchanged.
        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.d("AirplayManager", "bonjour serviceUpdated" + device);

            Set<String> unchagedDeviceIds = new HashSet<String>(devices.keySet());
            AirplayScreenDeviceEntry updatedDevice = null;
            for (Map.Entry<String, AirplayScreenDeviceEntry> entry : devices.entrySet()) {
                AirplayScreenDeviceEntry airplayDevice = entry.getValue();
                if (device.getFriendlyName() != null && device.getFriendlyName().equals(airplayDevice.getName())) {
                    updatedDevice = airplayDevice;
                    break;
                }
            }
            if (updatedDevice != null) {
                updatedDevice.updateWithDevice(device);
            }

            onDeviceListChanged(null, null, unchagedDeviceIds);
        }


        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.d("AirplayManager", "bonjour serviceRemoved" + device);

            AirplayScreenDeviceEntry removedDevice = null;
            // A device without a friendly name matches no entry, so nothing is removed and no
            // listener is notified.
            String removedDeviceName = device.getFriendlyName();
            if (removedDeviceName != null) {
                for (Map.Entry<String, AirplayScreenDeviceEntry> entry : devices.entrySet()) {
                    AirplayScreenDeviceEntry airplayDevice = entry.getValue();
                    if (removedDeviceName.equals(airplayDevice.getName())) {
                        removedDevice = airplayDevice;
                        break;
                    }
                }
            }

            if (removedDevice != null) {
                // Hidden while still known, so its service is stopped and it leaves activeDevices.
                hidePresentation(removedDevice.getId());
                devices.remove(removedDevice.getId());

                // Taken after the removal, so the unchanged set excludes the removed id.
                Set<String> unchagedDeviceIds = new HashSet<String>(devices.keySet());
                onDeviceListChanged(new HashSet<String>(Arrays.asList(removedDevice.getId())), null, unchagedDeviceIds);

            }

        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        }
    };



    /**
     * Known receivers, keyed by the ConnectableDevice id at the time each entry was inserted.
     */
    private final Map<String, AirplayScreenDeviceEntry> devices = new HashMap<String, AirplayScreenDeviceEntry>();
    /**
     * Ids on which showPresentation succeeded and which have not been hidden since.
     */
    private final Set<String> activeDevices = new HashSet<String>();

    /**
     * Wraps a ConnectableDevice, which can be replaced when the same name is announced again,
     * together with the activity used for its pairing dialog.
     */
    private class AirplayScreenDeviceEntry implements ScreenDeviceEntry {
        private ConnectableDevice device;
        private PermissionActivity activity;

        /**
         * deviceListener is a field initialiser, so it is already set when updateWithDevice runs
         * here.
         */
        public AirplayScreenDeviceEntry(ConnectableDevice device) {
            updateWithDevice(device);
        }

        /**
         * Each new device object gets the same listener instance. The previous device object keeps
         * its registration.
         */
        public void updateWithDevice(ConnectableDevice device) {
            this.device = device;
            this.device.addListener(deviceListener);
        }

        @Override
        public String getId() {
            return device.getId();
        }

        @Override
        public String getName() {
            return device.getFriendlyName();
        }

        /**
         * Hostname becomes the text "undefined" when the device has no IP address, and port is
         * always "undefined".
         */
        @Override
        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("displayname", getName());
                jsonObject.put("hostname", getHostname() != null ? getHostname() : "undefined");
                jsonObject.put("port", "undefined");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }



        protected String getHostname() {
            return device.getIpAddress();
        }

        protected boolean isConnected() {
            return device.isConnected();
        }

        protected void connect(){
            device.connect();
        }

        protected void disconnect(){
            device.disconnect();
        }

        /**
         * Returns null when the device exposes no service named "AirPlay", and callers check for
         * that.
         */
        protected AirPlayService getService() {
            return (AirPlayService) device.getServiceByName("AirPlay");
        }

        protected void setActivity(PermissionActivity activity) {this.activity = activity;}
        protected PermissionActivity getActivity() {return activity;}


        /**
         * Forwards events to the manager, which re-posts them to the main thread. Capability
         * changes are ignored.
         */
        ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
            @Override
            public void onDeviceReady(ConnectableDevice device) {
                AirplayManager.this.onDeviceReady(AirplayScreenDeviceEntry.this);
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device) {
                AirplayManager.this.onDeviceDisconnected(AirplayScreenDeviceEntry.this);
            }

            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                AirplayManager.this.onPairingRequired(AirplayScreenDeviceEntry.this);
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                AirplayManager.this.onConnectionFailed(AirplayScreenDeviceEntry.this);
            }
        };

    }

    /**
     * Posted to the main looper so the dialog is touched on the UI thread, whatever thread the SDK
     * callback runs on.
     */
    protected void onDeviceDisconnected(final AirplayScreenDeviceEntry airplayDevice) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                hidePairingDialog();
            }
        } );
    }

    protected void onConnectionFailed(final AirplayScreenDeviceEntry airplayDevice) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                hidePairingDialog();
            }
        });
    }

    /**
     * Dismisses any pairing dialog, then reports the device id to the DevicesListener set as
     * connected.
     */
    protected void onDeviceReady(final AirplayScreenDeviceEntry airplayDevice) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                hidePairingDialog();
                onDeviceConnected(airplayDevice.getId());
            }
        } );
    }

    protected void onPairingRequired(final AirplayScreenDeviceEntry airplayDevice) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                showPairingDialog(airplayDevice);
            }
        });
    }

    /**
     * Builds the dialog for the activity stored by connectDevice. A null dialog is simply not
     * shown.
     */
    protected void showPairingDialog(AirplayScreenDeviceEntry airplayDevice) {
        pairingDialog = new PairingDialog(airplayDevice.getActivity(), airplayDevice.device).getPairingDialog(R.string.enter_pairing_code);
        if (pairingDialog != null)
            pairingDialog.show();
    }


    /**
     * Clearing the reference makes repeated calls harmless, as happens when several device events
     * each try to dismiss the dialog.
     */
    protected void hidePairingDialog() {
        if (pairingDialog != null) {
            pairingDialog.dismiss();
            pairingDialog = null;
        }
    }





}
