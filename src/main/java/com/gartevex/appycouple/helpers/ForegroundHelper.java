package com.gartevex.appycouple.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground by counting started activities, and tells its
 * listeners when the first one starts and when the last one stops.
 */
public class ForegroundHelper implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onDidEnterForeground();
        void onDidEnterBackground();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private int startedActivities;

    public static ForegroundHelper init(Application application) {
        ForegroundHelper helper = new ForegroundHelper();
        application.registerActivityLifecycleCallbacks(helper);
        return helper;
    }

    public boolean isOnForeground() {
        return startedActivities > 0;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override public void onActivityStarted(Activity activity) {
        if (++startedActivities == 1) {
            for (Listener listener : listeners) listener.onDidEnterForeground();
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            for (Listener listener : listeners) listener.onDidEnterBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
