/*
 * Queues photo uploads to the server through a background multipart upload service and reports
 * results to one shared response listener. Each photo is first copied into a private filesToUpload
 * folder with its photo id and publish flag written into the file name, so the queue can be
 * rebuilt from the folder alone: restoreAllUploadTasks decodes those names and starts each upload
 * again. A broadcast receiver restores the queue when the network comes back and stops uploads
 * when it goes away. Upload outcomes arrive later through a receiver registered in the
 * constructor; only setup errors are reported during the call itself.
 */
package com.gartevex.appycouple.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.sybenex.uploadservice.MultipartUploadRequest;
import com.sybenex.uploadservice.UploadService;
import com.sybenex.uploadservice.UploadServiceBroadcastReceiver;
import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.FileHelper;
import com.gartevex.appycouple.helpers.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;

public class UploadImageController {

    private static final String LOG_TAG = "UploadImageController";

    private static UploadImageController _instance = null;



    /**
     * Passed to setMaxRetries on every request.
     */
    private static final Integer  MAX_UPLOAD_RETRY_COUNT = 3;
    /**
     * Assigned to UploadService.UPLOAD_POOL_SIZE in the constructor.
     */
    private static final Integer  MAX_PARALEL_UPLOAD_COUNT = 2;

    /**
     * One listener for every upload; callbacks carry no upload id, so a caller cannot tell which
     * upload a result belongs to. While it is null, results are only logged.
     */
    public PhotoController.UploadPhotoResponseListener uploadResponseListener;

    private MainApplication app;

    /**
     * Starts true so the first restore runs; restoreAllUploadTasks clears it and
     * removeAllUploadTasks sets it again, so the queue is restarted at most once per stop.
     */
    private Boolean shouldRestoreuploadTasks;

    /**
     * Absolute path of the queue folder, or null when it could not be created; null turns restore
     * and cleanup into no-ops.
     */
    private String storageDir;


    public static UploadImageController get(){

        if(_instance == null) {
            _instance = getSync();
        }

        return _instance;
    }

    private static synchronized UploadImageController getSync() {
        if(_instance == null) { //re-check within synch block

            _instance = new UploadImageController(MainApplication.get());
        }

        return _instance;
    }

    /**
     * Runs once, from getSync.
     */
    private UploadImageController(MainApplication application){

        shouldRestoreuploadTasks = true;

        app = application;


        // These static service settings are set before any request is built, so they hold for
        // every upload this class starts.
        UploadService.NAMESPACE = "com.gartevex.appycouple.uploadservice";
        UploadService.UPLOAD_POOL_SIZE = MAX_PARALEL_UPLOAD_COUNT;


        File storageDirectory = application.getFilesDir();
        storageDir = storageDirectory.toString() + "/filesToUpload";

        File storagePath = new File(storageDir);
        // mkdirs runs only when the folder is missing; if it fails, the toast shows and the queue
        // path is dropped.
        if (!storagePath.exists() && !storagePath.mkdirs()) {
            Toast.makeText(application, application.getResources().getString(R.string.unable_to_create_directory), Toast.LENGTH_SHORT).show();
            storageDir = null;
        }

        // uploadReceiver is a field initializer, which Java runs before this constructor body, so
        // it is already set when registered here.
        uploadReceiver.register(app);

        // Receives ACTION_MAIN broadcasts only from senders holding the app's C2D_MESSAGE
        // permission, and acts only when the "action" extra is "NetworkConnectionChanged".
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");

                if ("NetworkConnectionChanged".equals(action)) {

                    if (ConnectionChangeReceiver.isConnected() == true) {
                        restoreAllUploadTasks();
                    } else {
                        // Disconnect stops uploads but keeps the queued files and sets the restore
                        // flag again, so the next connect starts every file still in the folder.
                        removeAllUploadTasks(false);
                    }
                }
            }
        };

        app.registerReceiver(messageReceiver, intentFilter, com.gartevex.appycouple.Manifest.permission.C2D_MESSAGE, null);
    }


    /**
     * Starts an upload for every file in the queue folder, decoding id and publish flag from each
     * name; a second call does nothing until removeAllUploadTasks sets the flag again.
     */
    public void restoreAllUploadTasks(){

        if(shouldRestoreuploadTasks){

            shouldRestoreuploadTasks = false;

            if(storageDir != null){

                File storagePath = new File(storageDir);
                File[] files = storagePath.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        uploadImage(files[i]);
                    }
                }
            }
        }
    }

    /**
     * Stops all uploads; with cleanStorage true the queued files are also deleted 1000 ms later on
     * the Looper of the calling thread, which therefore needs one for new Handler() to work.
     */
    public void removeAllUploadTasks(boolean cleanStorage){

        UploadService.stopAllUploads();

        shouldRestoreuploadTasks = true;

        if(cleanStorage == true){

            //clean the storage folder after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(storageDir != null){

                        File storagePath = new File(storageDir);
                        if(storagePath.exists()){

                            File[] files = storagePath.listFiles();

                            // Each file is deleted on its own; a failed delete is logged and the
                            // loop moves on to the next file.
                            for (int i = 0; i < files.length; i++)
                            {
                                File fileToDelete = files[i];
                                try
                                {

                                    boolean deleted = fileToDelete.delete();
                                    if(deleted == false)
                                    {
                                        Log.e(this.getClass().getSimpleName(), "Unable to delete: " + fileToDelete.getAbsolutePath());
                                    }
                                }
                                catch(Exception exc)
                                {
                                    Log.e(this.getClass().getSimpleName(), "Error while deleting: " + fileToDelete.getAbsolutePath(), exc);
                                }
                            }
                        }
                    }
                }
            }, 1000);
        }
    }


    /**
     * Returns the upload id, or null when there is no session token or the source file is missing.
     * An existingPID above 0 adds a pid parameter to the URL; 0 leaves it out.
     */
    public String uploadImage(File imageSrc, int existingPID, boolean publishPhoto){

        String uploadId = null;

        String url = getUrl(existingPID, publishPhoto,"");

        if(url != null) {

            String filename = FileHelper.getFilenameFromPath(imageSrc.toString());
            // "IMG.jpg" with pid 42 and publish true becomes "pid[42]publish[true]IMG.jpg".
            String dstFilename = getTempQueuedFilename(filename, existingPID, publishPhoto);


            if ( ! imageSrc.exists() ) {
                Log.d(LOG_TAG, "Failed to find source image from");
                Toast.makeText(app, app.getResources().getString(R.string.unable_to_open_media), Toast.LENGTH_SHORT).show();
            }else{

                File imageDst = new File(storageDir, dstFilename);
                // A clear of the app's data (RemoteImageCache.cleanCache) may have removed the queue folder
                if (storageDir != null) new File(storageDir).mkdirs();

                // The upload reads this queue copy, not the source, while the original name is
                // still sent as the multipart file name.
                FileHelper.copyfile(imageSrc, imageDst);

                uploadId =  uploadImage(imageDst, url, filename);
            }
        }

        return uploadId;
    }

    /**
     * Rebuilds an upload from a queue file name, undoing getTempQueuedFilename. Trace:
     * "pid[42]publish[true]IMG.jpg" loses "pid[", then "42", then "]", leaving
     * "publish[true]IMG.jpg"; the same steps give publish true and "IMG.jpg", which becomes the
     * uploaded file name.
     */
    private void uploadImage(File imageDst){

        String dstFilename = FileHelper.getFilenameFromPath(imageDst.toString());


        //parse disk file meta data in order to resume the upload if the app is recycled
        int existingPID = 0;
        try {

            // If no "]" follows, indexOf gives -1, substring throws, and the catch falls back to
            // pid 0.
            if (dstFilename.startsWith("pid[") ) {
                dstFilename = dstFilename.replaceFirst("pid\\[", "");

                String existingPIDString = dstFilename.substring(0, dstFilename.indexOf("]"));
                if(existingPIDString != null){

                    // replaceFirst reads the id text as a regular expression; digits match
                    // themselves.
                    dstFilename = dstFilename.replaceFirst(existingPIDString, "");
                    existingPID = Integer.parseInt(existingPIDString);
                }

                dstFilename = dstFilename.replaceFirst("\\]", "");
            }

        }catch(Exception ex){
            existingPID = 0;
        }



        boolean publishPhoto = false;
        try {

            if (dstFilename.startsWith("publish[") ) {
                dstFilename = dstFilename.replaceFirst("publish\\[", "");

                String publishPhotoString = dstFilename.substring(0, dstFilename.indexOf("]"));
                if(publishPhotoString != null){

                    dstFilename = dstFilename.replaceFirst(publishPhotoString, "");
                    publishPhoto = Boolean.parseBoolean(publishPhotoString);
                }

                dstFilename = dstFilename.replaceFirst("\\]", "");
            }

        }catch(Exception ex){
            publishPhoto = false;
        }

        String url = getUrl(existingPID, publishPhoto, "");


        uploadImage(imageDst, url, dstFilename);
    }

    /**
     * Starts the upload and returns its id; the three caught exceptions give null and are reported
     * to the listener as code 400. Later results come through uploadReceiver.
     */
    private String uploadImage(File imageFile, String url, String filename){

        String uploadID = null;

        try {
            String fileToUploadPath = imageFile.toString();



            // No notification, up to MAX_UPLOAD_RETRY_COUNT retries, and the queue copy is set to
            // be deleted after a successful upload, so files left in the queue folder are the ones
            // restoreAllUploadTasks starts again.
            uploadID = new MultipartUploadRequest(app, url)
                                 .setMethod("POST")
                                 .addFileToUpload(fileToUploadPath, "file", filename, "image/jpeg")
                                 .setNotificationConfig(null)
                                 .setCustomUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                                 .setAutoDeleteFilesAfterSuccessfulUpload(true)
                                 .setUsesFixedLengthStreamingMode(false)
                                 .setMaxRetries(MAX_UPLOAD_RETRY_COUNT)
                                 .startUpload();

        } catch (FileNotFoundException exc) {
            Log.e(LOG_TAG, "File not found:" + exc.getMessage());
            if(uploadResponseListener != null){
                uploadResponseListener.onFailure(400);
            }
        } catch (IllegalArgumentException exc) {
            Log.e(LOG_TAG, "Missing some arguments:" + exc.getMessage());
            if(uploadResponseListener != null){
                uploadResponseListener.onFailure(400);
            }
        } catch (MalformedURLException exc) {
            Log.e(LOG_TAG, "invalid url:" + exc.getMessage());
            if(uploadResponseListener != null){
                uploadResponseListener.onFailure(400);
            }
        }

        return uploadID;
    }


    /**
     * Builds the URL from the photo_upload_url resource and the session token, or returns null
     * with no token. Pid 42, publish true and caption "" give
     * "<url>?token=T&returnobject=1&published=1&caption=&pid=42"; pid 0 leaves out the pid
     * parameter. The caption is appended as given, and every call here passes "".
     */
    private String getUrl(int existingPID, boolean publishPhoto, String caption){
        String url;
        String token = app.getToken();

        if (token == null) {
            Log.w(LOG_TAG, "No session token");
            url = null;
        }else {
            int publishPhotoInt = 0;
            if (publishPhoto == true) {
                publishPhotoInt = 1;
            }

            url = app.getResources().getString(R.string.photo_upload_url) + "?token=" + token + "&returnobject=1&published=" + String.valueOf(publishPhotoInt) + "&caption=" + caption;
            if(existingPID > 0){
                Log.d(LOG_TAG, "Updating existing photo [" + existingPID +"]");

                url += String.format("&pid=%d", existingPID);
            }

        }

        return url;
    }

    //transaction listener
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

        @Override
        public void onProgress(String uploadId, int progress) {

            Log.i(LOG_TAG, "The progress of the upload with ID " + uploadId + " is: " + progress);
        }

        @Override
        public void onError(String uploadId, Exception exception) {

            Log.e(LOG_TAG, "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage(), exception);
            if(uploadResponseListener != null){
                uploadResponseListener.onFailure(400);
            }

        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, byte[] serverResponseBody) {

            // The body bytes are decoded with the platform default charset.
            String response = new String(serverResponseBody);

            Log.i(LOG_TAG, "Upload with ID " + uploadId + " is completed: " + serverResponseCode + ", " + response);

            // Only 200 counts as success; any other code, e.g. 500, goes to onFailure with that
            // code.
            if (serverResponseCode == 200){
                if(uploadResponseListener != null){
                    uploadResponseListener.onSuccess(response);
                }
            }else{
                if(uploadResponseListener != null){
                    uploadResponseListener.onFailure(serverResponseCode);
                }
            }
        }

        @Override
        public void onCancelled(String uploadId) {
            Log.i(LOG_TAG, "Upload with ID " + uploadId + " is cancelled");
        }

    };


    /**
     * Writes pid and publish flag in front of the original name; the private uploadImage(File)
     * parses them back when the queue is restored.
     */
    private String getTempQueuedFilename(String originalFilename, int existingPID, boolean publishPhoto){

        //write metadata into the new file name in order to resume uploads on app recycle
        String getQueuedFilename = "pid[" + existingPID +"]publish[" + publishPhoto +"]" + originalFilename;

        Log.d(LOG_TAG, "getQueuedFilename:[]=[" + getQueuedFilename +"]");

        return getQueuedFilename;
    }
}
