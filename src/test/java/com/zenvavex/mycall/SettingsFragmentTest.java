/*
 * Tests the settings page, the second fragment of MainActivity's pager, which openSettings()
 * brings up in a new activity held in controller. The tests check the default choices, that new
 * choices are written to the shared-preference keys that the popup, the popup counter and the
 * upload setting read, and that a reopened page shows them again. The mute tests follow the
 * DISABLE_POPUP value as looper time advances and across new pages. The last test checks the help
 * item and the three about dialogs.
 */
package com.zenvavex.mycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvavex.mycall.helpers.MyCallHelper;
import com.zenvavex.mycall.helpers.PopUpTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    private View openSettings() {
        // Each call builds a new MainActivity. Idling after the page switch lets the pager add the
        // settings page before fragment 1 is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getSupportFragmentManager().getFragments().get(1).getView();
    }

    private static void check(View settings, int group, int button) {
        ((RadioGroup) settings.findViewById(group)).check(button);
    }

    @Test
    public void choicesAreStoredWhereTheirReadersLookAndShownAgain() {
        View settings = openSettings();
        // Defaults: star style, automatic upload, and the frequency spinner at position 5.
        assertEquals(R.id.rating_setting_star, ((RadioGroup) settings.findViewById(R.id.rating_setting_radio)).getCheckedRadioButtonId());
        assertEquals(R.id.pref_auto_upload, ((RadioGroup) settings.findViewById(R.id.data_sync_setting_radio)).getCheckedRadioButtonId());
        assertEquals(5, ((Spinner) settings.findViewById(R.id.frequency_spinner)).getSelectedItemPosition());

        check(settings, R.id.rating_setting_radio, R.id.rating_setting_smiley);
        check(settings, R.id.data_sync_setting_radio, R.id.pref_wifi_upload);
        ((Spinner) settings.findViewById(R.id.frequency_spinner)).setSelection(7);
        // Idling delivers the spinner's selection callback, which is posted to the looper rather
        // than run during setSelection.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.rating_setting_smiley, MyCallHelper.getSelectedRatingStyle(app));
        RatingActivity.setCallIds(new long[]{1}, 0, new String[]{"Ann"});
        RatingActivity popup = Robolectric.buildActivity(RatingActivity.class).setup().get();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.smiley_rating).getVisibility());
        // the key and value that SyncAdapter reads for the upload choice
        assertEquals("" + R.id.pref_wifi_upload, MyCallHelper.getSharedPrefs(app, "" + R.id.data_sync_setting_radio, ""));
        // The spinner position is stored as its number, and the slot's popup limit follows it: six
        // counted popups leave the slot open, and the seventh fills it.
        assertEquals("7", MyCallHelper.getSharedPrefs(app, "frequency_setting", ""));
        for (int i = 0; i < 6; i++) {
            PopUpTracker.increasePopUpCount();
        }
        assertFalse(PopUpTracker.isAllPopUpDoneForSlot(app));
        PopUpTracker.increasePopUpCount();
        assertTrue(PopUpTracker.isAllPopUpDoneForSlot(app));

        // Destroying the activity and reopening the page shows that the choices are read back from
        // storage.
        controller.destroy();
        View reopened = openSettings();
        assertEquals(R.id.rating_setting_smiley, ((RadioGroup) reopened.findViewById(R.id.rating_setting_radio)).getCheckedRadioButtonId());
        assertEquals(R.id.pref_wifi_upload, ((RadioGroup) reopened.findViewById(R.id.data_sync_setting_radio)).getCheckedRadioButtonId());
        assertEquals(7, ((Spinner) reopened.findViewById(R.id.frequency_spinner)).getSelectedItemPosition());
    }

    @Test
    public void muteDisablesPopupsUntilItsTimeIsUp() {
        View settings = openSettings();
        // Choosing 15 minutes writes DISABLE at once. After 14 minutes of looper time it still
        // holds; at 15 minutes the page sets the radio back to never and writes ENABLE.
        check(settings, R.id.mute_setting_radio, R.id.mute_setting_15);
        assertEquals(MyCallHelper.DISABLE, MyCallHelper.getSharedPrefs(app, MyCallHelper.DISABLE_POPUP, ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(MyCallHelper.DISABLE, MyCallHelper.getSharedPrefs(app, MyCallHelper.DISABLE_POPUP, ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(R.id.mute_setting_never, ((RadioGroup) settings.findViewById(R.id.mute_setting_radio)).getCheckedRadioButtonId());
        assertEquals(MyCallHelper.ENABLE, MyCallHelper.getSharedPrefs(app, MyCallHelper.DISABLE_POPUP, ""));
    }

    @Test
    public void aNewMuteChoiceOrAReopenedPageKeepsTheChosenEnd() {
        // The 15-minute choice is replaced after 10 minutes by 30t on a new page. Popups are still
        // disabled at 20 minutes, so the first choice's end no longer applies.
        check(openSettings(), R.id.mute_setting_radio, R.id.mute_setting_15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        check(openSettings(), R.id.mute_setting_radio, R.id.mute_setting_30t);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(MyCallHelper.DISABLE, MyCallHelper.getSharedPrefs(app, MyCallHelper.DISABLE_POPUP, ""));
        // The chosen end passes while no page shows
        MyCallHelper.updateSharedPrefs(app, MyCallHelper.MUTE_END, "" + System.currentTimeMillis());
        // Opening the page after MUTE_END has passed resets the radio to never and enables popups
        // again.
        View reopened = openSettings();
        assertEquals(R.id.mute_setting_never, ((RadioGroup) reopened.findViewById(R.id.mute_setting_radio)).getCheckedRadioButtonId());
        assertEquals(MyCallHelper.ENABLE, MyCallHelper.getSharedPrefs(app, MyCallHelper.DISABLE_POPUP, ""));
    }

    @Test
    public void helpAndAboutItemsOpenTheirTexts() {
        View settings = openSettings();
        settings.findViewById(R.id.help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Items and texts are paired by index, and each click is expected to show a dialog whose
        // message is the matching text.
        int[] items = {R.id.about_trai, R.id.about_app, R.id.pp};
        int[] texts = {R.string.about_trai_text, R.string.about_app_text, R.string.pp_text};
        for (int i = 0; i < items.length; i++) {
            settings.findViewById(items[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(texts[i]), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }
    }
}
