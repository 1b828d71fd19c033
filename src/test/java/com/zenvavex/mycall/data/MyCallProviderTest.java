/*
 * Tests the app's content provider through the application's ContentResolver under Robolectric,
 * and tests the database helper's upgrade path. The first two tests drive insert, update, query
 * and delete, and check which URIs get change notifications and which requests the provider
 * refuses. The third writes a version-1 schema by hand at the helper's database path, lets the
 * helper open and upgrade it, and compares each table's columns with those of a freshly created
 * schema.
 */
package com.zenvavex.mycall.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenvavex.mycall.data.MyCallDBContract.CallEntry;
import com.zenvavex.mycall.data.MyCallDBContract.DataEntry;
import com.zenvavex.mycall.data.MyCallDBContract.FeedbackEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyCallProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void insertQueryUpdateAndDeleteThroughTheRegisteredProvider() {
        ContentValues feedback = new ContentValues();
        feedback.put(FeedbackEntry.RATING, "4");
        Uri inserted = resolver.insert(FeedbackEntry.CONTENT_URI, feedback);
        // The returned URI is the new row's item URI; the id "1" holds only while the feedback
        // table is empty before this insert.
        assertEquals(FeedbackEntry.buildFeedbackwithId("1"), inserted);
        // The insert must notify the feedback collection URI, and that must be the first
        // notification recorded on this resolver.
        assertTrue(shadowOf(resolver).getNotifiedUris().get(0).uri.equals(FeedbackEntry.CONTENT_URI));

        feedback.put(FeedbackEntry.RATING, "2");
        // Updating the collection with a selection on id must change exactly the one row inserted
        // above.
        assertEquals(1, resolver.update(FeedbackEntry.CONTENT_URI, feedback, "id = ?", new String[]{"1"}));
        try (Cursor cursor = resolver.query(FeedbackEntry.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("2", cursor.getString(cursor.getColumnIndex(FeedbackEntry.RATING)));
        }

        // Cleared so that index 0 below is the delete's notification, not one left from the insert
        // or the update.
        shadowOf(resolver).getNotifiedUris().clear();
        // Deleting from the empty calls table removes 0 rows but still has to notify the calls
        // URI.
        assertEquals(0, resolver.delete(CallEntry.CONTENT_URI, null, null));
        assertEquals(CallEntry.CONTENT_URI, shadowOf(resolver).getNotifiedUris().get(0).uri);
    }

    @Test
    public void unknownUrisAndCallUpdatesAreRefused() {
        // An unrecognised path and a single-call item URI; a query on either must throw.
        Uri[] refused = {Uri.parse("content://com.zenvavex.mycall/unknown"), CallEntry.buildCallwithId("1")};
        for (Uri uri : refused) {
            try {
                resolver.query(uri, null, null, null, null);
                // Reached only if query returned, and the URI in the message tells which one was
                // accepted.
                fail(uri.toString());
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            // Calls cannot be updated through the collection URI either.
            resolver.update(CallEntry.CONTENT_URI, new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void versionOneDatabaseIsUpgradedToEveryColumn() {
        // Created at the path the helper uses and closed before the helper opens it, so the helper
        // finds version 1 and runs its upgrade instead of onCreate.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(MyCallDBHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE phone_data (id INTEGER PRIMARY KEY AUTOINCREMENT, avg_cell_signal TEXT,"
                + " created_at DATETIME DEFAULT CURRENT_TIMESTAMP, device_id TEXT, device_manufacturer TEXT,"
                + " device_model TEXT, end_cell_id TEXT, end_cell_signal TEXT, end_lac TEXT, end_latitude TEXT,"
                + " end_longitude TEXT, end_mcc TEXT, end_mnc TEXT, end_op_name TEXT, end_signal TEXT,"
                + " network_type TEXT, phone_type TEXT, start_cell_id TEXT, start_lac TEXT, start_cell_signal TEXT,"
                + " start_latitude TEXT, start_longitude TEXT, start_mcc TEXT, start_mnc TEXT, start_op_name TEXT,"
                + " start_signal TEXT)");
        old.execSQL("CREATE TABLE calls (id INTEGER PRIMARY KEY AUTOINCREMENT, call_direction TEXT, number TEXT,"
                + " name TEXT, duration TEXT, end_time TEXT, start_time TEXT,"
                + " created_at DATETIME DEFAULT CURRENT_TIMESTAMP, data_id TEXT)");
        old.execSQL("CREATE TABLE feedback (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " created_at DATETIME DEFAULT CURRENT_TIMESTAMP, in_out TEXT, rating TEXT, call_id TEXT)");
        // One row exists before the upgrade, so the test can check that its data survives and how
        // new columns are filled for it.
        old.execSQL("INSERT INTO feedback (rating) VALUES ('3')");
        old.setVersion(1);
        old.close();

        SQLiteDatabase upgraded = new MyCallDBHelper(app).getWritableDatabase();
        // The helper must finish the upgrade from version 1 at version 8.
        assertEquals(8, upgraded.getVersion());
        // An in-memory database that the helper's onCreate fills serves as the reference schema.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        new MyCallDBHelper(app).onCreate(fresh);
        for (String table : new String[]{DataEntry.TABLE_NAME, CallEntry.TABLE_NAME, FeedbackEntry.TABLE_NAME}) {
            // Sets compare column names only, so column order and declared types may differ; the
            // table name is the failure message.
            assertEquals(table, columns(fresh, table), columns(upgraded, table));
        }
        try (Cursor kept = upgraded.rawQuery("select rating, extra_data from feedback", null)) {
            kept.moveToFirst();
            assertEquals("3", kept.getString(0));
            // The extra_data column is absent from the version-1 feedback table, so reading "" for
            // the old row shows the upgrade filled it with an empty string rather than null.
            assertEquals("", kept.getString(1));
        }
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return columns;
    }
}
