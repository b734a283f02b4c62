/*
 * Keeps the device's data-connection state in static fields that any code can read, and refreshes
 * them whenever the receiver is triggered. onReceive reads the connected flag, the bandwidth and
 * whether Wi-Fi is the active type. On its first call, or when the connection or bandwidth
 * changed, it stores them and broadcasts an ACTION_MAIN intent with action
 * "NetworkConnectionChanged". It may then start a Wi-Fi scan, which re-posts itself every 30
 * seconds while Wi-Fi is on but not the active network and the app is in the foreground.
 */
package com.gartevex.appycouple.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.gartevex.appycouple.MainApplication;

public class ConnectionChangeReceiver
    extends BroadcastReceiver
{
    /**
     * Set by the first onReceive, so that call always broadcasts even if the values match the ones
     * read at class load.
     */
    private static Boolean _isInitialized = false;
    /**
     * These are read once when the class loads; if no application instance exists at that moment,
     * the helpers give false or 0.
     */
    private static Boolean _isConnected = isDataConnected();
    private static Integer _bandwidth = getBandwidth();
    private static Boolean _isWiFiConnection = isWiFiConnectionType();

    public static Boolean isConnected() { return _isConnected; }
    public static Integer bandwidth() { return _bandwidth; }
    public static Boolean isWiFiConnection() { return _isWiFiConnection; }
    /**
     * Compares against 3 in whatever unit getBandwidth gave, either the Wi-Fi link speed or the
     * mobile network type code, so a Wi-Fi link at 54 counts as fast and a value of 2 does not.
     */
    public static boolean isConnectionFast() { return _bandwidth >= 3; }

    private Handler wifiWatchdogHandler = new Handler();
    private Runnable wifiWatchdogRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                startWiFiScanIfNeeded();
            }
        };

    private void startWiFiScanIfNeeded()
    {
        MainApplication app = MainApplication.get();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // When any of these three conditions fails, the runnable is not posted again, so the
        // repeating scan stops until the next onReceive.
        if (wifiManager.isWifiEnabled() && !isWiFiConnection() && app.foregroundHelper.isOnForeground())
        {
            WifiManager.MulticastLock lock = wifiManager.createMulticastLock("MyWifiMulticastLock");

            if (!lock.isHeld()) lock.acquire();

            wifiManager.startScan();
            // 1000 * 30 ms, so the check repeats every 30 seconds.
            this.wifiWatchdogHandler.postDelayed(this.wifiWatchdogRunnable, 1000 * 30);

            if (lock.isHeld()) lock.release();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Boolean isConnected = isDataConnected();
        Boolean isWiFiConnection = isWiFiConnectionType();
        Integer bandwidth = getBandwidth();
        MainApplication app = MainApplication.get();

        // A change of Wi-Fi type alone does not broadcast; it is only stored below.
        if (!_isInitialized || _isConnected != isConnected || !_bandwidth.equals(bandwidth))
        {
            _isInitialized = true;
            _isConnected = isConnected;
            _bandwidth = bandwidth;
            app.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("action", "NetworkConnectionChanged").putExtra("isConnected", isConnected).putExtra("bandwidth", bandwidth));
        }

        _isWiFiConnection = isWiFiConnection;
        this.startWiFiScanIfNeeded();
    }

    private static boolean isDataConnected()
    {
        boolean result = false;

        try
        {
            MainApplication context = MainApplication.get();
            if (context != null)
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no active network this throws; the exception is caught and false is
                // returned.
                result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        }
        catch (Exception ex)
        {
        }

        return (result);
    }

    private static int getBandwidth()
    {
        int result = 0;

        MainApplication app = MainApplication.get();
        if (app != null)
        {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null)
            {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wm.getConnectionInfo();
                    // Mobile networks yield a TelephonyManager network type constant instead, and
                    // any other network type leaves 0.
                    result = connectionInfo.getLinkSpeed();
                }
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                    result = tm.getNetworkType();
                }
            }
        }

        return (result);
    }

    private static Boolean isWiFiConnectionType()
    {
        Boolean result = false;

        MainApplication app = MainApplication.get();
        if (app != null)
        {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null)
            {
                result = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }

        return (result);
    }
}
