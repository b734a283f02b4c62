// Stand-in for ConnectSDK's DiscoveryManager: runs the registered providers and turns what they
// find into ConnectableDevices for its listeners.
package com.connectsdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DeviceService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements DiscoveryProviderListener {
    protected static DiscoveryManager instance;

    protected Context context;
    protected boolean mSearching;
    protected List<DiscoveryProvider> discoveryProviders = new CopyOnWriteArrayList<DiscoveryProvider>();
    protected List<DiscoveryManagerListener> discoveryListeners = new CopyOnWriteArrayList<DiscoveryManagerListener>();
    protected WifiManager.MulticastLock multicastLock;

    private final Map<DiscoveryProvider, Class<? extends DeviceService>> serviceClasses = new ConcurrentHashMap<DiscoveryProvider, Class<? extends DeviceService>>();
    private final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<String, ConnectableDevice>();

    /**
     * Gives null while no instance has been set, where ConnectSDK's getInstance throws an Error
     * that asks for init first.
     */
    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public DiscoveryManager(Context context) {
        this.context = context;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock(Util.T);
        multicastLock.setReferenceCounted(true);
    }

    public void addListener(DiscoveryManagerListener listener) {
        discoveryListeners.add(listener);
    }

    /**
     * Registers only AirPlay over Zeroconf, where ConnectSDK's registers every service of its
     * default set.
     */
    public void registerDefaultDeviceTypes() {
        registerDeviceService(AirPlayService.class, ZeroconfDiscoveryProvider.class);
    }

    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<? extends DiscoveryProvider> discoveryClass) {
        // A second service for a provider class that is already registered is dropped here, where
        // ConnectSDK's adds it to that provider.
        for (DiscoveryProvider provider : discoveryProviders)
            if (provider.getClass() == discoveryClass)
                return;
        try {
            DiscoveryProvider provider = discoveryClass.getConstructor(Context.class).newInstance(context);
            provider.addListener(this);
            serviceClasses.put(provider, deviceClass);
            discoveryProviders.add(provider);
        } catch (Exception e) {
            Log.e(Util.T, "Cannot register " + discoveryClass, e);
        }
    }

    public void start() {
        if (mSearching)
            return;
        mSearching = true;
        multicastLock.acquire();
        for (DiscoveryProvider provider : discoveryProviders)
            provider.start();
    }

    public void stop() {
        if (!mSearching)
            return;
        mSearching = false;
        for (DiscoveryProvider provider : discoveryProviders)
            provider.stop();
        if (multicastLock.isHeld())
            multicastLock.release();
    }

    @Override
    public void onServiceAdded(final DiscoveryProvider provider, final String id, final String friendlyName, final String ipAddress, final int port) {
        Util.runOnUI(new Runnable() {
            @Override public void run() {
                ConnectableDevice device = devices.get(id);
                if (device != null) {
                    device.update(friendlyName, ipAddress, port);
                    for (DiscoveryManagerListener listener : discoveryListeners)
                        listener.onDeviceUpdated(DiscoveryManager.this, device);
                    return;
                }
                device = new ConnectableDevice(id, friendlyName, ipAddress, port);
                try {
                    device.addService(serviceClasses.get(provider).getConstructor(ConnectableDevice.class).newInstance(device));
                } catch (Exception e) {
                    Log.e(Util.T, "Cannot create the service of " + device, e);
                    return;
                }
                devices.put(id, device);
                for (DiscoveryManagerListener listener : discoveryListeners)
                    listener.onDeviceAdded(DiscoveryManager.this, device);
            }
        });
    }

    @Override
    public void onServiceRemoved(DiscoveryProvider provider, final String id) {
        Util.runOnUI(new Runnable() {
            @Override public void run() {
                ConnectableDevice device = devices.remove(id);
                if (device != null)
                    for (DiscoveryManagerListener listener : discoveryListeners)
                        listener.onDeviceRemoved(DiscoveryManager.this, device);
            }
        });
    }
}
