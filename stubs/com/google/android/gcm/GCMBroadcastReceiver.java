// Stand-in for the push client's GCMBroadcastReceiver (com.google.android.gcm): hands push intents to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), serviceClassName(context));
        context.startService(service);
    }

    static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
