/*
 * Loads previously downloaded photos from local storage on one background thread and reports each
 * result to a listener. loadImage queues a photo unless its id is already pending, optionally
 * moving a pending entry to the front. run then decodes the "<prefix>_<pid>.jpg" file written by
 * DownloaderThread, scaled by maxImageSize. On success the timestamp comes from the serialized
 * ".srl" info file, or else from the image file's modification time. Listener callbacks run on
 * this thread.
 */
package com.gartevex.appycouple.service;

import android.graphics.Bitmap;

import com.gartevex.appycouple.helpers.BitmapSerializationHelper;
import com.gartevex.appycouple.helpers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadImageThread
    extends Thread
{
    private static final String LOG_TAG = "LoadImageThread";

    public interface LoadImageThreadListener
    {
        void onSuccess(JSONObject photo, Bitmap image, Long timestamp);
        void onFailure(JSONObject photo, Throwable error);
    }

    private final String storageDir;
    private final String fileNamePrefix;
    private final int maxImageSize;
    private final LoadImageThreadListener loadImageListener;
    /**
     * Entries with this pid are discarded without loading anything.
     */
    public static final Integer POISON_PILL = -1;

    private AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Ids queued or loading; each id is removed just before its result is reported.
     */
    private Set<Integer> loadSet = Collections.synchronizedSet(new HashSet<Integer>());
    private LinkedBlockingDeque<JSONObject> queue = new LinkedBlockingDeque<JSONObject>();

    public LoadImageThread(int maxImageSize, String storageDir, String fileNamePrefix, LoadImageThreadListener loadImageListener)
    {
        this.maxImageSize = maxImageSize;
        this.storageDir = storageDir;
        this.fileNamePrefix = fileNamePrefix;
        this.loadImageListener = loadImageListener;

        active.set(true);
    }

    public void run()
    {
        while (active.get())
        {
            JSONObject photo = null;
            int photoId;
            try
            {
                // Only pid is read here, so entries need no imageUrl.
                photo = queue.take();
                photoId = photo.getInt("pid");

                if (photoId == POISON_PILL)
                {
                    loadSet.remove(photoId);
                    continue;
                }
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

            final JSONObject photoInfo = photo;

            File imageFn = new File(storageDir, String.format("%s_%d.jpg", fileNamePrefix, photoId));
            File imageInfoFn = new File(storageDir, String.format("%s_%d.srl", fileNamePrefix, photoId));

            // Load the cached image from storage.
            Bitmap image = BitmapSerializationHelper.loadBitmapFromFile(imageFn.toString(), maxImageSize);

            // Removed before the callback, so a request made from inside the listener is queued
            // again instead of being treated as pending.
            loadSet.remove(photoId);
            if (image != null)
            {
                onSuccessHandler(photoInfo, image, getCachedImageTimestamp(imageFn, imageInfoFn));
            }
            else
            {
                // A missing or undecodable file reports failure with a null error, which the
                // listener has to accept.
                onFailureHandler(photoInfo, null);
            }
        }
    }

    /**
     * Follows the same rules as DownloaderThread.downloadImage: returns true when queued or
     * already pending and false if interrupted, and promotion to the front needs the same
     * JSONObject instance.
     */
    public boolean loadImage(int photoId, JSONObject photoPair, Boolean highPriority)
    {
        boolean result = false;

        synchronized (loadSet)
        {
            if (loadSet.contains(photoId))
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

            loadSet.add(photoId);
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

    private void onSuccessHandler(JSONObject photo, Bitmap image, Long timestamp)
    {
        if (loadImageListener != null) loadImageListener.onSuccess(photo, image, timestamp);
    }

    private void onFailureHandler(JSONObject photo, Throwable error)
    {
        if (loadImageListener != null) loadImageListener.onFailure(photo, error);
    }

    private long getCachedImageTimestamp(File imageFn, File imageInfoFn)
    {
        Long cachedPhotoTimestamp = null;

        boolean oldMethod = false;

        if (!oldMethod && imageInfoFn != null && imageFn != null)
        {
            try
            {
                if (imageInfoFn.exists())
                {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(imageInfoFn));

                    // The info file holds the photo JSON as one serialized String.
                    String cachedPhotoInfoStr = (String) in.readObject();
                    JSONObject cachedPhotoInfo = new JSONObject(cachedPhotoInfoStr);
                    // Seconds times 1000, so 1500000000 becomes 1500000000000.
                    if (cachedPhotoInfo.has("timestamp")) cachedPhotoTimestamp = cachedPhotoInfo.getLong("timestamp") * 1000;
                    in.close();
                }
            }
            catch (JSONException je)
            {
                Log.e(LOG_TAG, "Invalid JSON for photo pid", je);
            }
            catch (StreamCorruptedException e)
            {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Falls back to the image file's modification time when the info file is absent,
            // unreadable or has no timestamp.
            if (cachedPhotoTimestamp == null) cachedPhotoTimestamp = imageFn.lastModified();
        }

        return (cachedPhotoTimestamp);
    }
}
