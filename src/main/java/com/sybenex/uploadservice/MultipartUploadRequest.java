/*
 * Gathers the settings of one multipart upload into an UploadTaskParameters object and starts
 * UploadService with them. The constructor checks the URL and gives the upload a random id. Each
 * setter changes one field and returns the same request, so calls can be chained. startUpload puts
 * the task class name, the parameters and the optional notification into one intent and returns
 * the id. UploadService keeps the running task under that id.
 */
package com.sybenex.uploadservice;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * Builds an upload and hands it to UploadService, which runs it with the task getTaskClass names.
 */
public class MultipartUploadRequest {

	private final Context context;
	private final UploadTaskParameters params = new UploadTaskParameters();
	private Notification notification;

	public MultipartUploadRequest(Context context, String url) throws MalformedURLException {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("Request URL cannot be null or empty");
		}
		// Built only so that a malformed URL throws MalformedURLException here, before anything is
		// queued; the URL object itself is dropped.
		new URL(url);
		this.context = context;
		params.id = UUID.randomUUID().toString();
		params.url = url;
	}

	public MultipartUploadRequest setMethod(String method) {
		params.method = method;
		return this;
	}

	public MultipartUploadRequest addFileToUpload(String path, String paramName, String fileName, String contentType)
			throws FileNotFoundException {
		// The file is checked when it is added, not when it is sent. A file removed later surfaces
		// when the task opens its FileInputStream.
		if (!new File(path).exists()) {
			throw new FileNotFoundException(path);
		}
		params.getFiles().add(new UploadFile(path, paramName, fileName, contentType));
		return this;
	}

	/**
	 * The notification is shown while the upload runs; null shows none.
	 */
	public MultipartUploadRequest setNotificationConfig(Notification notification) {
		this.notification = notification;
		return this;
	}

	public MultipartUploadRequest setCustomUserAgent(String customUserAgent) {
		params.customUserAgent = customUserAgent;
		return this;
	}

	public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) {
		params.autoDeleteFilesAfterSuccessfulUpload = autoDelete;
		return this;
	}

	public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
		params.usesFixedLengthStreamingMode = fixedLength;
		return this;
	}

	public MultipartUploadRequest setMaxRetries(int maxRetries) {
		params.maxRetries = maxRetries;
		return this;
	}

	/**
	 * Subclasses may return another HttpUploadTask. The service creates it by name with
	 * newInstance, so it needs an accessible no-argument constructor.
	 */
	protected Class<? extends HttpUploadTask> getTaskClass() {
		return MultipartUploadTask.class;
	}

	public String startUpload() {
		// A request with no files is refused before the service is started.
		if (params.getFiles().isEmpty()) {
			throw new IllegalArgumentException("No files to upload");
		}
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(UploadService.PARAM_TASK_CLASS, getTaskClass().getName());
		intent.putExtra(UploadService.PARAM_TASK_PARAMETERS, params);
		intent.putExtra(UploadService.PARAM_NOTIFICATION, notification);
		context.startService(intent);
		return params.id;
	}
}
