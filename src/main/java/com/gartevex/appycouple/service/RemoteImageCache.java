/*
 * Keeps photo bitmaps in memory and on disk and fetches missing or stale ones, with separate
 * pipelines for thumbnails and full-size images. Each pipeline has an LRU memory cache, a
 * DownloaderThread that fetches from the network, and a LoadImageThread that decodes files already
 * stored under storageDir. getImage checks memory first, then the file on disk with its sidecar
 * info file, then queues a download. It returns a bitmap right away only on a memory hit;
 * otherwise the result arrives later through the background threads' callbacks. Those callbacks
 * put the bitmap into the matching memory cache and notify every listener registered in that
 * pipeline's set.
 */
package com.gartevex.appycouple.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteImageCache {
  private static final String LOG_TAG = "RemoteImageCache";

  private static final String IMAGE_PREFIX = "photo";
  private static final String THUMBNAIL_PREFIX = "photo_thumb";
  /**
   * Passed to the two DownloaderThread instances as their parallel download limits.
   * MAX_IMAGES_PARALLEL_DOWN is also reused as the entry limit of imagesCache.
   */
  private static final Integer MAX_THUMBNAILS_PARALLEL_DOWN = 6;
  private static final Integer MAX_IMAGES_PARALLEL_DOWN = 3;


  /**
   * Decoded once in the constructor from a drawable resource and handed out by getLoadingBitmap,
   * so callers can show it while a request is queued.
   */
  private Bitmap loadingBitmap = null;
  /**
   * Callers register here to receive results for requests they did not start. Every access is
   * wrapped in synchronized on the set itself, because the background threads' callbacks iterate
   * these sets.
   */
  private Set<RemoteImageCacheListener> thumbnailsListeners = new HashSet<RemoteImageCacheListener>();
  private Set<RemoteImageCacheListener> imagesListeners = new HashSet<RemoteImageCacheListener>();

  /**
   * Parsed sidecar info, keyed by the image or thumbnail file name rather than the .srl name. It
   * saves rereading the info file, and entries are dropped whenever the matching photo is reloaded
   * or deleted.
   */
  private Map<String, JSONObject> cachedPhotoInfos = new HashMap<String, JSONObject>();
  /**
   * thumbnailsCache is bounded in kilobytes through LruBitmapCache.sizeOf. imagesCache uses the
   * plain LruCache, which counts entries, so it keeps at most three full-size bitmaps.
   */
  private LruBitmapCache thumbnailsCache;
  private LruCache<Integer, CacheBitmapObject> imagesCache;

  /**
   * Files directory of the app. cleanCache sets it to null if the directory cannot be recreated.
   */
  String storageDir;
  Integer maxThumbnailSize;
  DownloaderThread thumbnailsDownloaderThread;
  LoadImageThread thumbnailsLoadFromFileThread;
  Integer maxImageSize;
  DownloaderThread imagesDownloaderThread;
  LoadImageThread imagesLoadFromFileThread;


  private static volatile RemoteImageCache _instance = null;

  /**
   * Lazy singleton. The unsynchronized null check on the volatile field skips locking once the
   * instance exists, and getSync repeats the check under the class lock so only one instance is
   * built.
   */
  public static RemoteImageCache get() {
    if (_instance == null) {
      _instance = RemoteImageCache.getSync();
    }

    return _instance;
  }

  private static synchronized RemoteImageCache getSync() {
    if (_instance == null) {
      _instance = new RemoteImageCache(MainApplication.get().getApplicationContext());
    }

    return _instance;
  }

  private RemoteImageCache(Context context) {
    File storageDirectory = context.getFilesDir();
    storageDir = storageDirectory.toString();

    loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_loading);

    // maxMemory is in bytes, so dividing by 1024 gives kilobytes, the unit LruBitmapCache.sizeOf
    // returns. For example, a 64 MB heap gives 65536 KB, and one thirty-second of that is 2048 KB
    // for thumbnails.
    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    int cacheSize = maxMemory / 32;
    thumbnailsCache = new LruBitmapCache(cacheSize);
    imagesCache = new LruCache<Integer, CacheBitmapObject>(MAX_IMAGES_PARALLEL_DOWN);

    // Thumbnails are decoded and downloaded with 256 as the size limit given to both thumbnail
    // threads.
    maxThumbnailSize = 256;
    thumbnailsDownloaderThread = new DownloaderThread(MAX_THUMBNAILS_PARALLEL_DOWN, maxThumbnailSize,
        storageDir, THUMBNAIL_PREFIX, new DownloaderThread.DownloaderThreadListener() {
      @Override
      public void onSuccess(JSONObject photoInfo, Bitmap bitmap, Long timestamp) {
        try {
          Integer photoId = photoInfo.getInt("pid");
          // Width and height come from the "requestedWidth" and "requestedHeight" keys that
          // getImage or loadImageFromServerIfNeeded wrote into photoInfo before queuing. If a key
          // is missing, the value is 0. Storing them lets a later request with a different size be
          // detected and reloaded.
          CacheBitmapObject cacheBitmap = new CacheBitmapObject(bitmap, timestamp, getImageWidth(photoInfo), getImageHeight(photoInfo));
          thumbnailsCache.put(photoId, cacheBitmap);
          // isFromCache is false and no direct listener is passed, so only listeners already
          // registered in thumbnailsListeners are told about the result.
          RemoteImageCache.this.onSuccess(photoInfo, cacheBitmap.getBitmap(), false, null, thumbnailsListeners);
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
        }
      }

      @Override
      public void onFailure(JSONObject photoInfo, Throwable error) {
        RemoteImageCache.this.onFailure(photoInfo, error, null, thumbnailsListeners);
      }
    });
    thumbnailsDownloaderThread.setDaemon(true);
    thumbnailsDownloaderThread.start();

    thumbnailsLoadFromFileThread = new LoadImageThread(maxThumbnailSize, storageDir, THUMBNAIL_PREFIX, new LoadImageThread.LoadImageThreadListener() {
      @Override
      public void onSuccess(JSONObject photoInfo, Bitmap bitmap, Long timestamp) {
        try {
          Integer photoId = photoInfo.getInt("pid");
          CacheBitmapObject cacheBitmap = new CacheBitmapObject(bitmap, timestamp, getImageWidth(photoInfo), getImageHeight(photoInfo));
          thumbnailsCache.put(photoId, cacheBitmap);
          RemoteImageCache.this.onSuccess(photoInfo, cacheBitmap.getBitmap(), false, null, thumbnailsListeners);
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
        }
      }

      @Override
      public void onFailure(JSONObject photoInfo, Throwable error) {
        RemoteImageCache.this.onFailure(photoInfo, error, null, thumbnailsListeners);
      }
    });
    thumbnailsLoadFromFileThread.setDaemon(true);
    thumbnailsLoadFromFileThread.start();

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int deviceWidth, deviceHeight;
    // Display.getSize is used where the API level provides it; older devices fall back to the
    // deprecated getWidth and getHeight.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point size = new Point();
      display.getSize(size);
      deviceWidth = size.x;
      deviceHeight = size.y;
    } else {
      deviceWidth = display.getWidth();
      deviceHeight = display.getHeight();
    }
    int deviceResolution = deviceWidth * deviceHeight;
    // Twice the square root of the screen's pixel count. For 1080 by 1920 that is 2073600 pixels,
    // times 4 is 8294400, whose square root is 2880.
    maxImageSize = (int) Math.sqrt(deviceResolution * 4);
    imagesDownloaderThread = new DownloaderThread(MAX_IMAGES_PARALLEL_DOWN, maxImageSize,
        storageDir, IMAGE_PREFIX, new DownloaderThread.DownloaderThreadListener() {
      @Override
      public void onSuccess(JSONObject photoInfo, Bitmap bitmap, Long timestamp) {
        try {
          Integer photoId = photoInfo.getInt("pid");
          CacheBitmapObject cacheBitmap = new CacheBitmapObject(bitmap, timestamp, getImageWidth(photoInfo), getImageHeight(photoInfo));
          imagesCache.put(photoId, cacheBitmap);
          // Requests a collection right after a large bitmap enters the three-entry cache, so a
          // displaced full-size bitmap can be reclaimed.
          System.gc();
          RemoteImageCache.this.onSuccess(photoInfo, cacheBitmap.getBitmap(), false, null, imagesListeners);
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
        }
      }

      @Override
      public void onFailure(JSONObject photoInfo, Throwable error) {
        RemoteImageCache.this.onFailure(photoInfo, error, null, imagesListeners);
      }
    });
    imagesDownloaderThread.setDaemon(true);
    imagesDownloaderThread.start();

    imagesLoadFromFileThread = new LoadImageThread(maxImageSize, storageDir, IMAGE_PREFIX, new LoadImageThread.LoadImageThreadListener() {
      @Override
      public void onSuccess(JSONObject photoInfo, Bitmap bitmap, Long timestamp) {
        try {
          Integer photoId = photoInfo.getInt("pid");
          CacheBitmapObject cacheBitmap = new CacheBitmapObject(bitmap, timestamp, getImageWidth(photoInfo), getImageHeight(photoInfo));
          imagesCache.put(photoId, cacheBitmap);
          System.gc();
          RemoteImageCache.this.onSuccess(photoInfo, cacheBitmap.getBitmap(), false, null, imagesListeners);
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
        }
      }

      @Override
      public void onFailure(JSONObject photoInfo, Throwable error) {
        RemoteImageCache.this.onFailure(photoInfo, error, null, imagesListeners);
      }
    });
    imagesLoadFromFileThread.setDaemon(true);
    imagesLoadFromFileThread.start();

    // The receiver listens for ACTION_MAIN broadcasts, and only senders holding the app's
    // C2D_MESSAGE permission can reach it.
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      private static final String ACTION_KEY = "action";
      private static final String CMD_NETWORK_CHANGED = "NetworkConnectionChanged";

      @Override
      public void onReceive(Context context, Intent intent) {
        // Only a network-change message with a live connection clears the bad sets of both
        // downloaders. After that, getImage no longer fails photos at once on their badSetContains
        // check.
        if (CMD_NETWORK_CHANGED.equals(intent.getStringExtra(ACTION_KEY))) {
          if (ConnectionChangeReceiver.isConnected()) {
            cleanBadUrlSet();
          }
        }
      }
    };
    context.registerReceiver(mMessageReceiver, filter, com.gartevex.appycouple.Manifest.permission.C2D_MESSAGE, null);
  }

  public Bitmap getLoadingBitmap() {
    return loadingBitmap;
  }

  /**
   * Locking on photoInfo serializes calls that share the same JSONObject, because getImage writes
   * "imageUrl" and the requested size keys into it.
   */
  public Bitmap getThumbnail(JSONObject photoInfo, Boolean lockQueue, Integer requestedWidth, Integer requestedHeight, RemoteImageCacheListener listener) {
    synchronized (photoInfo) {
      return getImage(photoInfo, true, lockQueue, requestedWidth, requestedHeight, listener);
    }
  }

  public Bitmap getImage(JSONObject photoInfo, Boolean lockQueue, RemoteImageCacheListener listener) {
    synchronized (photoInfo) {
      // Full-size requests pass 0 by 0, which is stored in photoInfo and later in the cache entry.
      // A later 0 by 0 request therefore matches and is not treated as a size change.
      return getImage(photoInfo, false, lockQueue, 0, 0, listener);
    }
  }

  /**
   * Same freshness checks as getThumbnail, but with no listener, no returned bitmap, and no
   * decoding of an existing disk file.
   */
  public void loadThumbnailFromServerIfNeeded(JSONObject photoInfo, Boolean lockQueue, Integer requestedWidth, Integer requestedHeight) {
    synchronized (photoInfo) {
      loadImageFromServerIfNeeded(photoInfo, true, lockQueue, requestedWidth, requestedHeight);
    }
  }

  public void loadImageFromServerIfNeeded(JSONObject photoInfo, Boolean lockQueue) {
    synchronized (photoInfo) {
      loadImageFromServerIfNeeded(photoInfo, false, lockQueue, 0, 0);
    }
  }

  /**
   * Absolute path of the full-size file, built in the same photo_<pid>.jpg form the other helpers
   * use.
   */
  public String getCachedImageFullFilename(int photoId) {
    return storageDir + "/" + getCachedImageFilename(photoId);
  }

  /**
   * Clears every layer for one photo: the downloaders' stored files, the memoized info for both
   * the thumbnail and image names, and both memory caches.
   */
  public void deleteCacheForPhoto(int photoId) {
    thumbnailsDownloaderThread.deleteCacheForPhoto(photoId);
    imagesDownloaderThread.deleteCacheForPhoto(photoId);

    String imageFileName = getCachedThumbnailFilename(photoId);
    cachedPhotoInfos.remove(imageFileName);
    imageFileName = getCachedImageFilename(photoId);
    cachedPhotoInfos.remove(imageFileName);

    removeCachedBitmap(photoId);
  }

  public void cleanImagesBitmapCache() {
    // Drops only full-size bitmaps. Thumbnails and disk files stay.
    imagesCache.evictAll();
    System.gc();
  }

  public void cleanBadUrlSet() {
    thumbnailsDownloaderThread.cleanBadUrlSet();
    imagesDownloaderThread.cleanBadUrlSet();
  }

  /**
   * Deletes the downloaders' caches and then the whole storage directory, recreates it, and
   * empties the full-size memory cache. Memoized infos and cached thumbnails are left in place.
   */
  public void cleanCache() {
    thumbnailsDownloaderThread.deleteCache();
    imagesDownloaderThread.deleteCache();

    File directory = new File(storageDir);

    if (directory.exists()) {
      // Removes the whole directory and waits for that, then recreates it below. If it cannot be
      // recreated, storageDir becomes null.
      String[] cmdLine = {"rm", "-r", storageDir};
      Runtime runtime = Runtime.getRuntime();

      try {
        runtime.exec(cmdLine).waitFor();
      } catch (IOException ignored) {
      } catch (InterruptedException ignored) {  }
    }

    if ((!directory.exists()) && (!directory.mkdirs())) {
      storageDir = null;
    }

    cleanImagesBitmapCache();
  }

  /**
   * Removes the listener from both sets. A listener that getImage added for a queued request stays
   * registered until this is called.
   */
  public void removeListener(RemoteImageCacheListener listener) {
    if (listener != null) {
      synchronized (thumbnailsListeners) {
        thumbnailsListeners.remove(listener);
      }

      synchronized (imagesListeners) {
        imagesListeners.remove(listener);
      }
    }
  }

  public void addThumbnailListener(RemoteImageCacheListener listener) {
    if (listener != null) {
      synchronized (thumbnailsListeners) {
        thumbnailsListeners.add(listener);
      }
    }
  }

  public void addImageListener(RemoteImageCacheListener listener) {
    if (listener != null) {
      synchronized (imagesListeners) {
        imagesListeners.add(listener);
      }
    }
  }

  private void removeCachedBitmap(int photoId) {
    thumbnailsCache.remove(photoId);
    imagesCache.remove(photoId);
    System.gc();
  }

  /**
   * Returns a bitmap only on a fresh memory hit. Otherwise it starts an asynchronous load and
   * reports through onAddToQueued, or through onFailure if nothing could be queued. For a null
   * photoInfo, the listener is told of failure and null is returned.
   */
  private Bitmap getImage(JSONObject photoInfo, Boolean isThumbnail, Boolean lockQueue, Integer reqWidth, Integer reqHeight,
                            RemoteImageCacheListener listener) {
    Bitmap bitmap = null;
    DownloaderThread downloaderThread = isThumbnail ? thumbnailsDownloaderThread : imagesDownloaderThread;
    LoadImageThread loadImageFromFile = isThumbnail ? thumbnailsLoadFromFileThread : imagesLoadFromFileThread;
    LruCache<Integer, CacheBitmapObject> dataCache = isThumbnail ? thumbnailsCache : imagesCache;
    Set<RemoteImageCacheListener> listenerArray = isThumbnail ? thumbnailsListeners : imagesListeners;
    String filename;
    Long cachedPhotoTimestamp;
    int cachedPhotoRequestedWidth, cachedPhotoRequestedHeight;

    if ((photoInfo == null) || (downloaderThread.badSetContains(photoInfo))) {
      onFailure(photoInfo, new Throwable("Image don't bother further!"), listener, listenerArray);
    } else {
      boolean reconnect = false;
      boolean isImageExistInLocalCache = false;

      try {
        // A missing "pid" throws JSONException and lands in the catch below. With bitmap still
        // null and reconnect false, the listener then gets the "Can not start image downloading!"
        // failure.
        Integer photoId = photoInfo.getInt("pid");
        CacheBitmapObject cacheBitmapObject = dataCache.get(photoId);

        filename = isThumbnail ? getCachedThumbnailFilename(photoId) : getCachedImageFilename(photoId);
        if (cacheBitmapObject != null) {
          boolean needReload = false;
          // The photo's "timestamp" is in seconds and is scaled to milliseconds to match the
          // stored value. For example, 1500 becomes 1500000, so any entry stored with a smaller
          // timestamp is reloaded.
          if (photoInfo.has("timestamp") && cacheBitmapObject.getTimestamp() < photoInfo.getLong("timestamp") * 1000L) {
            Log.d(LOG_TAG, "Image modified in external editor. Reloading PID="  + photoId);
            needReload = true;
          } else if (reqWidth != null && reqHeight != null && (cacheBitmapObject.getRequestedWidth() != reqWidth || cacheBitmapObject.getRequestedHeight() != reqHeight)) {
            Log.d(LOG_TAG, "Image size changed. Reloading PID="  + photoId);
            needReload = true;
          } else {
            isImageExistInLocalCache = true;
          }

          if (needReload) {
            // The memory entry, the downloaded file and the memoized info are all removed before
            // nulling the reference. This way the download below, and later disk checks, cannot
            // pick up the stale copy.
            dataCache.remove(photoId);
            downloaderThread.deleteCacheForPhoto(photoId);
            cachedPhotoInfos.remove(filename);

            cacheBitmapObject = null;
          }
        } else {
          // On a memory miss, an existing file is checked against its sidecar info. If the sidecar
          // has no timestamp, the file's modification time is used instead.
          File file = new File(storageDir, filename);
          if (file.exists()) {
            String infoCachedPhotoInfoFileName = isThumbnail ? getCachedThumbnailInfoFilename(photoId) : getCachedImageInfoFilename(photoId);
            cachedPhotoTimestamp = getCachedImageTimestamp(file, filename, infoCachedPhotoInfoFileName);
            cachedPhotoRequestedWidth = getCachedImageRequestedWidth(filename, infoCachedPhotoInfoFileName);
            cachedPhotoRequestedHeight = getCachedImageRequestedHeight(filename, infoCachedPhotoInfoFileName);

            boolean needReload = false;
            if (photoInfo.has("timestamp") && cachedPhotoTimestamp < photoInfo.getLong("timestamp") * 1000L) {
              Log.d(LOG_TAG, "Image modified in external editor. Reloading PID="  + photoId);
              needReload = true;
            } else if (reqWidth != null && reqHeight != null && (cachedPhotoRequestedWidth != reqWidth || cachedPhotoRequestedHeight != reqHeight)) {
              Log.d(LOG_TAG, "Image size changed. Reloading PID="  + photoId);
              needReload = true;
            }

            if (needReload) {
              downloaderThread.deleteCacheForPhoto(photoId);
              cachedPhotoInfos.remove(filename);
            } else {
              // The requested size is written before queuing the file load, so the loader's
              // callback records it in the new cache entry.
              if (reqWidth != null && reqHeight != null) {
                photoInfo.put("requestedWidth", reqWidth);
                photoInfo.put("requestedHeight", reqHeight);
              }

              // cached file on disk is decoded on the background loader thread
              reconnect = loadImageFromFile.loadImage(photoId, photoInfo, true);
              // If the loader refuses the request, isImageExistInLocalCache stays false and a
              // network download is attempted instead.
              isImageExistInLocalCache = reconnect;
            }
          }
        }

        if (cacheBitmapObject != null) {
          bitmap = cacheBitmapObject.getBitmap();
        }

        // Reached on a memory miss with no usable disk file, or after a stale entry was removed.
        // Thumbnails get a resized link built from the requested size; full images use "filename"
        // as is.
        if (!isImageExistInLocalCache) {
          String imageUrl = photoInfo.getString("filename");
          String filename4Download = isThumbnail ? generateThumbnailLink(imageUrl, reqWidth, reqHeight) : imageUrl;
          photoInfo.put("imageUrl", filename4Download);
          if (reqWidth != null && reqHeight != null) {
            photoInfo.put("requestedWidth", reqWidth);
            photoInfo.put("requestedHeight", reqHeight);
          }

          reconnect = downloaderThread.downloadImage(photoId, photoInfo, lockQueue);
        }
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
      }

      // The caller's listener is told about a memory hit synchronously. When a load is queued, the
      // listener is added to the pipeline's set afterwards so the background callback reaches it.
      if (bitmap != null) {
        onSuccess(photoInfo, bitmap, true, listener, listenerArray);
      } else if (reconnect) {
        onAddToQueued(photoInfo, listener, listenerArray);
        if (listener != null) {
          synchronized (listenerArray) {
            listenerArray.add(listener);
          }
        }
      } else {
        onFailure(photoInfo, new Throwable("Can not start image downloading!"), listener, listenerArray);
      }
    }

    return bitmap;
  }

  /**
   * Prefetch variant. A fresh memory entry or disk file counts as present and is left alone, only
   * the timestamp is checked, and the download result is ignored.
   */
  private void loadImageFromServerIfNeeded(JSONObject photoInfo, Boolean isThumbnail, Boolean lockQueue, Integer reqWidth, Integer reqHeight) {
    DownloaderThread downloaderThread = isThumbnail ? thumbnailsDownloaderThread : imagesDownloaderThread;
    LruCache<Integer, CacheBitmapObject> dataCache = isThumbnail ? thumbnailsCache : imagesCache;
    String filename;
    Long cachedPhotoTimestamp;

    if ((photoInfo != null) && (!downloaderThread.badSetContains(photoInfo))) {
      try {
        Integer photoId = photoInfo.getInt("pid");
        CacheBitmapObject cacheBitmapObject = dataCache.get(photoId);

        filename = isThumbnail ? getCachedThumbnailFilename(photoId) : getCachedImageFilename(photoId);
        boolean isImageExistInLocalCache = false;
        if (cacheBitmapObject != null) {
          if (photoInfo.has("timestamp") && cacheBitmapObject.getTimestamp() < photoInfo.getLong("timestamp") * 1000L) {
            Log.d(LOG_TAG, "Image modified in external editor. Reloading PID="  + photoId);

            dataCache.remove(photoId);
            downloaderThread.deleteCacheForPhoto(photoId);
            cachedPhotoInfos.remove(filename);
          } else {
            isImageExistInLocalCache = true;
          }
        } else {
          File file = new File(storageDir, filename);
          if (file.exists()) {
            String infoCachedPhotoInfoFileName = isThumbnail ? getCachedThumbnailInfoFilename(photoId) : getCachedImageInfoFilename(photoId);
            cachedPhotoTimestamp = getCachedImageTimestamp(file, filename, infoCachedPhotoInfoFileName);

            boolean needReload = false;
            if (photoInfo.has("timestamp") && cachedPhotoTimestamp < photoInfo.getLong("timestamp") * 1000L) {
              Log.d(LOG_TAG, "Image modified in external editor. Reloading PID="  + photoId);
              needReload = true;
            }

            if (needReload) {
              downloaderThread.deleteCacheForPhoto(photoId);
              cachedPhotoInfos.remove(filename);
            } else {
              // Unlike getImage, an existing file is not decoded here, so nothing enters the
              // memory cache.
              isImageExistInLocalCache = true;
            }
          }
        }

        if (!isImageExistInLocalCache) {
          String imageUrl = photoInfo.getString("filename");
          String filename4Download = isThumbnail ? generateThumbnailLink(imageUrl, reqWidth, reqHeight) : imageUrl;
          photoInfo.put("imageUrl", filename4Download);
          if (reqWidth != null && reqHeight != null) {
            photoInfo.put("requestedWidth", reqWidth);
            photoInfo.put("requestedHeight", reqHeight);
          }

          downloaderThread.downloadImage(photoId, photoInfo, lockQueue);
        }
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
      }
    }
  }

  /**
   * The memoized info is used first, and the sidecar file is read only on a miss. A missing info
   * gives a width of 0.
   */
  private int getCachedImageRequestedWidth(String imageFileName, String infoCachedPhotoInfoFileName) {
    JSONObject cachedPhotoInfo = cachedPhotoInfos.get(imageFileName);
    if (cachedPhotoInfo == null) {
      cachedPhotoInfo = loadCachedPhotoInfo(imageFileName, infoCachedPhotoInfoFileName);
    }
    return getImageWidth(cachedPhotoInfo);
  }

  /**
   * Returns 0 when photoInfo is null or lacks "requestedWidth", which then counts as a size
   * mismatch against any non-zero request.
   */
  private int getImageWidth(JSONObject photoInfo) {
    int imageWidth = 0;

    if (photoInfo != null) {
      try {
        imageWidth = photoInfo.getInt("requestedWidth");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return imageWidth;
  }

  private int getCachedImageRequestedHeight(String imageFileName, String infoCachedPhotoInfoFileName) {
    JSONObject cachedPhotoInfo = cachedPhotoInfos.get(imageFileName);
    if (cachedPhotoInfo == null) {
      cachedPhotoInfo = loadCachedPhotoInfo(imageFileName, infoCachedPhotoInfoFileName);
    }
    return getImageHeight(cachedPhotoInfo);
  }

  private int getImageHeight(JSONObject photoInfo) {
    int imageHeight = 0;

    if (photoInfo != null) {
      try {
        imageHeight = photoInfo.getInt("requestedHeight");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return imageHeight;
  }

  /**
   * Result is in milliseconds. The info's "timestamp" seconds are multiplied by 1000; without it,
   * the file's last-modified time is used.
   */
  private long getCachedImageTimestamp(File file, String imageFileName, String infoCachedPhotoInfoFileName) {
    Long cachedPhotoTimestamp = null;
    JSONObject cachedPhotoInfo = cachedPhotoInfos.get(imageFileName);
    if (cachedPhotoInfo == null) {
      cachedPhotoInfo = loadCachedPhotoInfo(imageFileName, infoCachedPhotoInfoFileName);
    }
    if (cachedPhotoInfo != null) {
      try {
        cachedPhotoTimestamp = cachedPhotoInfo.getLong("timestamp") * 1000L;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (cachedPhotoTimestamp == null) {
      cachedPhotoTimestamp = file.lastModified();
    }

    return cachedPhotoTimestamp;
  }

  /**
   * The .srl file holds one serialized String with the JSON text. On success it is memoized under
   * the image file name; a missing file or any read or parse error returns null.
   */
  private JSONObject loadCachedPhotoInfo(String imageFileName, String infoCachedPhotoInfoFileName) {
    JSONObject cachedPhotoInfo = null;

    try {
      File infoCachedPhotoInfoFile = new File(storageDir, infoCachedPhotoInfoFileName);
      if (infoCachedPhotoInfoFile.exists()) {
        FileInputStream is = new FileInputStream(infoCachedPhotoInfoFile);
        ObjectInputStream s = new ObjectInputStream(is);

        String cachedPhotoInfoStr = (String) s.readObject();
        cachedPhotoInfo = new JSONObject(cachedPhotoInfoStr);
        if (cachedPhotoInfo != null) {
          cachedPhotoInfos.put(imageFileName, cachedPhotoInfo);
        }

        s.close();
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Invalid JSON for photo pid", e);
    } catch (StreamCorruptedException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return cachedPhotoInfo;
  }

  /**
   * File names are <prefix>_<pid> with .jpg for the bitmap and .srl for its info. Pid 42 gives
   * photo_42.jpg and photo_thumb_42.srl.
   */
  private String getCachedImageFilename(int photoId) {
    return String.format("%s_%d.jpg", IMAGE_PREFIX, photoId);
  }

  private String getCachedImageInfoFilename(int photoId) {
    return String.format("%s_%d.srl", IMAGE_PREFIX, photoId);
  }

  private String getCachedThumbnailFilename(int photoId) {
    return String.format("%s_%d.jpg", THUMBNAIL_PREFIX, photoId);
  }

  private String getCachedThumbnailInfoFilename(int photoId) {
    return String.format("%s_%d.srl", THUMBNAIL_PREFIX, photoId);
  }

  /**
   * The string resource is a format template that receives the URL-encoded original address, then
   * width, then height.
   */
  private String generateThumbnailLink(String imageUrl, Integer width, Integer height) {
    String server = MainApplication.get().getString(R.string.image_service_url_template);

    return String.format(server, URLEncoder.encode(imageUrl), width, height);
  }

  /**
   * The direct listener is called first, then every registered one. The identity check keeps a
   * listener that is also in the set from being called twice.
   */
  private void onAddToQueued(JSONObject photoInfo, RemoteImageCacheListener listener, Set<RemoteImageCacheListener> listenerArray) {
    if (listener != null) {
      listener.onAddToQueued(photoInfo);
    }
    synchronized (listenerArray) {
      for (RemoteImageCacheListener iListener : listenerArray) {
        if (listener != iListener) {
          iListener.onAddToQueued(photoInfo);
        }
      }
    }
  }

  private void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean isFromCache, RemoteImageCacheListener listener,
                         Set<RemoteImageCacheListener> listenerArray) {
    if (listener != null) {
      listener.onSuccess(photoInfo, bitmap, isFromCache);
    }
    synchronized (listenerArray) {
      for (RemoteImageCacheListener iListener : listenerArray) {
        if (listener != iListener) {
          iListener.onSuccess(photoInfo, bitmap, isFromCache);
        }
      }
    }
  }

  private void onFailure(JSONObject photoInfo, Throwable error, RemoteImageCacheListener listener,
                         Set<RemoteImageCacheListener> listenerArray) {
    if (listener != null) {
      listener.onFailure(photoInfo, error);
    }
    synchronized (listenerArray) {
      for (RemoteImageCacheListener iListener : listenerArray) {
        if (listener != iListener) {
          iListener.onFailure(photoInfo, error);
        }
      }
    }
  }

  public interface RemoteImageCacheListener {
    void onAddToQueued(JSONObject photoInfo);
    void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean isFromCache);
    void onFailure(JSONObject photoInfo, Throwable error);
  }

  /**
   * Memory cache entry. The timestamp is compared with the photo's timestamp in milliseconds, and
   * the requested size is compared with new requests to decide on reloads.
   */
  public class CacheBitmapObject {
    private Bitmap _bitmap;
    private Long _timestamp;
    private Integer _requestedWidth;
    private Integer _requestedHeight;

    public CacheBitmapObject(Bitmap bitmap, Long timestamp, int requestedWidth, int requestedHeight) {
      _bitmap = bitmap;
      _timestamp = timestamp;
      _requestedWidth = requestedWidth;
      _requestedHeight = requestedHeight;
    }

    public Bitmap getBitmap() {
      return _bitmap;
    }

    public Long getTimestamp() {
      return _timestamp;
    }

    public int getRequestedWidth() {
      return _requestedWidth;
    }

    public int getRequestedHeight() {
      return _requestedHeight;
    }
  }

  /**
   * Sizes thumbnail entries in kilobytes so the cache limit set in the constructor is a memory
   * budget.
   */
  private class LruBitmapCache extends LruCache<Integer, CacheBitmapObject> {
    public LruBitmapCache(int maxSize) {
      super(maxSize);
    }

    @Override
    protected int sizeOf(Integer key, CacheBitmapObject cacheBitmap) {
      Bitmap bitmap = cacheBitmap.getBitmap();
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
          bitmap.getByteCount() / 1024 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

  }
}
