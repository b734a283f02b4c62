// Stand-in for ConnectSDK's ConnectableDevice: a discovered device, its services and its
// connection state.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final String id;
    private String friendlyName;
    private String ipAddress;
    private int port;
    private boolean connected;
    private final Map<String, DeviceService> services = new ConcurrentHashMap<String, DeviceService>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();

    public ConnectableDevice(String id, String friendlyName, String ipAddress, int port) {
        this.id = id;
        update(friendlyName, ipAddress, port);
    }

    public void update(String friendlyName, String ipAddress, int port) {
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getId() { return id; }
    public String getFriendlyName() { return friendlyName; }
    public String getIpAddress() { return ipAddress; }
    public int getPort() { return port; }
    public boolean isConnected() { return connected; }

    public void addService(DeviceService service) {
        services.put(service.getServiceName(), service);
    }

    public DeviceService getServiceByName(String name) {
        return services.get(name);
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Sets connected and calls every listener's onDeviceReady at once, with no network; in
     * ConnectSDK, connect() connects the device's services and reports ready only after they
     * connect.
     */
    public void connect() {
        connected = true;
        for (ConnectableDeviceListener listener : listeners)
            listener.onDeviceReady(this);
    }

    public void disconnect() {
        connected = false;
        for (ConnectableDeviceListener listener : listeners)
            listener.onDeviceDisconnected(this);
    }

    @Override
    public String toString() {
        return friendlyName + " (" + ipAddress + ":" + port + ")";
    }
}
