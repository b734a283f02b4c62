// Stand-in for ConnectSDK's ZeroconfDiscoveryProvider: browses _airplay._tcp with JmDNS bound to
// the device's Wi-Fi address and reports the services found (once each, whenever they were
// announced), changed and removed.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ZeroconfDiscoveryProvider implements DiscoveryProvider {
    /**
     * Only this type is browsed, whatever services were registered, where ConnectSDK's provider
     * browses the types of the services registered with it.
     */
    static final String SERVICE_TYPE = "_airplay._tcp.local.";
    static final long RESOLVE_TIMEOUT = 5000;

    protected Context context;
    protected InetAddress srcAddress;
    protected boolean isRunning;
    protected JmDNS jmdns;
    private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<DiscoveryProviderListener>();
    private final Map<String, String> reported = new ConcurrentHashMap<String, String>();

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
        reported.clear();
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

    /** Reports a resolved service once for each address and port that it has. */
    private void report(ServiceInfo info) {
        if (info == null || info.getInet4Addresses().length == 0)
            return;
        String address = info.getInet4Addresses()[0].getHostAddress();
        String where = address + ":" + info.getPort();
        if (where.equals(reported.put(info.getQualifiedName(), where)))
            return;
        for (DiscoveryProviderListener listener : listeners)
            listener.onServiceAdded(ZeroconfDiscoveryProvider.this, info.getQualifiedName(), info.getName(), address, info.getPort());
    }

    private final ServiceListener serviceListener = new ServiceListener() {
        /** Resolved off JmDNS's callback thread: a service announced before the listener came may get no serviceResolved. */
        @Override public void serviceAdded(final ServiceEvent event) {
            new Thread(new Runnable() {
                @Override public void run() {
                    report(event.getDNS().getServiceInfo(event.getType(), event.getName(), RESOLVE_TIMEOUT));
                }
            }).start();
        }

        @Override public void serviceResolved(ServiceEvent event) {
            report(event.getInfo());
        }

        @Override public void serviceRemoved(ServiceEvent event) {
            reported.remove(event.getInfo().getQualifiedName());
            for (DiscoveryProviderListener listener : listeners)
                listener.onServiceRemoved(ZeroconfDiscoveryProvider.this, event.getInfo().getQualifiedName());
        }
    };
}
