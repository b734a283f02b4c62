/*
 * Shared base for screen-device managers. It builds JSON descriptions of the devices a subclass
 * returns from getDevice and getDevices. It also maps between gallery positions, photo ids ("pid")
 * and photo JSON, using the datasource a subclass stores in galleryDatasource. Subclasses call the
 * protected on… methods to fan connection, presentation and list-change events out synchronously
 * to every registered DevicesListener, in set order.
 */
package com.gartevex.appycouple.externalscreens;

import com.gartevex.appycouple.helpers.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDeviceManager implements BaseDeviceManagerInterface {
    private static final String LOG_TAG = "BaseDeviceManager";

    /**
     * Stays null until a subclass assigns it, and while it is null every photo lookup returns 0,
     * -1 or null.
     */
    protected RemotePresentation.ImageGalleryDatasource galleryDatasource = null;
    protected Set<DevicesListener> deviceListListeners = new HashSet<DevicesListener>();

    /**
     * Returns null for an unknown id, otherwise {"deviceKey": id, "device": entry.toJSON()}.
     */
    @Override public JSONObject getDeviceDescription(String deviceId) {
        JSONObject jsonObject = null;
        ScreenDeviceEntry deviceEntry = getDevice(deviceId);
        if (deviceEntry != null) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceKey", deviceEntry.getId().toString());
                jsonObject.put("device", deviceEntry.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Keyed by device id, so each device gets one property holding its toJSON.
     */
    @Override public JSONObject getDevicesDescription() {
        JSONObject jsonObject = new JSONObject();
        for (ScreenDeviceEntry deviceEntry : getDevices()) {
            try {
                jsonObject.put(deviceEntry.getId(), deviceEntry.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * 0 means no photo: no datasource or data, an index outside the array, or a missing or
     * non-integer pid, all caught as JSONException and logged. With data [{"pid":17},{"pid":42}],
     * position 1 gives 42 and position 2 gives 0.
     */
    protected Integer getPhotoId(int position) {
        Integer pid = 0;
        JSONObject photo;
        try {
            if ((galleryDatasource != null) && (galleryDatasource.getGalleryData() != null)) {
                photo = galleryDatasource.getGalleryData().getJSONObject(position);
                if (photo != null) {
                    pid = photo.getInt("pid");
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }
        return pid;
    }

    /**
     * A missing or non-integer pid is logged and yields 0.
     */
    protected Integer getPhotoId(JSONObject photoInfo) {
        Integer pid = 0;
        try {
            pid = photoInfo.getInt("pid");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }
        return pid;
    }

    /**
     * A linear scan returns the first index whose pid equals photoId, or -1. Items that are not
     * objects or lack a pid are skipped. With the data above, 42 gives 1 and 99 gives -1.
     */
    protected Integer getPosition(int photoId) {
        Integer i = -1;
        if ((galleryDatasource != null) && (galleryDatasource.getGalleryData() != null)) {
            for (i = 0; i < galleryDatasource.getGalleryData().length(); i++) {
                try {
                    JSONObject jsonObject = galleryDatasource.getGalleryData().getJSONObject(i);
                    try {
                        Integer itemPid = jsonObject.getInt("pid");
                        if (itemPid.equals(photoId)) {
                            return i;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Resolves the id through getPosition and then fetches that item, returning null when the
     * datasource is missing or the id is not in the gallery.
     */
    protected JSONObject getPhotoInfo(Integer photoId) {
        JSONObject photoInfo = null;
        if ((galleryDatasource != null) && (galleryDatasource.getGalleryData() != null)) {
            Integer photoPosition = getPosition(photoId);
            if (photoPosition != -1) {
                try {
                    photoInfo = galleryDatasource.getGalleryData().getJSONObject(photoPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return photoInfo;
    }

    /**
     * Callback contract for manager events. The deviceManager argument identifies the source, and
     * removed or added sets may be null when nothing of that kind changed.
     */
    protected interface DevicesListener {
        void onDeviceConnected(BaseDeviceManager deviceManager, String deviceId);
        void onPrenestaionStarted(BaseDeviceManager deviceManager, String deviceId);
        void onDeviceListChanged(BaseDeviceManager deviceManager, Set<String> removedDeviceIds, Set<String> addedDeviceIds, Set<String> unchagedDeviceIds);
    }


    /**
     * Because listeners are kept in a set, adding the same listener twice leaves one registration.
     */
    protected void addListener(DevicesListener listener) {
        if (!deviceListListeners.contains(listener))
            deviceListListeners.add(listener);
    }

    protected void removeListener(DevicesListener listener) {
        if (deviceListListeners.contains(listener))
            deviceListListeners.remove(listener);
    }

    protected void onPrenestaionStarted(String deviceId) {
        for (DevicesListener deviceListener : deviceListListeners) {
            deviceListener.onPrenestaionStarted(this, deviceId);
        }
    }

    protected void onDeviceConnected(String deviceId) {
        for (DevicesListener deviceListener : deviceListListeners) {
            deviceListener.onDeviceConnected(this, deviceId);
        }
    }

    protected void onDeviceListChanged(Set<String> removedDeviceIds, Set<String> addedDeviceIds, Set<String> unchagedDeviceIds) {
        for (DevicesListener deviceListener : deviceListListeners) {
            deviceListener.onDeviceListChanged(this, removedDeviceIds, addedDeviceIds, unchagedDeviceIds);
        }
    }

}
