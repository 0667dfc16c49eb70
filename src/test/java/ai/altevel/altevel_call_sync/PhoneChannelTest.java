/*
 * Drives the phone channel under Robolectric against an in-memory SQLite database that stands in
 * for the call log and contacts providers. Each test creates fresh tables and a fresh activity,
 * grants or denies the two read permissions through the shadow application, and sends calls
 * through DartSide. Lookups made without permission, without a match, or with more than one match
 * answer null rather than an error.
 */
package ai.altevel.altevel_call_sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PhoneChannelTest {
    static final String CALL_LOG = Manifest.permission.READ_CALL_LOG;
    static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    /**
     * A reference time in milliseconds; the inserted calls are placed relative to it.
     */
    static final long AROUND = 1_000_000L;

    /** The phone's call log (calls) and contacts (contacts, phones), one table per URI's last segment. */
    public static class Rows extends DeviceProvider {
        /**
         * Static because Robolectric constructs the provider. Both authorities are served from
         * this one database.
         */
        static SQLiteDatabase db;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI's last segment picks the table: calls for the call log, contacts for
            // contacts, and phones for phone numbers. The caller's selection and sort order run
            // unchanged against these tables.
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    MainActivity activity;
    ShadowApplication app;

    @Before
    public void start() {
        // create(null) makes a fresh in-memory database for each test; close releases it after the
        // test.
        Rows.db = SQLiteDatabase.create(null);
        Rows.db.execSQL("CREATE TABLE calls (number TEXT, name TEXT, type INTEGER, date INTEGER)");
        Rows.db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT)");
        Rows.db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
        Robolectric.setupContentProvider(Rows.class, "call_log");
        Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
    }

    @After
    public void close() {
        Rows.db.close();
    }

    DartSide send(String method, Object... keyValues) throws Exception {
        return DartSide.send(activity, activity.phoneDir, method, keyValues);
    }

    void insert(String table, Object... values) {
        // Takes one placeholder per value from "?,?,?,?". Three values cut it to "?,?,?", and two
        // to "?,?", so up to four values fit.
        Rows.db.execSQL("INSERT INTO " + table + " VALUES (" + "?,?,?,?".substring(0, 2 * values.length - 1) + ")", values);
    }

    @Test
    public void permissionChecksFollowTheGrants() throws Exception {
        app.grantPermissions(CALL_LOG);
        assertEquals("success: true", send("hasCallLogPermission").toString());
        assertEquals("success: false", send("hasContactsPermission").toString());
        app.denyPermissions(CALL_LOG);
        app.grantPermissions(CONTACTS);
        assertEquals("success: false", send("hasCallLogPermission").toString());
        assertEquals("success: true", send("hasContactsPermission").toString());
    }

    @Test
    public void requestPermissionsAsksForTheMissingOnesOnly() throws Exception {
        DartSide asked = send("requestPermissions");
        assertEquals("no reply yet", asked.toString());
        // Both permissions start ungranted, so both are requested.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CALL_LOG, CONTACTS}, request.requestedPermissions);
        assertTrue(send("requestPermissions").toString().startsWith("error: busy"));
        // The answer denies the call log (-1) and grants contacts (0), and the reply is true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, 0});
        assertEquals("success: true", asked.toString());

        // The framework takes one request an activity until it dispatches the answer itself.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.grantPermissions(CONTACTS);
        DartSide denied = send("requestPermissions");
        request = shadowOf(activity).getLastRequestedPermission();
        // With contacts already granted, only the call log is requested; when that is denied, the
        // reply is false.
        assertArrayEquals(new String[]{CALL_LOG}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals("success: false", denied.toString());

        app.grantPermissions(CALL_LOG);
        // Once both are granted, the call answers true at once with no request.
        assertEquals("success: true", send("requestPermissions").toString());
    }

    @Test
    public void lookupCallLogPicksTheClosestCallInTheWindow() throws Exception {
        insert("calls", "111", "Ann", 1, AROUND + 10_000);
        insert("calls", "222", "Bob", 2, AROUND - 5_000);
        // Blank has a number of one space and sits exactly at AROUND, yet it is skipped. Far lies
        // 61,000 away, outside the 60,000 window.
        insert("calls", " ", "Blank", 1, AROUND);
        insert("calls", "444", "Far", 1, AROUND + 61_000);
        app.grantPermissions(CALL_LOG);

        // The closest call with a number, then the closest in the asked direction: the other
        // direction is penalised by the window.
        assertEquals("success: {number=222, name=Bob, type=2, date=995000}",
                send("lookupCallLog", "aroundMillis", AROUND, "windowMillis", 60_000L).toString());
        // Asked for inbound calls, Bob's 5,000 lies in the other direction, so after the penalty
        // Ann at 10,000 wins.
        assertEquals("success: {number=111, name=Ann, type=1, date=1010000}",
                send("lookupCallLog", "aroundMillis", AROUND, "windowMillis", 60_000L, "direction", "Inbound").toString());

        // Nothing lies within 60,000 of AROUND + 200,000, and a call without aroundMillis also
        // answers null.
        assertEquals("success: null", send("lookupCallLog", "aroundMillis", AROUND + 200_000, "windowMillis", 60_000L).toString());
        assertEquals("success: null", send("lookupCallLog", "windowMillis", 60_000L).toString());
        app.denyPermissions(CALL_LOG);
        assertEquals("success: null", send("lookupCallLog", "aroundMillis", AROUND).toString());
    }

    @Test
    public void lookupContactPhonePrefersTheMobileOfTheOneMatch() throws Exception {
        insert("contacts", 1, "Ann Lee");
        insert("contacts", 2, "Bob");
        insert("contacts", 3, " bob ");
        insert("contacts", 4, "Cy");
        insert("phones", 1, "555-0001", 1);
        insert("phones", 1, "555-0002", 2);
        insert("phones", 2, "555-0003", 2);
        insert("phones", 4, "555-0004", 1);
        insert("phones", 4, "555-0005", 3);
        app.grantPermissions(CONTACTS);

        // The name matches "Ann Lee" after trimming and ignoring case. Of that contact's numbers,
        // the mobile (type 2) wins over home (type 1), and the reply echoes the asked name
        // trimmed, not the stored one.
        assertEquals("success: {number=555-0002, name=ann LEE}", send("lookupContactPhone", "displayName", " ann LEE ").toString());
        // Cy has no mobile number, so the first listed number, the home one, is answered.
        assertEquals("success: {number=555-0004, name=Cy}", send("lookupContactPhone", "displayName", "Cy").toString());
        // "bob" matches both "Bob" and " bob ", and two matches answer null; " C " matches no one.
        assertEquals("success: null", send("lookupContactPhone", "displayName", "bob").toString());
        assertEquals("success: null", send("lookupContactPhone", "displayName", " C ").toString());
        app.denyPermissions(CONTACTS);
        assertEquals("success: null", send("lookupContactPhone", "displayName", "Cy").toString());
    }
}
