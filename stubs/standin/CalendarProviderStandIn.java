// Stand-in for the host's calendar provider (authority com.android.calendar), which Robolectric lacks: the calendars and events tables with the columns CalendarImportTask uses.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/** Register it in a run or test with Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY). */
public class CalendarProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.ACCOUNT_NAME + ", " + Calendars.ACCOUNT_TYPE + ", " + Calendars.NAME + ", "
                + Calendars.CALENDAR_DISPLAY_NAME + ", " + Calendars.CALENDAR_COLOR + ", "
                + Calendars.CALENDAR_ACCESS_LEVEL + ", " + Calendars.OWNER_ACCOUNT + ", "
                + Calendars.VISIBLE + ", " + Calendars.SYNC_EVENTS + ")");
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events.UID_2445 + ", " + Events.DTSTART + ", "
                + Events.DTEND + ", " + Events.EVENT_TIMEZONE + ", " + Events.TITLE + ", "
                + Events.DESCRIPTION + ", " + Events.EVENT_LOCATION + ")");
        return true;
    }

    /**
     * Only the first path segment counts here, so a URI such as events/7 reaches the whole table
     * unless the selection narrows it, whereas the platform provider acts on row 7 alone.
     */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!table.equals("calendars") && !table.equals("events")) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Calendars are written only by a sync adapter, whose account comes from the URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (table.equals("calendars")) {
            String accountName = uri.getQueryParameter(Calendars.ACCOUNT_NAME);
            String accountType = uri.getQueryParameter(Calendars.ACCOUNT_TYPE);
            if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
                    || accountName == null || accountType == null) {
                throw new IllegalArgumentException("Only sync adapters may write to " + uri);
            }
            row.put(Calendars.ACCOUNT_NAME, accountName);
            row.put(Calendars.ACCOUNT_TYPE, accountType);
        }
        long id = db.insertOrThrow(table, null, row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    /**
     * This stub always gives null, where the platform calendar provider names a MIME type for its
     * calendar and event URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
