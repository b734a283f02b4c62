// Stand-in for ConnectSDK's DiscoveryProviderListener: what a provider tells its manager.
package com.connectsdk.discovery;

public interface DiscoveryProviderListener {
    void onServiceAdded(DiscoveryProvider provider, String id, String friendlyName, String ipAddress, int port);
    void onServiceRemoved(DiscoveryProvider provider, String id);
}
