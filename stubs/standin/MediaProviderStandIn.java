// Stand-in for the host's media provider (authority media), which Robolectric lacks: the images table with the columns the app writes, file scans, and the rows' files.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.FileNotFoundException;

/** Register it in a run or test with Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY). */
public class MediaProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Media.DATA + ", "
                + Media.TITLE + ", " + Media.DISPLAY_NAME + ", " + Media.DESCRIPTION + ", " + Media.DATE_ADDED + ", "
                + Media.DATE_TAKEN + ", " + Media.DATE_MODIFIED + ", " + Media.MIME_TYPE + ", " + Media.ORIENTATION + ", "
                + Media.BUCKET_ID + ", " + Media.BUCKET_DISPLAY_NAME + ", " + Media.SIZE + ")");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insertOrThrow("images", null, values));
    }

    /** A URI ending in an id selects that row; otherwise the given selection applies. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = Media._ID + " = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The file that the row's _data column names, as Android's media store serves a content: URI. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {Media.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A scan (MediaStore.scanFile) enters the file once and answers its content: URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            Uri uri;
            try (Cursor c = db.query("images", new String[] {Media._ID}, Media.DATA + " = ?", new String[] {arg}, null, null, null)) {
                if (c.moveToFirst()) {
                    uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                } else {
                    ContentValues values = new ContentValues();
                    values.put(Media.DATA, arg);
                    uri = insert(Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            out.putParcelable(Intent.EXTRA_STREAM, uri);
        }
        return out;
    }
}
