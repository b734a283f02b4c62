/*
 * Decodes images from a file path or a byte array, downsampled so that the larger side is near
 * maxSize. It also turns camera photos upright from their EXIF orientation, rotates bitmaps and
 * saves them as JPEG. Each decode runs twice: a bounds-only pass with the options from
 * getDefaultBitmapFactoryOptions, then a pixel pass after inSampleSize is set. On OutOfMemoryError
 * with maxSize above 1024, each loader retries once at 1024.
 */
package com.gartevex.appycouple.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class BitmapSerializationHelper {
    private static final String LOG_TAG = "BitmapHelper";

    /**
     * Loads the file and then rotates it. If EXIF cannot be read, the bitmap is returned
     * unrotated; orientations other than the three plain rotations, including undefined, leave it
     * as it is.
     */
    public static Bitmap loadCameraBitmapFromFile(String path, int maxSize) {
        Bitmap bitmap = loadBitmapFromFile(path, maxSize);

        try {
            // Create original bitmap, then apply rotational matrix
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // This can proceed no matter if the orientation property exists or not.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // rotateImage returns a new bitmap, and for a null bitmap it returns null.
                    bitmap = BitmapSerializationHelper.rotateImage(bitmap, 90.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = BitmapSerializationHelper.rotateImage(bitmap, 180.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = BitmapSerializationHelper.rotateImage(bitmap, 270.0f);
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /** Load a bitmap from a file, reduce size if needed */
    public static Bitmap loadBitmapFromFile(String path, int maxSize) {
        BitmapFactory.Options bmpFactoryOptions = getDefaultBitmapFactoryOptions();
        BitmapFactory.decodeFile(path, bmpFactoryOptions);

        // Scale down to maxSize on largest dimension
        int width = bmpFactoryOptions.outWidth;
        int height = bmpFactoryOptions.outHeight;
        int maxWidth = maxSize;
        int maxHeight = maxSize;
        // Integer division picks the sample size. Example: 4000x3000 with maxSize 1024 gives
        // 4000/1024 = 3. BitmapFactory rounds this down to a power of two (2), giving 2000x1500,
        // so the result can exceed maxSize.
        if (width > maxWidth && width >= height) {
            bmpFactoryOptions.inSampleSize = width/maxWidth;
        }
        // Strictly taller only, so square images use the width branch. If both sides fit,
        // inSampleSize stays unset and the image decodes at full size.
        if (height > maxHeight && height > width) {
            bmpFactoryOptions.inSampleSize = height/maxHeight;
        }

        // Turns off bounds-only mode so that the second decode returns pixels.
        bmpFactoryOptions.inJustDecodeBounds = false;

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(path, bmpFactoryOptions);
        } catch (OutOfMemoryError e) {
            System.gc();
            // The retry passes 1024, which fails this test, so there is at most one retry.
            if( maxSize > 1024 ) {
                Log.e(LOG_TAG, "Out of memory error, trying again at smaller size", e);
                bmp = loadBitmapFromFile(path, 1024);
            } else {
                Log.e(LOG_TAG, "CRITICAL: Out of memory error at smaller size", e);
            }
        } catch (Exception e) {
            // Any other exception is logged and null is returned.
            Log.e(LOG_TAG, "General exception loading photo from file", e);
        }

        return bmp;
    }

    public static Bitmap loadBitmapFromByteArray(byte[] photoBytes, int maxSize) {
        Bitmap bmp = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(photoBytes);
            // The stream starts at position 0; the later reset rewinds it after the bounds pass
            // has read it.
            bais.reset();
            BitmapFactory.Options bmpFactoryOptions = getDefaultBitmapFactoryOptions();
            BitmapFactory.decodeStream(bais, null, bmpFactoryOptions);

            // Scale down to maxSize on largest dimension
            int width = bmpFactoryOptions.outWidth;
            int height = bmpFactoryOptions.outHeight;
            int maxWidth = maxSize;
            int maxHeight = maxSize;
            if (width > maxWidth && width >= height) {
                bmpFactoryOptions.inSampleSize = width / maxWidth;
            }
            if (height > maxHeight && height > width) {
                bmpFactoryOptions.inSampleSize = height / maxHeight;
            }

            bmpFactoryOptions.inJustDecodeBounds = false;

            bais.reset();
            bmp = BitmapFactory.decodeStream(bais, null, bmpFactoryOptions);
        } catch (OutOfMemoryError e) {
            System.gc();
            if( maxSize > 1024 ) {
                Log.e(LOG_TAG, "Out of memory error, trying again at smaller size", e);
                bmp = loadBitmapFromByteArray(photoBytes, 1024);
            } else {
                Log.e(LOG_TAG, "CRITICAL: Out of memory error at smaller size", e);
            }
        }

        return bmp;
    }

    /**
     * Compresses to JPEG at quality 85 in memory and then replaces any existing file. A null
     * bitmap writes nothing.
     */
    public static void saveBitmapToFile( Bitmap bitmap, File file ) throws IOException {
        if( bitmap != null ) {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, boas);
            byte[] imageBytes = boas.toByteArray();
            if( imageBytes != null ) {
                if( file.exists() ) {
                    file.delete();
                }
                FileUtils.writeByteArrayToFile(file, imageBytes);
            }
        }
    }

    public static Bitmap rotateImage(Bitmap mBitmap, float angle) {
        if (mBitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering smooths the resampled pixels; for 90 and 270 degrees the width and height of
        // the result are swapped.
        return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
    }

    /** Values used for creation of bitmap factory objects */
    public static BitmapFactory.Options getDefaultBitmapFactoryOptions() {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        bmpFactoryOptions.inPurgeable = true;
        bmpFactoryOptions.inInputShareable = true;
        bmpFactoryOptions.inTempStorage = new byte[32 * 1024];
        return bmpFactoryOptions;
    }
}
