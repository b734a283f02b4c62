/*
 * Downloads an iCalendar feed from a URL and copies its events into a local calendar owned by the
 * app, creating that calendar when it is missing. doInBackground fetches the text over HTTP on the
 * worker thread and hands it to processCalendarData. That method finds or creates the calendar and
 * reads each VEVENT's times, zone, UID, title, description and location. It then updates a
 * matching event or inserts a new one. Progress and result toasts are posted to the activity's UI
 * thread, and static helpers build the calendar's name, sync-adapter URI and column values and
 * search for it by name.
 */
package com.gartevex.appycouple;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import com.gartevex.appycouple.helpers.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.util.CompatibilityHints;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("InlinedApi")
public class CalendarImportTask extends AsyncTask<Object[], Integer, Long> {

    private static final String LOG_TAG = "CalendarImportTask";

    /**
     * The application context serves resources, the content resolver and toasts; the activity is
     * only used to reach its UI thread.
     */
    private Context app;
    private Activity activity;

    public CalendarImportTask(Activity activity) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
    }

    @Override
    protected Long doInBackground(Object[]... params) {
        // The start toast is posted rather than shown directly because doInBackground runs off the
        // main thread.
        activity.runOnUiThread(new Runnable() {  // run in UI thread

            @Override
            public void run() {
                Toast.makeText(app, app.getResources().getString(R.string.calendar_start_download), Toast.LENGTH_SHORT).show();
            }
        });
        // Only the first element of the first argument array is read, and it must be a String URL.
        String url = (String) params[0][0];
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // The handler runs the whole import inside execute, so the body is read as UTF-8 and
            // processed before execute returns. Any exception from the request or the import that
            // reaches here is only logged.
            httpClient.execute(httpGet,
                    new ResponseHandler<Object>() {

                        @Override
                        public Object handleResponse(HttpResponse response) throws IOException {
                            String icsfile = EntityUtils.toString(response.getEntity(), "UTF-8");
                            Log.d(LOG_TAG, "Got calendar data response: " + icsfile);
                            processCalendarData(icsfile);
                            return null;
                        }

                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encountered getting calendar information", e);
        }
        // Always returns null, so onPostExecute logs a null result whether or not the import
        // worked.
        return null;
    }

    private String processCalendarData(String icsfile) {
        // Enables ical4j's relaxed unfolding hint, a process-wide setting, before the feed is
        // built.
        CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
        StringReader sin = new StringReader(icsfile);
        // Expects 8 date digits, a literal T, then 6 time digits, or the 8 date digits alone (a
        // date-only value, read as that day's midnight). Times ending in Z are UTC; others are read
        // in their TZID zone, else the device default zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

        CalendarBuilder builder = new CalendarBuilder();
        // This lookup, made before getCalendarId, records whether the calendar already existed. A
        // result of -1 means it is being created now, which later picks the created toast over the
        // synced one.
        int sync = searchCalendarId((MainApplication)app);
        int calID = getCalendarId((MainApplication) app);
        // If the calendar still cannot be found after the create attempt, an error toast is shown
        // and the feed is never parsed.
        if (calID == -1) {
            activity.runOnUiThread(new Runnable() {  // run in UI thread

                @Override
                public void run() {
                    Toast.makeText(app, app.getResources().getString(R.string.calendar_create_error), Toast.LENGTH_LONG).show();
                }
            });
            return "";
        }
        try {
            net.fortuna.ical4j.model.Calendar calendar = builder.build(sin);
            Iterator it = calendar.getComponents().iterator();
            while (it.hasNext()) {
                Component component = (Component) it.next();
                System.out.println("Component [" + component.getName() + "]");
                // Only VEVENT components are imported; other components are skipped.
                if (component.getName() == "VEVENT") {
                    // Defaults used when a property is absent: times 0, title New Event, empty
                    // description and location, and the device's default zone.
                    long eventTimeStart = 0, eventTimeEnd = 0;
                    String eventUID = null;
                    String eventName = "New Event";
                    String eventDescription = "";
                    String eventLocation = "";
                    TimeZone eventTimeZone = TimeZone.getDefault();
                    Iterator propListIt = component.getProperties().iterator();
                    while (propListIt.hasNext()) {
                        Property property = (Property) propListIt.next();
                        System.out.println("Property [" + property.getName() + ", " + property.getValue() + "]");
                        String propName = property.getName();
                        if ((propName == "DTSTART") || (propName == "DTEND")) {
                            String timestring = (property.getValue());
                            long time = 0;
                            try {
                                // The length check picks the pattern. For example, a 16-character
                                // value ending in Z uses the long pattern in UTC, and parse stops
                                // before the trailing Z.
                                df.applyPattern(timestring.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
                                df.setTimeZone(timestring.endsWith("Z") ? TimeZone.getTimeZone("UTC") : property.getParameter("TZID") != null ? TimeZone.getTimeZone(property.getParameter("TZID").getValue()) : TimeZone.getDefault());
                                time = df.parse(timestring).getTime();
                            } catch (ParseException e) {
                                Log.d(LOG_TAG, "Error parsing time string, check formatting conforms to RFC 5545");
                                e.printStackTrace();
                            }
                            // The event zone follows the TZID of whichever of DTSTART or DTEND is
                            // read last with a TZID.
                            Parameter tzid = property.getParameter("TZID");
                            String timezonename = tzid != null ? tzid.getValue() : null;
                            if (timezonename != null)
                                eventTimeZone = TimeZone.getTimeZone(timezonename);
                            if (propName == "DTSTART") {
                                eventTimeStart = time;
                            } else {
                                eventTimeEnd = time;
                            }
                        }
                        // Repeated properties overwrite earlier ones, so the last UID, SUMMARY,
                        // DESCRIPTION or LOCATION read is kept.
                        if (propName == "UID") {
                            eventUID = property.getValue();
                        }
                        if (propName == "SUMMARY") {
                            eventName = property.getValue();
                        }
                        if (propName == "DESCRIPTION") {
                            eventDescription = property.getValue();
                        }
                        if (propName == "LOCATION") {
                            eventLocation = property.getValue();
                        }
                    }
                    // Import event into Android calendar
                    ContentResolver cr = app.getContentResolver();
                    ContentValues values = new ContentValues();
                    // UID_2445 exists only from API 17, so on older devices the event is stored
                    // without its UID.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        values.put(Events.UID_2445, eventUID);
                    }
                    values.put(Events.DTSTART, eventTimeStart);
                    values.put(Events.DTEND, eventTimeEnd);
                    values.put(Events.EVENT_TIMEZONE, eventTimeZone.getID());
                    values.put(Events.TITLE, eventName);
                    values.put(Events.DESCRIPTION, eventDescription);
                    values.put(Events.EVENT_LOCATION, eventLocation);
                    values.put(Events.CALENDAR_ID, calID);
                    // Events are looked up in this app's calendar only.
                    String selection = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        selection = "(" + Events.UID_2445 + " = ?) AND (" + Events.CALENDAR_ID + " = ?)";
                    } else {
                        selection = "(" + Events.TITLE + " = ?) AND (" + Events.CALENDAR_ID + " = ?)";
                    }
                    // A missing UID is passed as the text "null". Below API 17 the title is passed.
                    String[] selectionArgs = new String[] {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? String.valueOf(eventUID) : eventName, String.valueOf(calID)
                    };

                    // Counts the events matching the selection to choose between update and
                    // insert.
                    Cursor c = cr.query(Events.CONTENT_URI.buildUpon().build(), new String[]{ Events._ID }, selection, selectionArgs, null);
                    int count = c.getCount();
                    c.close();
                    // Only exactly one match leads to an update. Zero matches or several matches
                    // insert a new row, so keys that already repeat gain one more copy.
                    if (count == 1) {
                        // Duplicate event exists, update
                        cr.update(Events.CONTENT_URI, values, selection, selectionArgs);
                    } else {
                        // New event, save to Android Calendars
                        cr.insert(Events.CONTENT_URI, values);
                    }
                }
            }
            Log.d(LOG_TAG, "Calendar imported successfully!");
            // The success toast is shown even when some events were stored with a time of 0.
            if (sync == -1) {
                activity.runOnUiThread(new Runnable() {  // run in UI thread

                    @Override
                    public void run() {
                        Toast.makeText(app, app.getResources().getString(R.string.calendar_create_success), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {  // run in UI thread

                    @Override
                    public void run() {
                        Toast.makeText(app, app.getResources().getString(R.string.calendar_sync_success), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } catch (ParserException e) {
            // Both exceptions arise in builder.build, before any event is written. They are only
            // logged, and no toast is shown.
            e.printStackTrace();
            Log.d(LOG_TAG, "Calendar import generated parserexception!");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Calendar import generated ioexception!");
        }
        // The returned string is always empty, and the caller ignores it.
        return "";
    }

    /**
     * Calling as a sync adapter, with the account name and local account type as query parameters,
     * lets the calendar provider accept a new calendar row; the account name comes from a string
     * resource.
     */
    @SuppressLint("NewApi")
    private static Uri buildCalUri(MainApplication app) {
        return Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Calendars.ACCOUNT_NAME, app.getResources().getString(R.string.calendar_uid)).appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
    }

    /**
     * The internal name is the prefix resource followed by the display name. searchCalendarId
     * matches exactly this text, so changing either resource leaves an existing calendar unfound
     * and a new one is created.
     */
    private static String getCalendarIntName(MainApplication app) {
        String dispName = app.getResources().getString(R.string.calendar_display_name);
        return app.getResources().getString(R.string.calendar_item_name_prefix) + dispName;
    }

    @SuppressLint("InlinedApi")
    private static ContentValues buildContentValues(MainApplication app) {
        String dispName = app.getResources().getString(R.string.calendar_display_name);
        String intName = getCalendarIntName(app);
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, app.getResources().getString(R.string.calendar_uid));

        cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(Calendars.NAME, intName);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, dispName);
        cv.put(Calendars.CALENDAR_COLOR, -1157803);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, app.getResources().getString(R.string.calendar_uid));
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.SYNC_EVENTS, 1);
        return cv;
    }

    /**
     * Returns the id of the app's calendar, creating it first when the search finds nothing. The
     * calendar list is always searched twice, and -1 means the calendar still could not be found.
     */
    public static int getCalendarId(MainApplication app) {
        ContentResolver cr = app.getContentResolver();
        int calID = searchCalendarId(app);
        if (calID == -1) {
            Log.d(LOG_TAG, "Creating new local calendar for Appy Couple");
            ContentValues cv = buildContentValues(app);
            Uri calUri = buildCalUri(app);
            // The URI returned by insert is ignored; success is judged by the second search.
            cr.insert(calUri, cv);
        }
        // Try again and see if it worked
        calID = searchCalendarId(app);
        if (calID == -1) {
            Log.e(LOG_TAG, "Failed to create local calendar");
        }
        return calID;
    }

    /**
     * Scans every calendar row and keeps the id of the last row whose NAME equals the internal
     * name. Returns -1 when none match or the list is empty.
     */
    public static int searchCalendarId(MainApplication app) {
        // Look up the calendar by its internal name
        String calName = getCalendarIntName(app);
        int calID = -1;
        ContentResolver cr = app.getContentResolver();
        Cursor cursor = cr.query(Calendars.CONTENT_URI, new String[] {
                Calendars._ID, Calendars.NAME
        }, null, null, null);
        // On an empty cursor the arrays have length 0, so the loop never reads a row.
        cursor.moveToFirst();
        String[] CNames = new String[cursor.getCount()];
        int[] CId = new int[cursor.getCount()];
        for (int i = 0; i < CNames.length; i++) {
            CId[i] = cursor.getInt(0);
            CNames[i] = cursor.getString(1);
            if (calName.equals(CNames[i])) {
                calID = CId[i];
            }
            cursor.moveToNext();
        }
        cursor.close();
        return calID;
    }

    /**
     * These lifecycle overrides only log and then defer to AsyncTask.
     */
    @Override
    protected void onCancelled() {
        Log.d(LOG_TAG, "onCancelled:[]");
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(
            Long result) {
        Log.d(LOG_TAG, "Finished Calendar Import:[" + result + "]");
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(LOG_TAG, "Starting Calendar Import...");
    }

    @Override
    protected void onProgressUpdate(
            Integer... values) {
        // This class never calls publishProgress, so its own code never triggers this callback.
        Log.d(LOG_TAG, "onProgressUpdate:[" + values + "]");
        super.onProgressUpdate(values);
    }
}
