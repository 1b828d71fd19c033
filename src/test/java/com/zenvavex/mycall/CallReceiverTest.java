/*
 * Runs the app's call receiver on the host. PhoneProvider serves the call log and contacts from
 * memory, and Robolectric shadows set the telephony, location and permission state before each
 * test. Each test sends phone-state broadcasts for a call that goes off-hook and then back to
 * idle. It then uses storedCalls() and the started activities to check three things: which logged
 * call was imported, which network, signal and location readings were kept with it, and whether
 * the rating popup started.
 */
package com.zenvavex.mycall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.zenvavex.mycall.data.MyCallDBHelper;
import com.zenvavex.mycall.helpers.MyCallHelper;
import com.zenvavex.mycall.helpers.PopUpTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    /** The phone's call log and contacts, which the host does not have. */
    public static class PhoneProvider extends ContentProvider {
        /**
         * In-memory database from the null path; each provider instance gets its own.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            db.execSQL("create table c (_id integer primary key, number, type, date, duration)");
            return true;
        }

        /**
         * Any authority other than call_log counts as a contact lookup and returns one row naming
         * Asha, whatever number is asked for. Call-log queries pass the caller's projection,
         * selection, arguments and order straight to table c.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            if (!"call_log".equals(uri.getAuthority())) {
                MatrixCursor contact = new MatrixCursor(new String[]{"display_name"});
                contact.addRow(new Object[]{"Asha"});
                return contact;
            }
            return db.query("c", p, sel, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            // Returns the URI with the new row id appended, or with -1 if SQLite rejected the
            // insert.
            return Uri.withAppendedPath(uri, "" + db.insert("c", null, v));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PopUpTracker.setPopUpTracker(true);
        // RatingActivity and CallListFragment keep these values in static fields, which carry over
        // between tests unless they are cleared.
        RatingActivity.call_ids = null;
        RatingActivity.caller_name = null;
        CallListFragment.callListAdapter = null;
        // Registers one provider instance per authority the app queries; only the call_log
        // instance uses its table.
        Robolectric.buildContentProvider(PhoneProvider.class).create("call_log");
        Robolectric.buildContentProvider(PhoneProvider.class).create("com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The test expects operator code 40410 to be split into MCC 404 and MNC 10.
        tm.setNetworkOperator("40410");
        tm.setNetworkOperatorName("Airtel");
        // Both readings are -100 dBm RSRP unless a test changes the signal between the two phone
        // states.
        signal(-100);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(28.6);
        location.setLongitude(77.2);
        // The test expects this speed of 3 to reach RatingActivity.speed.
        location.setSpeed(3f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Two outgoing calls are already logged. Only the newer one (222, started at 2,000,000 ms
        // and lasting 60 s) is expected to be imported when the first call ends.
        logCall("111", 1_000_000L, 40);
        logCall("222", 2_000_000L, 60);
    }

    /**
     * Reports one LTE cell whose RSRP is the given dBm value.
     */
    private void signal(int dbm) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                        List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build())).build());
    }

    private void logCall(String number, long date, int seconds) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("type", CallLog.Calls.OUTGOING_TYPE);
        v.put("date", date);
        v.put("duration", seconds);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void callEnds() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /** Stored calls joined with their readings, newest first. */
    private Cursor storedCalls() {
        // The left join keeps calls that have no phone_data row, and the call's own id is aliased
        // to cid so that it does not clash with p.id.
        return new MyCallDBHelper(app).getReadableDatabase().rawQuery("select p.*, c.id as cid, number, end_time"
                + " from calls c left join phone_data p on c.data_id = p.id order by c.id desc", null);
    }

    @Test
    public void callEndStoresCallWithReadingsAndOpensPopup() {
        MyCallHelper.updateSharedPrefs(app, "frequency_setting", "2");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The signal changes while the phone is off-hook, so the readings differ: -100 at off-hook
        // and -105 at idle.
        signal(-105);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        Cursor c = storedCalls();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("222", c.getString(c.getColumnIndex("number")));
        // End time is the log date plus the duration in milliseconds: 2,000,000 + 60 × 1000 =
        // 2,060,000.
        assertEquals("2060000", c.getString(c.getColumnIndex("end_time")));
        assertEquals("-100", c.getString(c.getColumnIndex("start_signal")));
        assertEquals("-105", c.getString(c.getColumnIndex("end_signal")));
        assertEquals("404", c.getString(c.getColumnIndex("start_mcc")));
        assertEquals("10", c.getString(c.getColumnIndex("end_mnc")));
        assertEquals("28.6", c.getString(c.getColumnIndex("end_latitude")));
        long id = c.getLong(c.getColumnIndex("cid"));

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), popup.getComponent().getClassName());
        assertArrayEquals(new long[]{id}, RatingActivity.call_ids);
        // The name comes from PhoneProvider's contact row.
        assertEquals("Asha", RatingActivity.caller_name);
        assertEquals(3f, RatingActivity.speed, 0);
        PopUpTracker.increasePopUpCount(); // the receiver's popup plus this one fill a slot of 2
        assertTrue(PopUpTracker.isAllPopUpDoneForSlot(app));
    }

    /**
     * After a call ends, the call is stored but no activity has started.
     */
    private void assertStoredWithoutPopup() {
        callEnds();
        assertEquals(1, storedCalls().getCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mutedStoresWithoutPopup() {
        MyCallHelper.updateSharedPrefs(app, MyCallHelper.DISABLE_POPUP, MyCallHelper.DISABLE);
        // Popups are disabled, and the mute end lies one minute ahead.
        MyCallHelper.updateSharedPrefs(app, MyCallHelper.MUTE_END, "" + (System.currentTimeMillis() + 60000));
        assertStoredWithoutPopup();
    }

    @Test
    public void slotOfNeverStoresWithoutPopup() {
        // A frequency of 0 allows no popup in the slot.
        MyCallHelper.updateSharedPrefs(app, "frequency_setting", "0");
        assertStoredWithoutPopup();
    }

    @Test
    public void slotWithItsCountReachedStoresWithoutPopup() {
        MyCallHelper.updateSharedPrefs(app, "frequency_setting", "2");
        // Two counted popups fill the slot of 2 before the call ends.
        PopUpTracker.increasePopUpCount();
        PopUpTracker.increasePopUpCount();
        assertStoredWithoutPopup();
    }

    @Test
    public void shortCallAtMinus70StoresWithoutPopup() {
        // Both readings are -70 dBm, and no frequency setting is written; the 60-second call is
        // stored, but no popup starts.
        signal(-70);
        assertStoredWithoutPopup();
    }

    @Test
    public void secondCallEndImportsOnlyTheNewerCall() {
        callEnds();
        // A later entry (333 at 3,000,000 ms) is logged between the two calls. The count of 2
        // below shows that 222 is not imported again and 111 is never imported.
        logCall("333", 3_000_000L, 30);
        callEnds();

        Cursor c = storedCalls();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("333", c.getString(c.getColumnIndex("number")));
        assertArrayEquals(new long[]{c.getLong(c.getColumnIndex("cid"))}, RatingActivity.call_ids);
    }
}
