/*
 * Tests the rating popup. open() writes a rating style to shared preferences and starts
 * RatingActivity for calls 11 and 12 with a given speed. The tests check that each style shows
 * only its own widget, that a low rating reveals the reason choices, that submit writes one
 * feedback row per call, and that a missing rating or place blocks submit with toasts. Others
 * cover the six-second auto-close with its reminder notification, the popups that stay open, and
 * the help and close buttons.
 */
package com.zenvavex.mycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvavex.mycall.data.MyCallDBContract.FeedbackEntry;
import com.zenvavex.mycall.helpers.MyCallHelper;
import com.zenvavex.mycall.helpers.SmileRating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RatingActivity open(int style, float speed) {
        // The style is stored as a string under the rating radio group's id, also written as a
        // string.
        MyCallHelper.updateSharedPrefs(app, "" + R.id.rating_setting_radio, "" + style);
        // Sets the static call ids, speed and names that the activity reads when it starts.
        RatingActivity.setCallIds(new long[]{11, 12}, speed, new String[]{"Ann", "Bob"});
        return Robolectric.buildActivity(RatingActivity.class).setup().get();
    }

    @Test
    public void eachStyleShowsItsWidgetAndStoresOneRowPerCall() {
        // styles[i] is expected to show widgets[i] and hide the other two widgets.
        int[] styles = {R.id.rating_setting_star, R.id.rating_setting_label_star, R.id.rating_setting_smiley};
        int[] widgets = {R.id.call_rate_popup, R.id.custom_star_rating, R.id.smiley_rating};
        for (int i = 0; i < styles.length; i++) {
            RatingActivity activity = open(styles[i], 0);
            TextView caller = activity.findViewById(R.id.caller_name);
            assertEquals("Ann, Bob", caller.getText().toString());
            for (int widget : widgets) {
                assertEquals(widget == widgets[i], activity.findViewById(widget).getVisibility() == View.VISIBLE);
            }
            View lessRating = activity.findViewById(R.id.less_rating_data);
            if (widgets[i] == R.id.smiley_rating) {
                SmileRating smileRating = activity.findViewById(R.id.smiley_rating);
                // Tapping the smiley at child index 1 gives a rating of 2, the same value the star
                // bars are set to below, so every style stores the same rows.
                smileRating.getChildAt(1).performClick();
                assertEquals(2, smileRating.getRating());
            } else {
                RatingBar bar = activity.findViewById(widgets[i]);
                // A rating of 5 keeps the reason choices hidden, and dropping to 2 must show them.
                bar.setRating(5);
                assertEquals(View.GONE, lessRating.getVisibility());
                bar.setRating(2);
            }
            assertEquals(View.VISIBLE, lessRating.getVisibility());
            activity.findViewById(R.id.additional_info).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.extra_data).getVisibility());

            click(activity, R.id.in_out_radio, app.getString(R.string.outdoor));
            click(activity, R.id.less_rating_rg, app.getString(R.string.reason_poor_voice));
            click(activity, R.id.extra_data, app.getString(R.string.echo));
            click(activity, R.id.extra_data, app.getString(R.string.one_way_audio));
            ((EditText) activity.findViewById(R.id.other_info)).setText("crackle");
            activity.findViewById(R.id.submit_rating).performClick();

            assertTrue(activity.isFinishing());
            // Rows ordered by id come back one per call, first 11 and then 12.
            try (Cursor rows = app.getContentResolver().query(FeedbackEntry.CONTENT_URI,
                    new String[]{"call_id", "rating", "in_out", "call_drop", "extra_data", "other_text"},
                    null, null, "id")) {
                assertEquals(2, rows.getCount());
                for (long callId = 11; rows.moveToNext(); callId++) {
                    // Expected codes: outdoor stores 1, poor voice stores 1, and echo then one-way
                    // audio store "2,1,", each code followed by a comma in click order.
                    String[] expected = {"" + callId, "2", "1", "1", "2,1,", "crackle"};
                    for (int column = 0; column < expected.length; column++) {
                        assertEquals(expected[column], rows.getString(column));
                    }
                }
            }
            // Clears the feedback rows so the next style's count starts from zero.
            app.getContentResolver().delete(FeedbackEntry.CONTENT_URI, null, null);
        }
    }

    @Test
    public void missingRatingAndPlaceShowTheirToastsAndStoreNothing() {
        RatingActivity activity = open(R.id.rating_setting_star, 0);
        activity.findViewById(R.id.submit_rating).performClick();
        // Submitting with nothing chosen raises two toasts, and the place toast comes last.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.provide_place), ShadowToast.getTextOfLatestToast());

        ((RatingBar) activity.findViewById(R.id.call_rate_popup)).setRating(4);
        // With a rating but no place, submit still shows the place toast, does not finish the
        // activity and stores no rows.
        activity.findViewById(R.id.submit_rating).performClick();
        assertEquals(app.getString(R.string.provide_place), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        try (Cursor rows = app.getContentResolver().query(FeedbackEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void untouchedPopupClosesAfterSixSecondsWithTheReminder() {
        RatingActivity activity = open(R.id.rating_setting_star, 0);
        // The popup is not finished at 5.8 s but is finished by 6 s; closing clears call_ids and
        // posts one notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5800));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertNull(RatingActivity.call_ids);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void recreatedPopupKeepsItsCallsPastTheFirstTimer() {
        RatingActivity.setCallIds(new long[]{11}, 0, new String[]{"Ann"});
        ActivityController<RatingActivity> popup = Robolectric.buildActivity(RatingActivity.class).setup();
        // The first instance is replaced after 3 s. Running on to 7 s passes that instance's 6 s
        // mark, and the new instance is expected to stay open with call 11 still set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        popup.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(11, RatingActivity.call_ids[0]);
        assertFalse(popup.get().isFinishing());
    }

    @Test
    public void movingOrListPopupsStayOpen() {
        // A speed of 3.5 preselects travelling. Neither this popup nor the one with the list's
        // -1111 speed closes after 7 s.
        RatingActivity moving = open(R.id.rating_setting_star, 3.5f);
        RadioGroup place = moving.findViewById(R.id.in_out_radio);
        assertEquals(R.id.travelling, place.getCheckedRadioButtonId());
        RatingActivity fromList = open(R.id.rating_setting_star, -1111);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(moving.isFinishing());
        assertFalse(fromList.isFinishing());
    }

    @Test
    public void helpAndCloseControls() {
        RatingActivity activity = open(R.id.rating_setting_star, 0);
        activity.findViewById(R.id.help_popup).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Closing finishes the popup and clears both static fields.
        activity.findViewById(R.id.close_popup).performClick();
        assertTrue(activity.isFinishing());
        assertNull(RatingActivity.call_ids);
        assertNull(RatingActivity.caller_name);
    }

    private static void click(RatingActivity activity, int group, String text) {
        findText((ViewGroup) activity.findViewById(group), text).performClick();
    }

    /**
     * Searches depth first for the first TextView, RadioButton and CheckBox included, whose text
     * equals the label; returns null if none matches.
     */
    private static View findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
