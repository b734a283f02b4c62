package com.sybenex.uploadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One upload over HttpURLConnection: the subclass sets up the connection and writes the body.
 * Failed attempts are retried up to params.maxRetries times; the outcome is broadcast.
 */
public abstract class HttpUploadTask implements Runnable {

	private static final String LOG_TAG = "HttpUploadTask";

	static final String STATUS_PROGRESS = "progress";
	static final String STATUS_ERROR = "error";
	static final String STATUS_COMPLETED = "completed";
	static final String STATUS_CANCELLED = "cancelled";

	protected UploadTaskParameters params;
	private UploadService service;
	private Notification notification;
	private volatile boolean shouldContinue = true;
	private volatile HttpURLConnection connection;
	private OutputStream requestStream;
	private long totalBytes;
	private long uploadedBytes;
	private int lastProgress = -1;

	void init(UploadService service, UploadTaskParameters params, Notification notification) {
		this.service = service;
		this.params = params;
		this.notification = notification;
	}

	protected abstract void setupHttpUrlConnection(HttpURLConnection connection) throws IOException;

	protected abstract long getBodyLength() throws UnsupportedEncodingException;

	protected abstract void writeBody() throws IOException;

	@Override
	public void run() {
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification != null) {
			notificationManager.notify(params.id.hashCode(), notification);
		}
		int attempts = 0;
		while (shouldContinue) {
			try {
				upload();
				break;
			} catch (Exception exc) {
				if (!shouldContinue) {
					break;
				}
				if (attempts++ >= params.maxRetries) {
					service.sendBroadcast(statusIntent(STATUS_ERROR).putExtra("exception", exc));
					break;
				}
				Log.w(LOG_TAG, "Upload " + params.id + " failed, retrying: " + exc);
			}
		}
		if (!shouldContinue) {
			service.sendBroadcast(statusIntent(STATUS_CANCELLED));
		}
		if (notification != null) {
			notificationManager.cancel(params.id.hashCode());
		}
		service.taskEnded(params.id);
	}

	void cancel() {
		shouldContinue = false;
		HttpURLConnection running = connection;
		if (running != null) {
			running.disconnect();
		}
	}

	private void upload() throws IOException {
		uploadedBytes = 0;
		totalBytes = getBodyLength();
		connection = (HttpURLConnection) new URL(params.url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(params.method);
			if (params.customUserAgent != null) {
				connection.setRequestProperty("User-Agent", params.customUserAgent);
			}
			if (params.usesFixedLengthStreamingMode) {
				connection.setFixedLengthStreamingMode(totalBytes);
			} else {
				connection.setChunkedStreamingMode(0);
			}
			setupHttpUrlConnection(connection);

			requestStream = connection.getOutputStream();
			writeBody();
			requestStream.close();
			if (!shouldContinue) {
				return;
			}

			int code = connection.getResponseCode();
			InputStream responseStream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (responseStream != null) {
				copy(responseStream, body);
			}

			if (code / 100 == 2 && params.autoDeleteFilesAfterSuccessfulUpload) {
				for (UploadFile file : params.getFiles()) {
					new File(file.path).delete();
				}
			}
			service.sendBroadcast(statusIntent(STATUS_COMPLETED)
					.putExtra("serverResponseCode", code)
					.putExtra("serverResponseBody", body.toByteArray()));
		} finally {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Writes the stream into the request body and closes it, reporting progress on the way.
	 */
	protected void writeStream(InputStream stream) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int read;
			while (shouldContinue && (read = stream.read(buffer)) != -1) {
				requestStream.write(buffer, 0, read);
				uploadedBytes += read;
				int progress = (int) (uploadedBytes * 100 / totalBytes);
				if (progress != lastProgress) {
					lastProgress = progress;
					service.sendBroadcast(statusIntent(STATUS_PROGRESS).putExtra("progress", progress));
				}
			}
		} finally {
			stream.close();
		}
	}

	/**
	 * Writes bytes of the body that are not file content, such as multipart headers.
	 */
	protected void writeBytes(byte[] bytes) throws IOException {
		requestStream.write(bytes);
		uploadedBytes += bytes.length;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}

	private Intent statusIntent(String status) {
		return new Intent(UploadService.getActionBroadcast())
				.setPackage(service.getPackageName())
				.putExtra("id", params.id)
				.putExtra("status", status);
	}
}
