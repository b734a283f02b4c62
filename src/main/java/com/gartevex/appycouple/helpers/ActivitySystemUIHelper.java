/*
 * Toggles immersive mode on an activity's decor view. hideSystemUI ORs five system-UI flags into
 * the current visibility bits, and showSystemUI clears those same five bits, so any other flags
 * already set are kept. Below KitKat both methods write the current flags back unchanged.
 */
package com.gartevex.appycouple.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

public class ActivitySystemUIHelper {

    private static final String LOG_TAG = "AativitySystemUIHelper";

    // This snippet hides the system bars.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void hideSystemUI(Activity activity) {
        Log.i(LOG_TAG, "hideSystemUI");
        View decorView = activity.getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // Runtime check that matches the TargetApi annotation; on older releases the flags are
        // left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            // Sticky immersive lets a swipe reveal the bars briefly; they then hide again without
            // clearing these flags.
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(newUiOptions);
    }

    // This snippet shows the system bars by clearing the flags set when hiding them.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void showSystemUI(Activity activity) {
        Log.d(LOG_TAG, "showSystemUI");
        View decorView = activity.getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only these five bits are cleared, so calling show after hide restores the flags that
            // were there before hide ran.
            newUiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(newUiOptions);
    }

}
