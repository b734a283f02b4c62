/*
 * Turns upload status broadcasts into calls on four empty hooks that subclasses override.
 * onReceive reads the id and status extras, picks one hook by status and passes the extras that
 * status carries.
 */
package com.sybenex.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the status broadcasts of the uploads run under UploadService.NAMESPACE.
 */
public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

	public void register(Context context) {
		// NAMESPACE is read once, at registration, so changing it afterwards leaves this receiver
		// listening on the old action.
		context.registerReceiver(this, new IntentFilter(UploadService.getActionBroadcast()));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String uploadId = intent.getStringExtra("id");
		String status = intent.getStringExtra("status");

		// A status that matches none of the four constants is ignored, and missing int extras read
		// as 0.
		if (HttpUploadTask.STATUS_PROGRESS.equals(status)) {
			onProgress(uploadId, intent.getIntExtra("progress", 0));
		} else if (HttpUploadTask.STATUS_ERROR.equals(status)) {
			onError(uploadId, (Exception) intent.getSerializableExtra("exception"));
		} else if (HttpUploadTask.STATUS_COMPLETED.equals(status)) {
			onCompleted(uploadId, intent.getIntExtra("serverResponseCode", 0), intent.getByteArrayExtra("serverResponseBody"));
		} else if (HttpUploadTask.STATUS_CANCELLED.equals(status)) {
			onCancelled(uploadId);
		}
	}

	public void onProgress(String uploadId, int progress) {
	}

	public void onError(String uploadId, Exception exception) {
	}

	public void onCompleted(String uploadId, int serverResponseCode, byte[] serverResponseBody) {
	}

	public void onCancelled(String uploadId) {
	}
}
