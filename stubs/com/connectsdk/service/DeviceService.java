// Stand-in for ConnectSDK's DeviceService: a named service of a ConnectableDevice.
package com.connectsdk.service;

import com.connectsdk.device.ConnectableDevice;

public abstract class DeviceService {
    public enum PairingType { NONE, PIN_CODE }

    protected final ConnectableDevice device;

    protected DeviceService(ConnectableDevice device) {
        this.device = device;
    }

    public abstract String getServiceName();
}
