/*
 * Shows a modal alert dialog whose optional positive and negative buttons report back through a
 * two-method listener. Both shorter overloads fill in defaults and hand off to the full version.
 * The full version adds the accessory view and each button only when it is given. It then builds
 * the dialog and shows it through a private helper that adjusts window focus around the show call.
 */
package com.gartevex.appycouple.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

public class AlertDialogBuilder {

    public interface AlertDialogListener {

        void onOk();

        void onCancel();
    }

    public static void showAlertDialog(Activity activity, String title, String message, final AlertDialogBuilder.AlertDialogListener listener) {
        // Passes no accessory view and the labels "OK" and "Cancel", so this overload always shows
        // both buttons.
        showAlertDialog(activity, title, message, null, "OK", "Cancel", listener);
    }

    public static void showAlertDialog(Activity activity, String title, String message, View accessoryView, String okayString, final AlertDialogBuilder.AlertDialogListener listener) {
        // A null cancel label means no negative button is added, so only onOk can ever be
        // reported.
        showAlertDialog(activity, title, message, accessoryView, okayString, null, listener);
    }

    public static void showAlertDialog(Activity activity, String title, String message, View accessoryView, String okayString, String cancelString, final AlertDialogBuilder.AlertDialogListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message);

        if (accessoryView != null) {
            builder.setView(accessoryView);
        }

        // A button is added only when its label is non-null; if both labels are null, the dialog
        // has no buttons at all.
        if (okayString != null) {
            builder.setPositiveButton(okayString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The listener may be null; the click then just closes the dialog without
                    // reporting anything.
                    if (listener != null) {
                        listener.onOk();
                    }
                }
            });
        }
        if (cancelString != null) {
            builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();

        showDialog(dialog);
    }

    /**
     * The window is read before show(), so the flag is already in place when the window is first
     * attached.
     */
    private static void showDialog(AlertDialog dialog) {

        // keep the dialog window from taking focus
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The flag is set before show() so the window is created without focus, then cleared so
        // the dialog takes key input. Closing the dialog any way other than its buttons calls
        // neither callback.
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}
