/*
 * Replaces the shared discovery manager with a subclass whose start step checks wifi before
 * starting any provider. init swaps the static instance. start sets the searching flag and takes
 * the multicast lock, then posts the rest to the UI thread. There, default device types are
 * registered when no provider exists, and providers start only if wifi is connected.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.service.command.ServiceCommandError;

public class DPDiscoveryManager extends DiscoveryManager {
	
    /**
     * Each call replaces the static instance with a fresh manager built on the given context.
     */
    public synchronized static void init(Context context) {
        instance = new DPDiscoveryManager(context);
    }
    
    public DPDiscoveryManager(Context context) {
    	super(context);
    }

    /**
     * 
     * Starts discovery if the discovery manager is not already running.
     * 
     * Providers are only started while wifi is connected; otherwise the listeners are notified of the failure.
     * 
     */
    @Override
    public void start() {
        // A null provider list, or a search already in progress, makes the call return before the
        // lock is taken.
        if (mSearching || discoveryProviders == null)
            return;

        mSearching = true;

        multicastLock.acquire();

        Util.runOnUI(new Runnable() {
            
            @Override
            public void run() {
                // Checked again on the UI thread because the flag may have been cleared between
                // posting and running this block.
                if (mSearching) {
                    if (discoveryProviders.size() == 0)
                        registerDefaultDeviceTypes();

                    ConnectivityManager connManager
                            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Without wifi no provider is started, and mSearching remains set.
                    if (mWifi.isConnected()) {
                        for (DiscoveryProvider provider : discoveryProviders) {
                            provider.start();
                        }
                    } else {
                        Log.w(Util.T, "Wifi is not connected yet");
                        // Listeners are told of the failure in a further UI post, with error code
                        // 0.
                        Util.runOnUI(new Runnable() {

                            @Override
                            public void run() {
                                for (DiscoveryManagerListener listener : discoveryListeners) {
                                    listener.onDiscoveryFailed(DPDiscoveryManager.this, new ServiceCommandError(0, "No wifi connection", null));
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
