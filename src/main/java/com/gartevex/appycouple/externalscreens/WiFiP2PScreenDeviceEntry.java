/*
 * Wraps a WifiP2pDevice as a ScreenDeviceEntry, using the device address as both id and hostname
 * and the device name as the display name. The wrapped device can be replaced through
 * updateWithWifiP2PDevice, so an entry keeps its identity across scans while its details refresh.
 */
package com.gartevex.appycouple.externalscreens;

import android.net.wifi.p2p.WifiP2pDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiP2PScreenDeviceEntry implements ScreenDeviceEntry {

    WifiP2pDevice wifiP2Pdisplay;

    public WiFiP2PScreenDeviceEntry(WifiP2pDevice wifiP2Pdisplay) {
        updateWithWifiP2PDevice(wifiP2Pdisplay);
    }

    public void updateWithWifiP2PDevice(WifiP2pDevice wifiP2Pdisplay) {
        this.wifiP2Pdisplay = wifiP2Pdisplay;
    }

    @Override
    public String getId() {
        // Get MAC address of device since it uniquely identifies.
        String deviceId = "0";
        // With no wrapped device the id is "0", the name is empty and the hostname is empty.
        if (wifiP2Pdisplay != null) {
            deviceId = wifiP2Pdisplay.deviceAddress;
        }
        return deviceId;
    }

    @Override
    public String getName() {
        String name = "";
        if (wifiP2Pdisplay != null) {
            name = wifiP2Pdisplay.deviceName;
        }
        return name;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("displayname", getName());
            jsonObject.put("hostname", getHostname());
            // Port is always the literal string "undefined".
            jsonObject.put("port", "undefined");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public WifiP2pDevice getWifiP2PDevice() {
        return wifiP2Pdisplay;
    }

    private String getHostname() {
        // use device address as the hostname
        String hostName = "";
        if (wifiP2Pdisplay != null) {
            hostName = wifiP2Pdisplay.deviceAddress;
        }
        return hostName;
    }
}
