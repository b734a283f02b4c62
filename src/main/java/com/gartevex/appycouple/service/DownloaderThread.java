/*
 * Downloads photo images from a queue, saves each one as a scaled bitmap file plus a serialized
 * copy of its JSON, and reports the result to a listener. Callers add photos with downloadImage,
 * which skips ids already pending and can move a pending entry to the front. run takes entries off
 * the queue and starts asynchronous HTTP GETs, with a fair semaphore capping how many are in
 * flight. downSet holds ids queued or downloading and is cleared as each finishes, while badSet
 * records ids whose download failed. Listener callbacks run on the HTTP client's pool thread, not
 * on this thread.
 */
package com.gartevex.appycouple.service;

import android.graphics.Bitmap;

import com.gartevex.appycouple.helpers.BitmapSerializationHelper;
import com.gartevex.appycouple.helpers.Log;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.ConnectionPoolTimeoutException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderThread
    extends Thread
{
    private static final String LOG_TAG = "DownloaderThread";

    public interface DownloaderThreadListener
    {
        void onSuccess(JSONObject photo, Bitmap image, Long timestamp);
        void onFailure(JSONObject photo, Throwable error);
    }

    private final String storageDir;
    private final String fileNamePrefix;
    private final int maxImageSize;
    private final DownloaderThreadListener downloaderListener;
    /**
     * A queue entry whose pid equals this value is dropped without a request; it still needs an
     * imageUrl key, because both keys are read before the check.
     */
    public static final Integer POISON_PILL = -1;

    private AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Ids that are queued or downloading; downloadImage uses this set to avoid queuing the same
     * photo twice.
     */
    private Set<Integer> downSet = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Ids whose last download failed; cleared by cleanBadUrlSet or deleteCache, or per id by
     * deleteCacheForPhoto.
     */
    private Set<Integer> badSet = Collections.synchronizedSet(new HashSet<Integer>());
    private LinkedBlockingDeque<JSONObject> queue = new LinkedBlockingDeque<JSONObject>();
    /**
     * A permit is taken before each request and given back in both response callbacks, so at most
     * maxParallelDown requests run at once.
     */
    private final Semaphore throttle;

    private AsyncHttpClient httpClient = new AsyncHttpClient();

    public DownloaderThread(int maxParallelDown, int maxImageSize, String storageDir, String fileNamePrefix, DownloaderThreadListener downloaderListener)
    {
        this.maxImageSize = maxImageSize;
        this.storageDir = storageDir;
        this.fileNamePrefix = fileNamePrefix;
        this.downloaderListener = downloaderListener;

        // IO errors and connect timeouts are retried by the client; unknown hosts and pool
        // timeouts go straight to onFailure.
        httpClient.allowRetryExceptionClass(IOException.class);
        httpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
        httpClient.blockRetryExceptionClass(UnknownHostException.class);
        httpClient.blockRetryExceptionClass(ConnectionPoolTimeoutException.class);

        String userAgent = System.getProperty("http.agent");
        httpClient.setUserAgent(userAgent);
        httpClient.setEnableRedirects(true);

        throttle = new Semaphore(maxParallelDown, true);
        active.set(true);
    }

    public void run()
    {
        while (active.get())
        {
            JSONObject photo = null;
            try
            {
                // Blocks until an entry arrives; an interrupt here reports failure with a null
                // photo and ends the thread.
                photo = queue.take();
                final int photoId = photo.getInt("pid");
                final String imageUrl = photo.getString("imageUrl");

                if (photoId == POISON_PILL)
                {
                    downSet.remove(photoId);
                    continue;
                }

                // Blocks the loop while maxParallelDown downloads run, so later entries stay in
                // the queue, where downloadImage can still move them to the front.
                throttle.acquire();

                final JSONObject photoInfo = photo;

                BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
                    {
                        throttle.release();
                        Bitmap image = null;

                        File outputFn = new File(storageDir, String.format("%s_%d.jpg", fileNamePrefix, photoId));
                        File outputPhotoInfoFn = new File(storageDir, String.format("%s_%d.srl", fileNamePrefix, photoId));
                        try
                        {
                            // Decoding is limited by maxImageSize. Any failure in decoding or
                            // writing is swallowed, leaving image null and the files possibly
                            // missing, and success is still reported.
                            image = BitmapSerializationHelper.loadBitmapFromByteArray(binaryData, maxImageSize);

                            // The info file goes first: a .jpg found without its .srl reads as a
                            // size change and is deleted while the id is still in downSet, so it
                            // would not be downloaded again.
                            ObjectOutput out = new  ObjectOutputStream(new FileOutputStream(outputPhotoInfoFn));
                            out.writeObject(photoInfo.toString());
                            out.close();
                            BitmapSerializationHelper.saveBitmapToFile(image, outputFn);
                        }
                        catch (Exception ex)
                        {
                        }
                        finally
                        {
                            downSet.remove(photoId);
                        }

                        long cachedPhotoTimestamp = 0;
                        if (photoInfo.has("timestamp"))
                        {
                            try
                            {
                                // Multiplied by 1000 to match File.lastModified milliseconds, so
                                // 1500000000 becomes 1500000000000.
                                cachedPhotoTimestamp = photoInfo.getLong("timestamp") * 1000;
                            }
                            catch (JSONException e1)
                            {
                                e1.printStackTrace();
                            }
                        }

                        // Without a usable timestamp the file's modification time is used, which
                        // is 0 if the image was never written.
                        if (cachedPhotoTimestamp == 0) cachedPhotoTimestamp = outputFn.lastModified();

                        onSuccessHandler(photoInfo, image, cachedPhotoTimestamp);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable)
                    {
                        throttle.release();
                        // The id leaves downSet, so a later downloadImage call queues it again;
                        // callers can check badSetContains first.
                        badSet.add(photoId);
                        downSet.remove(photoId);
                        onFailureHandler(photoInfo, throwable);
                    }
                };

                // Callbacks run on the client's pool thread, so the listener cannot assume the
                // main thread.
                responseHandler.setUsePoolThread(true);

                httpClient.get(imageUrl, null, responseHandler);
            }
            catch (InterruptedException ex)
            {
                onFailureHandler(photo, ex);

                break;
            }
            catch (JSONException je)
            {
                Log.e(LOG_TAG, "Invalid JSON for photo pid or imageURL", je);
                onFailureHandler(photo, je);

                continue;
            }
        }
    }

    /**
     * Returns true when the photo is queued or already pending, and false if interrupted. The
     * check and the add share the downSet lock, so concurrent calls with one id queue it once.
     * Moving a pending entry to the front only works while it is still waiting and only for the
     * same JSONObject instance, since JSONObject compares by identity.
     */
    public boolean downloadImage(int photoId, JSONObject photoPair, Boolean highPriority)
    {
        boolean result = false;

        synchronized (downSet)
        {
            if (downSet.contains(photoId))
            {
                if (highPriority && queue.remove(photoPair))
                {
                    try
                    {
                        queue.putFirst(photoPair);
                    }
                    catch (InterruptedException ie)
                    {
                        return (result);
                    }
                }

                return true;
            }

            downSet.add(photoId);
        }

        try
        {
            queue.put(photoPair);
            result = true;
        }
        catch (InterruptedException ie)
        {
        }

        return (result);
    }

    public boolean badSetContains(JSONObject photoPair)
    {
        boolean result = false;

        try
        {
            int photoId = photoPair.getInt("pid");
            result = badSet.contains(photoId);
        }
        catch (JSONException je)
        {
            Log.e(LOG_TAG, "Invalid JSON for photo pid", je);
        }

        return (result);
    }

    public void cleanBadUrlSet()
    {
        badSet.clear();
    }

    public void deleteCache()
    {
        badSet.clear();
        downSet.clear();
        // Clears in-memory state only; files stay on disk, and requests already in flight still
        // finish and write their files.
        queue.clear();
    }

    public void deleteCacheForPhoto(int photoId)
    {
        // downSet is left alone, so a download still running for this id can write both files
        // again.
        badSet.remove(photoId);

        File outputFn = new File(storageDir, String.format("%s_%d.jpg", fileNamePrefix, photoId));
        if (outputFn.exists()) outputFn.delete();
        File outputPhotoInfoFn = new File(storageDir, String.format("%s_%d.srl", fileNamePrefix, photoId));
        if (outputPhotoInfoFn.exists()) outputPhotoInfoFn.delete();
    }

    private void onSuccessHandler(JSONObject photo, Bitmap image, Long timestamp)
    {
        if (downloaderListener != null) downloaderListener.onSuccess(photo, image, timestamp);
    }

    private void onFailureHandler(JSONObject photo, Throwable error)
    {
        if (downloaderListener != null) downloaderListener.onFailure(photo, error);
    }
}
