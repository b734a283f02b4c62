/*
 * Handles Google Cloud Messaging callbacks. Registration and unregistration are rebroadcast inside
 * the app, and each incoming message becomes a status-bar notification. onMessage pulls type, id,
 * number and url from the message extras and passes them, with title and message, to
 * generateNotification. That method picks a small icon by type and opens MainActivity with the url
 * when the notification is tapped. Errors and deleted-message notices are only logged.
 */
package com.gartevex.appycouple;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.mainactivity.MainActivity;

import java.util.Calendar;

public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[] {
            getResources().getString(R.string.google_gcm_sender_id)
        };
    }

    /**
     * Method called on device registration on server.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);

        // Broadcast the message so we can handle it on our app
        // Receivers tell registration apart by the "action" extra, and "data" carries the
        // registration id. setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("action",
                "GCMOnRegister").putExtra("data", registrationId);
        intent.setPackage(getPackageName());
        getApplication().sendBroadcast(intent);
    }

    /**
     * Method called on device un registred
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");

        // Same broadcast shape as registration, but with action GCMOnUnRegister.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("action",
                "GCMOnUnRegister").putExtra("data", registrationId);
        intent.setPackage(getPackageName());
        getApplication().sendBroadcast(intent);
    }

    /**
     * Method called on Receiving a new message.
     * Reads the message extras and shows a notification for them.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message. Extras: " + intent.getExtras());
        Bundle extras = intent.getExtras();

        String type = "";
        if (extras.containsKey("type")) {
            type = extras.getString("type");
        }

        // The id selects the notification slot, so a later message with the same id replaces the
        // one shown. A missing or empty id gives 0, so such messages replace each other, and a
        // non-numeric id throws NumberFormatException.
        int id = 0;
        if (extras.containsKey("id")) {
            if (!"".equals(extras.getString("id")))
                id = Integer.valueOf(extras.getString("id"));
        }

        // The number is passed to setNumber as the count shown on the notification, and is parsed
        // by the same rules as id.
        int number = 0;
        if (extras.containsKey("number")) {
            if (!"".equals(extras.getString("number")))
                number = Integer.valueOf(extras.getString("number"));
        }

        String url = "";
        if (extras.containsKey("url")) {
            url = extras.getString("url");
        }

        // Title and message are read without a presence check and may be null.
        generateNotification(context, id, extras.getString("title"), extras.getString("message"), url, number, type);
    }

    /**
     * Logs the deleted messages notification.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    /**
     * Method called on the error.
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    /**
     * Method called on the recoverable error.
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base result keeps the library's decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    @SuppressWarnings("static-access")
    private static void generateNotification(Context context, int id, String title, String message, String url, int number, String type) {

        // The current time is both the shown timestamp and part of the intent data.
        long when = Calendar.getInstance().getTimeInMillis();


        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        // Open MainActivity on notification click, passing the url
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("url", url);
        // Unique data per notification stops PendingIntents with request code 0 from matching as
        // equal. Without it, FLAG_UPDATE_CURRENT would overwrite an earlier notification's url
        // extra.
        intent.setData(Uri.parse("content://" + when));
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task,
        // handing it this intent instead of starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                .setWhen(when)
                .setContentText(message)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setTicker(title)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pIntent)
                .setNumber(number);

        mNotifyBuilder.setSmallIcon(android.R.drawable.stat_notify_chat);


        // An empty or unknown type falls through to the launcher icon.
        if (type.equals("chat")) {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_action_chat);
        } else if (type.equals("photo")) {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_action_picture);
        } else if (type.equals("event")) {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_action_event);
        } else if (type.equals("message")) {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_action_email);
        } else if (type.equals("request")) {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_action_add_person);
        } else {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        // Build the Notification
        Notification notification = mNotifyBuilder.build();

        // Hide the notification after its selected
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification.
        mNotificationManager.notify(id, notification);
    }
}
