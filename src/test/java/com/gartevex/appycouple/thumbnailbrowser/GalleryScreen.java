package com.gartevex.appycouple.thumbnailbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.mainactivity.MainActivity;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.widget.ThumbnailBrowserView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.WeddingServer;

/** Test driver: opens the thumbnail gallery the way the app does and finds its cells. */
final class GalleryScreen {
    private GalleryScreen() {
    }

    /** The stand-in server on its port, waiting while another test run on this machine still holds it. */
    static WeddingServer startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return WeddingServer.start(8765);
            } catch (java.net.BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** A fresh process has no image cache yet; the sandbox keeps statics between tests. */
    static void freshImageCache() throws Exception {
        Field f = RemoteImageCache.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** App start, the login cookie, a /home/gallery link in the WebView, then the screen it starts. */
    static ThumbnailGalleryActivity openFromHome(String token) throws Exception {
        freshImageCache();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gartevex.appycouple");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        String site = main.get().getString(R.string.web_server_url);
        CookieManager.getInstance().setCookie(site, "_weddingapp_session_token=" + token);
        WebView web = main.get().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "home/gallery");
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ThumbnailGalleryActivity.class.getName(), next.getComponent().getClassName());
        main.pause();
        ThumbnailGalleryActivity gallery = Robolectric.buildActivity(ThumbnailGalleryActivity.class, next).setup().get();
        main.stop();
        return gallery;
    }

    /** Runs the main looper (and its clock) until the condition holds, while background work goes on. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void waitForGallery(ThumbnailGalleryActivity activity) throws InterruptedException {
        waitUntil("gallery", () -> MainApplication.get().getGallery() != null
                && cell(activity, pidAt(0)) != null);
    }

    static int pidAt(int position) {
        try {
            return MainApplication.get().getGallery().getJSONObject(position).getInt("pid");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The cell of a photo, found where the adapter's position info says it is (null if not laid out). */
    static GalleryThumbnailItemLayout cell(ThumbnailGalleryActivity activity, int pid) {
        ThumbnailBrowserView grid = activity.findViewById(R.id.galleryview);
        ImagePositionInfo info = ((ThumbnailGalleryAdapter) adapterOf(activity)).getImageLayoutPosition(pid);
        View row = ((LinearLayoutManager) grid.getLayoutManager()).findViewByPosition(info.row);
        if (row == null) return null;
        LinearLayout column = (LinearLayout) ((LinearLayout) row).getChildAt(info.positionInRow);
        return column == null ? null : (GalleryThumbnailItemLayout) column.getChildAt(info.positionInColum);
    }

    /** A finger drags the grid down from its top and lets go. */
    static void pullDown(ThumbnailGalleryActivity activity) {
        View layout = activity.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // Robolectric draws no frames, so the spinner's settle animation never ends by itself: end it
        // (its end is what tells the layout's listener to refresh); the spinner is the layout's other child.
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            ViewGroup group = (ViewGroup) layout;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() != R.id.galleryview) end.invoke(group.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The options menu as the window builds it for the action bar. */
    static Menu optionsMenu(ThumbnailGalleryActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    static Object adapterOf(ThumbnailGalleryActivity activity) {
        try {
            Field f = ThumbnailGalleryActivity.class.getDeclaredField("gridAdapter");
            f.setAccessible(true);
            return f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
