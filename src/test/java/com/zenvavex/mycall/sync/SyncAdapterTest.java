/*
 * Runs SyncAdapter's onPerformSync directly against the app's provider and a local FeedbackServer.
 * The tests check which ratings get uploaded, when the Wi-Fi-only setting blocks the upload, and
 * when the sync posts a reminder and deletes old rows. setUp points the server_url preference at
 * the local server, takes the adapter out of a created and bound SyncService and reports a Wi-Fi
 * connection. Each test then fills the provider through the helper methods, calls sync, and
 * inspects the server's received posts, the notification manager and the provider's row counts.
 */
package com.zenvavex.mycall.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.zenvavex.mycall.R;
import com.zenvavex.mycall.data.MyCallDBContract.CallEntry;
import com.zenvavex.mycall.data.MyCallDBContract.DataEntry;
import com.zenvavex.mycall.data.MyCallDBContract.FeedbackEntry;
import com.zenvavex.mycall.helpers.MyCallHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.FeedbackServer;

/** The daily sync run on the adapter that SyncService creates and binds. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private FeedbackServer server;
    private SyncAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; port() returns the one taken, and tearDown's
        // stop releases it.
        server = new FeedbackServer(0);
        MyCallHelper.updateSharedPrefs(ctx, "server_url", "http://127.0.0.1:" + server.port() + "/");
        SyncService service = Robolectric.buildService(SyncService.class).create().bind().get();
        // The adapter is read from the service's private field so the test runs the very instance
        // the service created.
        Field field = SyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        adapter = (SyncAdapter) field.get(service);
        // Wi-Fi is the default; a test switches to mobile data by calling network again.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadsNewRatingsOnceOnWifiWithAnyNetwork() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Ratings 1 to 3 with in_out "0" to "2", each tied to a new call whose stored values
            // encode i.
            MyCallHelper.insertRatings(ctx, i + 1, "" + i, new long[]{call(i, null)}, "-1", "", "");
        }
        sync();
        // The second sync must send nothing, since all three ratings already went out in the
        // first.
        sync();

        // A single POST must carry all three ratings as one JSON array, in insertion order.
        assertEquals(1, server.feedbacks.size());
        JSONArray sent = new JSONArray(server.feedbacks.get(0));
        assertEquals(3, sent.length());
        for (int i = 0; i < 3; i++) {
            JSONObject r = sent.getJSONObject(i);
            assertEquals("" + (i + 1), r.getString("rating"));
            assertEquals(i, r.getInt("in_out"));
            // Each record joins the rating with its call's times and its phone_data signals, e.g.
            // for i = 0: 1000, 2000, -70, -80, 10, 20.
            assertEquals("100" + i, r.getString("start_time_of_call"));
            assertEquals("200" + i, r.getString("end_time_of_call"));
            assertEquals("-7" + i, r.getString("start_signal_strength"));
            assertEquals("-8" + i, r.getString("end_signal_strength"));
            assertEquals("1" + i, r.getString("start_cell_signal_strength"));
            assertEquals("2" + i, r.getString("end_cell_signal_strength"));
        }
        // Fresh ratings: no reminder.
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void wifiOnlyOnMobileDataUploadsNothing() {
        // The preference key and its value are resource ids stored as strings.
        MyCallHelper.updateSharedPrefs(ctx, "" + R.id.data_sync_setting_radio, "" + R.id.pref_wifi_upload);
        // With the Wi-Fi-only choice on mobile data, the sync must skip the upload even though a
        // new rating is waiting.
        network(ConnectivityManager.TYPE_MOBILE);
        MyCallHelper.insertRatings(ctx, 4, "0", new long[]{call(0, null)}, "-1", "", "");
        sync();
        assertTrue(server.feedbacks.isEmpty());
    }

    @Test
    public void remindsAfter48HoursAndDeletesRowsOlderThan30Days() {
        // At 31 days this is past the 30-day limit, so this rating, its call and its phone_data
        // row must be deleted.
        String old = ago(31);
        ContentValues oldRating = new ContentValues();
        oldRating.put(FeedbackEntry.CALL_ID, "" + call(0, old));
        oldRating.put(FeedbackEntry.CREATED_AT, old);
        ctx.getContentResolver().insert(FeedbackEntry.CONTENT_URI, oldRating);
        ContentValues recentRating = new ContentValues();
        recentRating.put(FeedbackEntry.CALL_ID, "" + call(1, null));
        // At 3 days this is older than 48 hours, so it triggers the reminder, but it is young
        // enough to be kept; its call and data rows keep the default timestamp.
        recentRating.put(FeedbackEntry.CREATED_AT, ago(3));
        ctx.getContentResolver().insert(FeedbackEntry.CONTENT_URI, recentRating);

        sync();

        List<Notification> posted = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        // One reminder notification is expected, identified by its title.
        assertEquals(1, posted.size());
        assertEquals(ctx.getString(R.string.reminder_title), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Two rows of each kind went in and one of each is left, so only the 31-day-old set was
        // deleted.
        assertEquals(1, count(CallEntry.CONTENT_URI));
        assertEquals(1, count(DataEntry.CONTENT_URI));
        assertEquals(1, count(FeedbackEntry.CONTENT_URI));
    }

    private void sync() {
        // Runs synchronously on the test thread, with null passed for the account, the provider
        // client and the sync result.
        adapter.onPerformSync(null, new Bundle(), ctx.getString(R.string.content_authority), null, null);
    }

    /** Stores a call with its phone_data row; createdAt null leaves both rows' default. */
    private long call(int i, String createdAt) {
        ContentValues data = new ContentValues();
        data.put(DataEntry.START_SIGNAL, "-7" + i);
        data.put(DataEntry.END_SIGNAL, "-8" + i);
        data.put(DataEntry.START_CELL_SIGNAL, "1" + i);
        data.put(DataEntry.END_CELL_SIGNAL, "2" + i);
        ContentValues call = new ContentValues();
        call.put(CallEntry.START_TIME, "100" + i);
        call.put(CallEntry.END_TIME, "200" + i);
        call.put(CallEntry.DURATION, "60");
        // Both rows get the same timestamp, so they age together with the rating that points at
        // the call.
        if (createdAt != null) {
            data.put(DataEntry.CREATED_AT, createdAt);
            call.put(CallEntry.CREATED_AT, createdAt);
        }
        // phone_data goes in first because the call stores that row's id, taken from the last
        // segment of the returned URI.
        call.put(CallEntry.DATA_ID, ctx.getContentResolver().insert(DataEntry.CONTENT_URI, data).getLastPathSegment());
        // Returns the call's own id, parsed the same way, for the rating's CALL_ID.
        return Long.parseLong(ctx.getContentResolver().insert(CallEntry.CONTENT_URI, call).getLastPathSegment());
    }

    private int count(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** SQLite's CURRENT_TIMESTAMP form (UTC) for the given number of days ago. */
    private static String ago(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal keeps the product in long: 31 days is 2,678,400,000 ms, more than an
        // int can hold.
        return format.format(System.currentTimeMillis() - days * 86_400_000L);
    }

    private void network(int type) {
        // Replaces what ConnectivityManager reports as the active network with a connected network
        // of the given type.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
