/*
 * Contract every screen-device manager fulfils: discovery control, device lookup and JSON
 * description, connection, starting and hiding presentations, and pushing the gallery position to
 * presenting screens. AirplayManager expects discovery, then connectDevice, then showPresentation
 * before updateViewPagerPosition sends anything.
 */
package com.gartevex.appycouple.externalscreens;

import com.gartevex.appycouple.PermissionActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public interface BaseDeviceManagerInterface {

    void startDiscovery();
    void stopDiscovery();

    ScreenDeviceEntry getDevice(String deviceId);
    JSONObject getDeviceDescription(String deviceId);
    boolean hasDevices();
    ArrayList<ScreenDeviceEntry> getDevices();
    JSONObject getDevicesDescription();

    void refreshDeviceList();
    boolean isDeviceConnected(String deviceId);
    void connectDevice(PermissionActivity activity, String deviceId);

    boolean isPresentingOnDevice(String deviceId);
    boolean hasActivePresentation();

    /**
     * Returns whether the presentation started. In AirplayManager that requires a known, connected
     * device.
     */
    boolean showPresentation(PermissionActivity fromActivity, String presentationDeviceId, RemotePresentation.ImageGalleryDatasource galleryDatasource);
    void hidePresentations();
    void hidePresentation(String deviceId);

    void updateImagesDataset();
    void updateViewPagerPosition(Integer currentItem, boolean isScrolling);
}
