// Stand-in for ConnectSDK's PairingDialog: asks for a device's pairing code; cancelling
// disconnects the device.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class PairingDialog {
    private final Activity activity;
    private final ConnectableDevice device;

    public PairingDialog(Activity activity, ConnectableDevice device) {
        this.activity = activity;
        this.device = device;
    }

    public AlertDialog getPairingDialog(int titleId) {
        if (activity == null)
            return null;
        // Has no OK button, so the entered code is never sent, unlike ConnectSDK's dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setView(new EditText(activity))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        device.disconnect();
                    }
                })
                .create();
    }
}
