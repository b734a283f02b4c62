// Stand-in for the push client's GCMRegistrar (com.google.android.gcm), written from the app's calls; it also plays the push service, which hands out registration ids.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException unless the app declares its C2D_MESSAGE permission, the push receiver and GCMIntentService. */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        String permission = pkg + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] {GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK, GCMConstants.INTENT_FROM_GCM_MESSAGE}) {
            if (pm.queryBroadcastReceivers(new Intent(action).setPackage(pkg).addCategory(pkg), 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
        if (pm.resolveService(new Intent().setClassName(pkg, GCMBroadcastReceiver.serviceClassName(context)), 0) == null) {
            throw new IllegalStateException("Application does not declare service " + GCMBroadcastReceiver.serviceClassName(context));
        }
    }

    /** The stored registration id, or "" while the app is not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /** The push service's part: issues a new unique id for the senders and hands it to the app as a registration intent. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }
}
