package com.sybenex.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the uploads it is started with, at most UPLOAD_POOL_SIZE at a time, and stops itself when
 * none is left.
 */
public class UploadService extends Service {

	private static final String LOG_TAG = "UploadService";

	static final String PARAM_TASK_CLASS = "taskClass";
	static final String PARAM_TASK_PARAMETERS = "taskParameters";
	static final String PARAM_NOTIFICATION = "notification";

	/** Names the broadcasts; set it before any upload starts or any receiver registers. */
	public static String NAMESPACE = "com.sybenex";
	public static int UPLOAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

	private static final Map<String, HttpUploadTask> uploadTasks = new ConcurrentHashMap<String, HttpUploadTask>();

	private ExecutorService executor;
	private int lastStartId;

	public static String getActionBroadcast() {
		return NAMESPACE + ".uploadservice.broadcast.status";
	}

	/**
	 * Cancels the running uploads and the queued ones, which end as soon as they are reached.
	 */
	public static void stopAllUploads() {
		for (HttpUploadTask task : uploadTasks.values()) {
			task.cancel();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newFixedThreadPool(UPLOAD_POOL_SIZE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent == null) {
			return START_NOT_STICKY;
		}
		try {
			HttpUploadTask task = (HttpUploadTask) Class.forName(intent.getStringExtra(PARAM_TASK_CLASS)).newInstance();
			UploadTaskParameters params = (UploadTaskParameters) intent.getSerializableExtra(PARAM_TASK_PARAMETERS);
			task.init(this, params, intent.getParcelableExtra(PARAM_NOTIFICATION));
			uploadTasks.put(params.id, task);
			executor.execute(task);
		} catch (Exception exc) {
			Log.e(LOG_TAG, "Cannot start the upload", exc);
		}
		return START_NOT_STICKY;
	}

	void taskEnded(String uploadId) {
		uploadTasks.remove(uploadId);
		if (uploadTasks.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
