package com.gartevex.appycouple.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ContentURIHelper {

    private static final String LOG_TAG = "ContentURIHelper";

    /**
     * The file path behind a file: URI, or the media store's path for another URI; null when
     * none is known.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getRealPathFromURI", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
