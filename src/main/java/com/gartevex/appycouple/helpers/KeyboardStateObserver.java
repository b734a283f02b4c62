/*
 * Tracks software keyboard visibility in static state shared by the whole app. setCurrentActivity
 * attaches a global layout listener to the activity's root view. On each layout pass, that
 * listener compares the root height with the visible window frame and flips the flag when the gap
 * crosses the threshold. Registered listeners are notified only when the flag actually changes.
 * They sit in a concurrent queue, so they can be added or removed while a notification is
 * iterating.
 */
package com.gartevex.appycouple.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implementation of an observer to tell views when keyboard is open / closed.
 * Class is needed since activities that are switched need to find change in state
 * of the keyboard.
 */
public class KeyboardStateObserver {
    public static interface KeyboardStateListener {
        void onKeyBoardVisibilityChanged(boolean isKeyboardVisible);
    }

    private static boolean isKeyboardVisible = false;
    private static Collection<KeyboardStateListener> keyboardStareListeners = new ConcurrentLinkedQueue<KeyboardStateListener>();

    public static void setCurrentActivity(Activity currentActivity) {
        if(currentActivity!=null) {
            // Resets to hidden on each activity switch without notifying listeners.
            isKeyboardVisible = false;
            final View activityRootView = currentActivity.getWindow().getDecorView().getRootView();
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();

                    activityRootView.getWindowVisibleDisplayFrame(r);

                    // Example: a root height of 1920 with a visible frame from 72 to 1100 gives
                    // 1920 - 1028 = 892, so the keyboard counts as visible.
                    int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                    boolean isStateChanged = false;

                    // Use arbitrary number, if difference between screen height and app height is more than 99, it's probably a keyboard...
                    if (heightDiff > 99) {

                        if(isKeyboardVisible == false) {
                            isKeyboardVisible = true;
                            isStateChanged = true;
                        }
                    } else {
                        if(isKeyboardVisible == true) {
                            isKeyboardVisible = false;
                            isStateChanged = true;
                        }
                    }

                    if( isStateChanged ) {
                        // Runs on the UI thread inside the layout pass, so listeners should return
                        // quickly.
                        for(KeyboardStateListener listener : keyboardStareListeners) {
                            listener.onKeyBoardVisibilityChanged(isKeyboardVisible);
                        }
                    }
                }
            });
        }
    }

    public static boolean isKeyboardVisible() {
        return isKeyboardVisible;
    }

    public static void addListener(KeyboardStateListener listener) {
        // Checked with equals, so adding the same listener twice keeps a single entry.
        if( !keyboardStareListeners.contains(listener) ) {
            keyboardStareListeners.add(listener);
        }
    }

    public static void removeListener(KeyboardStateListener listener) {
        if( keyboardStareListeners.contains(listener) ) {
            keyboardStareListeners.remove(listener);
        }
    }

    public static void clearAllListeners() {
        keyboardStareListeners.clear();
    }
}
