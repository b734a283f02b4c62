/*
 * Helpers that drive the app under Robolectric for the viewer tests. server binds WeddingServer on
 * port 8765, and startLoggedIn resets the app's singletons, launches MainActivity, sets the
 * session cookie and replays the page's move to home. After that, tests reach the NativeApp bridge
 * through bridge, build the viewer it started with next, and find its ExtendedViewPager with
 * pager. Time moves only when the tests move it: idle advances the paused main looper and its
 * clock, and waitUntil alternates idling with real sleeps so background threads can post their
 * results.
 */
package com.gartevex.appycouple.imagebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.externalscreens.AirplayManager;
import com.gartevex.appycouple.externalscreens.MiracastManager;
import com.gartevex.appycouple.externalscreens.ShareScreenManager;
import com.gartevex.appycouple.externalscreens.WiFiDirectP2PManager;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.mainactivity.NativeBridge;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.service.UploadImageController;
import com.ortiz.touch.ExtendedViewPager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.WeddingServer;

/** Test driver: the app started and logged in, its NativeApp bridge, and the viewer it opens. */
final class Viewer {
    private Viewer() {
    }

    /** The stand-in server on the app's fixed port, waiting while another test run holds the port. */
    static WeddingServer server() throws Exception {
        // Tries once a second and rethrows the BindException on the 301st failed bind, about five
        // minutes in; any other exception escapes at once.
        for (int i = 0; ; i++) {
            try {
                return WeddingServer.start(8765);
            } catch (java.net.BindException e) {
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** App start; the page logs in and goes home, which loads the gallery in the background. */
    static MainActivity startLoggedIn(String token) throws Exception {
        // A fresh process: no singletons bound to an earlier test's application
        for (Class<?> singleton : new Class<?>[] {RemoteImageCache.class, UploadImageController.class, ShareScreenManager.class,
                AirplayManager.class, MiracastManager.class, WiFiDirectP2PManager.class}) {
            // Each listed class must declare a static field named _instance, or ReflectionHelpers
            // fails the test here; nulling it makes the next get() build the singleton against
            // this test's application.
            ReflectionHelpers.setStaticField(singleton, "_instance", null);
        }
        // The launcher intent gives MainActivity the same action and categories as a launch from
        // the home screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gartevex.appycouple");
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist for the steps below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String site = main.getString(R.string.web_server_url);
        // Set before home is replayed, so requests made from home on can carry this token.
        CookieManager.getInstance().setCookie(site, "_weddingapp_session_token=" + token);
        WebView web = main.findViewById(R.id.webview);
        // The shadow WebView loads nothing itself, so the client's callbacks are called by hand,
        // in a browser's order: the link to home, then the finished page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "home");
        shadowOf(web).getWebViewClient().onPageFinished(web, site + "home");
        // Fails after 20 seconds if the background load never stores a gallery.
        waitUntil("gallery", () -> MainApplication.get().getGallery() != null);
        return main;
    }

    static NativeBridge bridge(MainActivity main) {
        // The cast assumes the object registered under the name NativeApp is the NativeBridge.
        return (NativeBridge) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("NativeApp");
    }

    /** Builds the activity the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started activities in order; with none left it returns null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Robolectric starts no activity on its own; building one from the recorded intent gives
        // it that intent's extras.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static ExtendedViewPager pager(Activity viewer) {
        // Starts at the decor view, so the pager is found however deep the layout nests it; null
        // if there is none.
        return find(viewer.getWindow().getDecorView());
    }

    private static ExtendedViewPager find(View view) {
        // Depth-first in child order: the first ExtendedViewPager met is returned.
        if (view instanceof ExtendedViewPager) return (ExtendedViewPager) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ExtendedViewPager found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static int pid(JSONObject photo) {
        // optInt gives 0 when the photo has no pid, instead of throwing.
        return photo.optInt("pid");
    }

    /** True once the page of the photo shows its full image rather than the 48 px loading image. */
    static boolean fullImageShown(Activity viewer, int pid) {
        // Page image views are tagged "id" plus the pid, e.g. "id7" for pid 7; the casts require
        // an ImageView holding a BitmapDrawable.
        View image = viewer.getWindow().getDecorView().findViewWithTag("id" + pid);
        return image != null && ((BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap().getWidth() > 48;
    }

    static void tap(View view, long at) {
        // Down and up at one point, 50 ms apart, make a tap; because the caller supplies the start
        // time, two calls with start times 150 ms apart form a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    static long now() {
        // Uptime is the clock the paused looper advances, so event times agree with the time idle
        // moves.
        return SystemClock.uptimeMillis();
    }

    static void idle(long millis) {
        // Runs every main-looper task due within the span and moves the clock forward by it, so
        // delayed posts such as slideshow timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and its clock) until the condition holds, while background work goes on. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because the looper's clock jumps 100 ms each round.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle(100);
            // The real sleep gives background threads time to finish network and decoding work and
            // post the results.
            Thread.sleep(20);
        }
    }
}
