/*
 * Tests the calendar import under Robolectric. WeddingServer serves the calendar, ServedCursors
 * answers for the calendar content provider, and MainActivity is started from the launcher. The
 * main test clicks a webcal link, grants WRITE_CALENDAR, and checks that a local calendar and its
 * events are created. It then checks that a second click syncs by UID rather than adding copies.
 * Another test runs CalendarImportTask directly against a one-off HTTP server to check time zones,
 * events without UID and cursor closing; a third checks that a refused permission imports nothing.
 */
package com.gartevex.appycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.webkit.WebView;

import com.gartevex.appycouple.mainactivity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CalendarProviderStandIn;
import standin.WeddingServer;

/** Job 24: a webcal link imports the server's calendar into the app's local calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarImportTest {
	/**
	 * The tests read these columns by index: 0 UID, 1 title, 2 start, 3 end, 4 zone, 5
	 * description, 6 location, 7 calendar id.
	 */
	private static final String[] EVENT_COLUMNS = {Events.UID_2445, Events.TITLE, Events.DTSTART, Events.DTEND,
			Events.EVENT_TIMEZONE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.CALENDAR_ID};
	private Application app;
	private MainActivity activity;

	/** The stand-in provider, keeping the cursors it hands out. */
	public static class ServedCursors extends CalendarProviderStandIn {
		/**
		 * Static so the test can reach the cursors of the provider instance Robolectric creates;
		 * setUp clears it because it outlives each test.
		 */
		static final List<Cursor> served = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			served.add(c);
			return c;
		}
	}

	@Before
	public void setUp() throws Exception {
		WeddingServer.start(8765);
		// Registered before the activity starts, so every calendar query made by the app and by
		// the test goes through ServedCursors.
		Robolectric.setupContentProvider(ServedCursors.class, CalendarContract.AUTHORITY);
		ServedCursors.served.clear();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	@After
	public void tearDown() {
		WeddingServer.get().stop();
		// Passing null restores the JVM's default zone, undoing the Asia/Tokyo setting that one
		// test makes.
		TimeZone.setDefault(null);
	}

	@Test
	public void job24_webcalLinkCreatesCalendarThenUpdatesEventsByUid() throws Exception {
		clickWebcal();
		// The click first asks for the calendar permission; nothing is imported until the answer
		// arrives.
		assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The shadow grant makes later permission checks pass, while the callback below is what
		// the activity reacts to.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		waitForToast(R.string.calendar_create_success);

		Cursor cal = app.getContentResolver().query(Calendars.CONTENT_URI,
				new String[] {Calendars._ID, Calendars.NAME, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE}, null, null, null);
		assertEquals(1, cal.getCount());
		cal.moveToFirst();
		// The calendar is named calendar_item_name_prefix followed by calendar_display_name, and
		// it sits under the calendar_uid account of the local account type.
		assertEquals(app.getString(R.string.calendar_item_name_prefix) + app.getString(R.string.calendar_display_name), cal.getString(1));
		assertEquals(app.getString(R.string.calendar_uid), cal.getString(2));
		assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, cal.getString(3));

		Cursor ev = events(Events.UID_2445 + " = ?", "ceremony-1@wedding");
		assertEquals(1, ev.getCount());
		ev.moveToFirst();
		assertEquals("Ceremony", ev.getString(1));
		// Start and end are compared as epoch milliseconds of the server's local times read in
		// Europe/London, and that zone is also kept in EVENT_TIMEZONE.
		assertEquals(time("20270612T150000", "Europe/London"), ev.getLong(2));
		assertEquals(time("20270612T160000", "Europe/London"), ev.getLong(3));
		assertEquals("Europe/London", ev.getString(4));
		assertEquals("Vows in the garden", ev.getString(5));
		assertEquals("Old Chapel, 1 Church Lane", ev.getString(6));
		assertEquals(cal.getLong(0), ev.getLong(7));

		// Every event is given a stale title before the second import. That import must rewrite
		// each one and create no new events or calendars.
		ContentValues stale = new ContentValues();
		stale.put(Events.TITLE, "Old title");
		app.getContentResolver().update(Events.CONTENT_URI, stale, null, null);
		clickWebcal();
		waitForToast(R.string.calendar_sync_success);
		// The count stays at 2, so events with a known UID were updated in place rather than
		// inserted again.
		assertEquals(2, events(null).getCount());
		assertEquals(0, events(Events.TITLE + " = ?", "Old title").getCount());
		assertEquals(1, app.getContentResolver().query(Calendars.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void datesUseTheirTzidElseTheDeviceZoneAndAnEventWithoutUidIsInserted() throws Exception {
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
				+ "BEGIN:VEVENT\r\nUID:tz@test\r\nDTSTART;TZID=America/New_York:20260613T150000\r\n"
				+ "DTEND;TZID=America/New_York:20260613T170000\r\nSUMMARY:With zone\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nDTSTART:20260614T090000\r\nDTEND:20260614T100000\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nUID:utc@test\r\nDTSTART:20260615T090000Z\r\nDTEND:20260615T100000Z\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nUID:day@test\r\nDTSTART;VALUE=DATE:20260616\r\nDTEND;VALUE=DATE:20260617\r\nEND:VEVENT\r\n"
				+ "END:VCALENDAR\r\n";
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // the device's zone
		ContentValues theirs = new ContentValues(); // the same event, in another calendar of the device
		theirs.put(Events.CALENDAR_ID, 99);
		theirs.put(Events.UID_2445, "tz@test");
		theirs.put(Events.TITLE, "Their copy");
		app.getContentResolver().insert(Events.CONTENT_URI, theirs);
		// Port 0 lets the system pick a free port, which is then read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/test.ics", ex -> {
			byte[] body = ics.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			// Called directly on the test thread, so the import has finished when this returns.
			new CalendarImportTask(activity).doInBackground(new Object[][] {{"http://localhost:" + http.getAddress().getPort() + "/test.ics"}});
		} finally {
			http.stop(0);
		}
		// Every cursor that ServedCursors handed out during the import must be closed.
		for (Cursor served : ServedCursors.served) assertTrue(served.isClosed());
		// The event with the same UID in calendar 99 must keep its title, so UID matching must not
		// touch other calendars.
		Cursor theirCopy = events(Events.CALENDAR_ID + " = 99");
		theirCopy.moveToFirst();
		assertEquals("Their copy", theirCopy.getString(1));

		Cursor zoned = events(Events.UID_2445 + " = ? AND " + Events.CALENDAR_ID + " != 99", "tz@test");
		zoned.moveToFirst();
		assertEquals(time("20260613T150000", "America/New_York"), zoned.getLong(2));
		assertEquals(time("20260613T170000", "America/New_York"), zoned.getLong(3));
		assertEquals("America/New_York", zoned.getString(4));

		// The event without UID must be inserted with a null UID and the title New Event. Its
		// times carry no zone, so they are read in the default zone, Asia/Tokyo here.
		Cursor floating = events(Events.UID_2445 + " IS NULL");
		assertEquals(1, floating.getCount());
		floating.moveToFirst();
		assertNull(floating.getString(0));
		assertEquals("New Event", floating.getString(1));
		assertEquals(time("20260614T090000", TimeZone.getDefault().getID()), floating.getLong(2));
		assertEquals(TimeZone.getDefault().getID(), floating.getString(4));

		Cursor utc = events(Events.UID_2445 + " = ?", "utc@test");
		utc.moveToFirst();
		assertEquals(time("20260615T090000", "UTC"), utc.getLong(2));
		// A DATE value is checked as midnight in the default zone, for both start and end.
		Cursor day = events(Events.UID_2445 + " = ?", "day@test");
		day.moveToFirst();
		assertEquals(time("20260616T000000", TimeZone.getDefault().getID()), day.getLong(2));
		assertEquals(time("20260617T000000", TimeZone.getDefault().getID()), day.getLong(3));
	}

	@Test
	public void refusedPermissionToastsAndImportsNothing() throws Exception {
		clickWebcal();
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertEquals(app.getString(R.string.permissions_not_granted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.getContentResolver().query(Calendars.CONTENT_URI, null, null, null, null).getCount());
	}

	private void clickWebcal() {
		WebView webView = activity.findViewById(R.id.webview);
		// True means the app handles the webcal link itself instead of letting the WebView load
		// it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "webcal://localhost:8765/calendar.ics"));
	}

	private void answerPermission(int result) {
		// Calls the activity's permission callback directly, as the system would after its dialog.
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_CALENDAR}, new int[] {result});
	}

	private Cursor events(String selection, String... args) {
		// With no args the query gets null, because a selection without placeholders takes no
		// arguments.
		return app.getContentResolver().query(Events.CONTENT_URI, EVENT_COLUMNS, selection, args.length == 0 ? null : args, null);
	}

	private static long time(String local, String zone) throws Exception {
		// Parses a local time in the given zone to epoch milliseconds, the form in which DTSTART
		// and DTEND are stored.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.parse(local).getTime();
	}

	private void waitForToast(int text) throws Exception {
		// Polls for up to 10 seconds, idling the main looper each round so that the background
		// import's result can post its toast; it fails once the time runs out.
		for (long end = System.currentTimeMillis() + 10000; !app.getString(text).equals(ShadowToast.getTextOfLatestToast()); Thread.sleep(20)) {
			assertTrue("no toast " + app.getString(text), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
