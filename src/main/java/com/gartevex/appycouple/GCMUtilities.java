package com.gartevex.appycouple;

import android.content.Context;
import android.net.Uri;

import com.gartevex.appycouple.helpers.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the server which push registration id belongs to the session's guest. Called off the UI
 * thread; a failure is only logged.
 */
public final class GCMUtilities {

	private static final String LOG_TAG = "GCMUtilities";

	private GCMUtilities() {
	}

	public static void register(Context context, String regId, String token) {
		send(context, "interfaces/registerdevice", regId, token);
	}

	public static void unregister(Context context, String regId, String token) {
		send(context, "interfaces/unregisterdevice", regId, token);
	}

	private static void send(Context context, String path, String regId, String token) {
		String url = Uri.parse(context.getResources().getString(R.string.web_server_url) + path).buildUpon()
				.appendQueryParameter("token", token).appendQueryParameter("regid", regId).build().toString();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				Log.d(LOG_TAG, path + " answered " + connection.getResponseCode());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to call " + path, e);
		}
	}
}
