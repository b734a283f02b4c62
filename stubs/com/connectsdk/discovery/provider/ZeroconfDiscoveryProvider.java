// Stand-in for ConnectSDK's ZeroconfDiscoveryProvider: browses _airplay._tcp with JmDNS bound to
// the device's Wi-Fi address and reports the services found, changed and removed.
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ZeroconfDiscoveryProvider implements DiscoveryProvider {
    static final String SERVICE_TYPE = "_airplay._tcp.local.";

    protected Context context;
    protected InetAddress srcAddress;
    protected boolean isRunning;
    protected JmDNS jmdns;
    private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<DiscoveryProviderListener>();

    public ZeroconfDiscoveryProvider(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        listeners.add(listener);
    }

    protected JmDNS createJmDNS() throws IOException {
        return JmDNS.create(srcAddress);
    }

    @Override
    public synchronized void start() {
        if (isRunning)
            return;
        isRunning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                synchronized (ZeroconfDiscoveryProvider.this) {
                    try {
                        srcAddress = wifiAddress();
                        jmdns = createJmDNS();
                        if (jmdns != null)
                            jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
                    } catch (IOException e) {
                        Log.e(Util.T, "Zeroconf discovery cannot start", e);
                    }
                }
            }
        }).start();
    }

    @Override
    public synchronized void stop() {
        isRunning = false;
        if (jmdns != null)
            jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);
    }

    @Override
    public synchronized void rescan() {
        if (jmdns != null) {
            jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);
            jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
        }
    }

    private InetAddress wifiAddress() throws IOException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0)
            return null;
        return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
    }

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
        }

        @Override public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            if (info.getInet4Addresses().length == 0)
                return;
            for (DiscoveryProviderListener listener : listeners)
                listener.onServiceAdded(ZeroconfDiscoveryProvider.this, info.getQualifiedName(), info.getName(), info.getInet4Addresses()[0].getHostAddress(), info.getPort());
        }

        @Override public void serviceRemoved(ServiceEvent event) {
            for (DiscoveryProviderListener listener : listeners)
                listener.onServiceRemoved(ZeroconfDiscoveryProvider.this, event.getInfo().getQualifiedName());
        }
    };
}
