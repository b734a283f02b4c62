/*
 * Prepares and observes the app for the external-screen tests: it clears the app's singletons and
 * the peer list, sets Robolectric's Wi-Fi state, launches MainActivity and records each JSON
 * message the app sends to its WebView page. A test calls wifi() before start(), and start()
 * before using bridge, activity or webView, which stay null until then. It then acts through the
 * page's NativeBridge and waits for messages with await or waitUntil, both of which pump the main
 * looper. The code here only appends to page, so a test takes page.size() as a mark and searches
 * only after it.
 */
package com.gartevex.appycouple.externalscreens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.webkit.WebView;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.mainactivity.NativeBridge;
import com.gartevex.appycouple.service.RemoteImageCache;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.WeddingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host side of the external-screen tests: Wi-Fi, peers, the app's start, and what its page is sent. */
public class ScreensHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Messages in arrival order, each parsed from the last URL loaded into the WebView when a
     * broadcast arrives.
     */
    final List<JSONObject> page = new ArrayList<JSONObject>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    NativeBridge bridge;

    /** A new process: the app's singletons from an earlier test's application are gone. */
    public ScreensHost() {
        // Sets each class's static _instance to null so none keeps state from an earlier test's
        // application.
        for (Class<?> c : new Class<?>[] {ShareScreenManager.class, AirplayManager.class, MiracastManager.class,
                WiFiDirectP2PManager.class, RemoteImageCache.class})
            ReflectionHelpers.setStaticField(c, "_instance", null);
        // peers is static in WifiP2pHost and would otherwise carry peers over from an earlier
        // test.
        WifiP2pHost.peers.clear();
    }

    public void wifi(boolean connected) throws Exception {
        // Builds a Wi-Fi network info that is available but connected or disconnected as asked,
        // and sets it as the TYPE_WIFI network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Only a connected state gets the loopback address; when disconnected, the WifiInfo has no
        // address.
        if (connected)
            shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager()).setConnectionInfo(wifiInfo);
    }

    WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Launches the app; each broadcast's page message is read right after MainActivity's receiver sent it. */
    void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The object the activity exposed to the page's script as NativeApp; calling it acts as
        // the page would.
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeApp");
        // The receiver is registered only after setup(), so broadcasts sent while the activity was
        // starting are not recorded.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String url = shadowOf(webView).getLastLoadedUrl();
                try {
                    // For a URL like javascript:onmessage({...}); this keeps {...}, dropping the
                    // prefix and the last two characters.
                    page.add(new JSONObject(url.substring("javascript:onmessage(".length(), url.length() - 2)));
                } catch (Exception e) {
                    // A URL in any other form fails the test, with the URL as the message.
                    throw new AssertionError(url, e);
                }
            }
        }, new IntentFilter(Intent.ACTION_MAIN));
    }

    /** Wi-Fi Direct finds these peers and Android broadcasts the change. */
    void peers(WifiP2pDevice... devices) {
        // Replaces the list, so peers from an earlier call drop out of range.
        WifiP2pHost.peers.clear();
        for (WifiP2pDevice d : devices) WifiP2pHost.peers.add(d);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(WifiP2pHost.peers))));
    }

    static WifiP2pDevice displayPeer(String name, String address) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = address;
        d.primaryDeviceType = "7-0050F204-1";
        d.wpsConfigMethodsSupported = 0x0008; // WPS display
        return d;
    }

    void pump() {
        // Runs the tasks queued on the main looper, such as the callbacks WifiP2pHost posts there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (pumping) for the first message from index `from` with that action whose text holds `part`. */
    JSONObject await(String action, String part, int from) throws InterruptedException {
        // Has a 30-second wall-clock limit. Each round pumps, scans from `from` for the first
        // match and sleeps 50 ms so other threads can progress. part is matched against the whole
        // message text, so an empty part matches any message with that action.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (int i = from; i < page.size(); i++)
                if (page.get(i).optString("action").equals(action) && page.get(i).toString().contains(part))
                    return page.get(i);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " with " + part + " in " + page);
    }

    void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any pumping, so one that already holds returns at once;
        // the deadline is checked only after a failed check.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; page got " + page);
            pump();
            Thread.sleep(50);
        }
    }

    /** The first n photos of the wedding server, as the page passes them to startAirplaySlideshow. */
    static JSONArray photos(WeddingServer server, int n) throws Exception {
        JSONArray photos = new JSONArray();
        // subList throws if the server has fewer than n photos. Each filename is server.url() +
        // "photos/" + pid + ".jpg", so pid 7 gives the server URL followed by photos/7.jpg.
        for (WeddingServer.Photo p : server.photos().subList(0, n))
            photos.put(new JSONObject().put("pid", p.pid).put("filename", server.url() + "photos/" + p.pid + ".jpg"));
        return photos;
    }

    List<String> actions(int from) {
        List<String> actions = new ArrayList<String>();
        // Collects the action names from `from` to the end, with an empty string for a message
        // that has no action, so tests can compare the exact order.
        for (int i = from; i < page.size(); i++) actions.add(page.get(i).optString("action"));
        return actions;
    }
}
