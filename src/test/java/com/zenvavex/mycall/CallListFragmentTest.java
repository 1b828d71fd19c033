/*
 * Drives the call list on MainActivity's first page. Before each test, four calls spread over five
 * days are written through the app's content provider, and two of them are rated. Tests read rows
 * through row(), which first lets pending main-thread work finish. They check the row order, the
 * day labels and the rating widgets, which taps open the rating popup, and how a long-press
 * selection of unrated calls is rated in one popup and then shown in the list.
 */
package com.zenvavex.mycall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvavex.mycall.data.MyCallDBContract.CallEntry;
import com.zenvavex.mycall.helpers.CallListAdapter;
import com.zenvavex.mycall.helpers.MyCallHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallListFragmentTest {

    /**
     * One day in milliseconds, used to date the calls 0, 1, 3 and 5 days back so the rows fall
     * under different labels.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ListView list;

    @Before
    public void showStoredCalls() {
        // Ids and insertion order differ from date order (id 4 is three days old), so the expected
        // order of ids 3, 2, 4, 1 matches start time only.
        long now = System.currentTimeMillis();
        storeCall(1, "Old Rated", now - 5 * DAY);
        storeCall(2, "Yesterday Low", now - DAY);
        storeCall(3, "Today", now);
        storeCall(4, "Three Days", now - 3 * DAY);
        // Call 1 is rated 5 and call 2 is rated 2, while calls 3 and 4 stay unrated; that split
        // decides below which rows offer rate_now and which can be selected.
        MyCallHelper.insertRatings(app, 5, "0", new long[]{1}, "-1", "", "");
        MyCallHelper.insertRatings(app, 2, "1", new long[]{2}, "0", "", "");
        // Resets the adapter's static pageLoaded flag, since a static value set by an earlier test
        // in the same process would otherwise carry into this activity.
        ReflectionHelpers.setStaticField(CallListAdapter.class, "pageLoaded", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fragment's root view is the ListView itself, so this cast gives the list that
        // every test reads.
        list = (ListView) activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private void storeCall(long id, String name, long start) {
        ContentValues call = new ContentValues();
        call.put(CallEntry.ID, id);
        call.put(CallEntry.CALLER_NAME, name);
        // START_TIME is written as a string of epoch milliseconds.
        call.put(CallEntry.START_TIME, "" + start);
        app.getContentResolver().insert(CallEntry.CONTENT_URI, call);
    }

    /**
     * Idles the main looper so queued adapter and layout work is applied. It then turns the
     * adapter position into a child index, because a ListView holds views only for the visible
     * rows, counted from getFirstVisiblePosition().
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsCallsNewestFirstWithDayLabelsAndRatings() {
        // Expected order, newest first: Today (id 3), Yesterday Low (id 2), Three Days (id 4), Old
        // Rated (id 1).
        assertEquals(4, list.getCount());
        String[] names = {"Today", "Yesterday Low", "Three Days", "Old Rated"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(i), R.id.caller_name));
        }
        // Rows from today and yesterday start with a day word and a space; older rows end with the
        // date formatted by MyCallHelper.dateFormat, as row 3 shows below.
        assertTrue(text(row(0), R.id.call_time).startsWith(app.getString(R.string.today) + " "));
        assertTrue(shown(row(0), R.id.rate_now));
        assertTrue(text(row(1), R.id.call_time).startsWith(app.getString(R.string.yesterday) + " "));
        // The call rated 2 shows the call-drop reason text instead of a rating bar, and it shows
        // no rate_now prompt.
        assertEquals(app.getString(R.string.reason_call_drop), text(row(1), R.id.call_drop));
        assertFalse(shown(row(1), R.id.call_rate) || shown(row(1), R.id.rate_now));
        assertTrue(text(row(3), R.id.call_time).endsWith(MyCallHelper.dateFormat.format(System.currentTimeMillis() - 5 * DAY)));
        // Row 3 holds call 1, whose stored rating of 5 shows on its bar with no rate_now prompt.
        assertEquals(5, ((RatingBar) row(3).findViewById(R.id.call_rate)).getRating(), 0);
        assertFalse(shown(row(3), R.id.rate_now));
    }

    @Test
    public void tapRatesAnUnratedCallAlone() {
        shadowOf(app).clearNextStartedActivities();
        // The third argument is the row id. Position 1 is the rated call 2, so no activity starts;
        // position 2 is the unrated call 4, which opens RatingActivity for that single id.
        list.performItemClick(row(1), 1, 2);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        list.performItemClick(row(2), 2, 4);
        assertEquals(RatingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new long[]{4}, RatingActivity.call_ids);
    }

    @Test
    public void selectedUnratedCallsAreRatedTogether() {
        View first = row(0);
        long now = SystemClock.uptimeMillis();
        // A down event, one second of looper time, and then an up event at the same point on row 0
        // form a long press. The long press starts multi-choice mode with row 0 (call 3) selected.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, first.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, first.getTop() + 5, 0));
        assertTrue(shown(row(2), R.id.checked_call));
        // Row 1 holds a rated call: its checkbox is disabled, and setItemChecked on it leaves it
        // unchecked.
        assertFalse(row(1).findViewById(R.id.checked_call).isEnabled());
        list.setItemChecked(1, true);
        assertFalse(list.isItemChecked(1));
        row(2).findViewById(R.id.checked_call).performClick();
        // Clicking row 2's checkbox sets key 2 in the adapter's selection, which is that row's
        // position (call 4).
        assertTrue(CallListFragment.callListAdapter.getSelectedIds().get(2));

        // The action mode is read from ListView's private field, and its first menu item sends the
        // selection to rating.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), popup.getComponent().getClassName());
        // The selected ids go out in list order, with the speed -1111 and the callers' names
        // joined by a comma and a space.
        assertArrayEquals(new long[]{3, 4}, RatingActivity.call_ids);
        assertEquals(-1111, RatingActivity.speed, 0);
        assertEquals("Today, Three Days", RatingActivity.caller_name);

        // The popup is built from the same intent the list sent; a rating of 4 with travelling
        // chosen gives both a rating and a place, so submit goes through.
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class, popup).setup().get();
        ((RatingBar) activity.findViewById(R.id.call_rate_popup)).setRating(4);
        activity.findViewById(R.id.travelling).performClick();
        activity.findViewById(R.id.submit_rating).performClick();
        // After submit, both selected rows show rating bars (row 0 reads 4), and the checkboxes
        // are hidden again.
        assertEquals(4, ((RatingBar) row(0).findViewById(R.id.call_rate)).getRating(), 0);
        assertTrue(shown(row(2), R.id.call_rate));
        assertFalse(shown(row(2), R.id.checked_call));
    }
}
