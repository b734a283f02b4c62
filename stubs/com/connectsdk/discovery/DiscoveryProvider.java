// Stand-in for ConnectSDK's DiscoveryProvider: one way of finding devices on the network.
package com.connectsdk.discovery;

public interface DiscoveryProvider {
    void start();
    void stop();
    void rescan();
    void addListener(DiscoveryProviderListener listener);
}
