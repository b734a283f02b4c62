// Stand-in for ConnectSDK's core.Util: the log tag and posting work to the main thread.
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

public final class Util {
    public static final String T = "Connect SDK";

    private Util() {}

    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
