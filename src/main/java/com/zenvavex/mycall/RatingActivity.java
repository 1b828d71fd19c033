/*
 * Shows a post-call popup that collects a rating for one or more calls, where the call was made,
 * optional reasons for a low rating, issue tags and free text, and stores them through
 * MyCallHelper. Callers fill the static call_ids, speed and caller_name through setCallIds before
 * or while the activity is shown. showRatingDialog reads them, builds the layout and wires every
 * listener, and closePopUp clears them again. Touching a rating widget or the place group sets
 * closePopUp false, and only that keeps the 6000 ms timer from closing the popup and posting a
 * notification instead. submitRating validates the input and, when a rating and a place exist,
 * insertRating saves it, refreshes the call list, requests a sync and closes.
 */
package com.zenvavex.mycall;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavex.mycall.helpers.CallListAdapter;
import com.zenvavex.mycall.helpers.CustomStarRating;
import com.zenvavex.mycall.helpers.MyCallHelper;
import com.zenvavex.mycall.helpers.SmileRating;
import com.zenvavex.mycall.sync.SyncAdapter;

import java.util.HashMap;

public class RatingActivity extends Activity {

    /**
     * Ids of the calls being rated, set by setCallIds and cleared by closePopUp; null or empty
     * makes showRatingDialog finish at once.
     */
    static long[] call_ids;
    static String caller_name;
    /**
     * Speed handed to setCallIds: above 0 preselects the travelling option, -1111 stops the
     * auto-close timer from acting, and closePopUp resets it to -1.
     */
    static float speed;

    static boolean voted;
    /**
     * Stays true until the user touches a rating widget or the place group; the auto-close timer
     * closes the popup only while it is still true.
     */
    static boolean closePopUp;
    CustomStarRating ratingBar;
    /**
     * Static so that the static updateCallerName can reach the shown layout when setCallIds runs
     * while the popup is open; null once closed.
     */
    static View dialogView;
    SmileRating smileRating;
    CustomStarRating customStarRating;

    /**
     * Comma-terminated issue codes picked in the extra-data panel, e.g. "2,0," after tapping the
     * echo label and then the background-noise label.
     */
    String extra_data = "";
    HashMap<String,String> extra_data_map;

    /**
     * Set once a click on the checked place button has been seen with no newer check change; the
     * deselect listener clears the group only on a click while it is set.
     */
    boolean travelling_hack = false;

    /**
     * Runs the auto-close timer; onDestroy drops it so it cannot close a later popup.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view();
        showRatingDialog();

    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Inflates the layout, maps the extra-data labels to codes, wires the listeners and starts the
     * 6000 ms auto-close timer. With no call ids it finishes before setContentView, so the layout
     * is never shown.
     */
    private void showRatingDialog() {
        // closePopUp is static and any earlier popup may have left it false, so it must start true
        // here for the auto-close timer to work.
        closePopUp = true;
        extra_data = "";
        extra_data_map = new HashMap<>();
        // Keys are the displayed label texts, so a tapped label's text looks up the code that
        // extra_data stores.
        extra_data_map.put(getResources().getString(R.string.background_noise), "0");
        extra_data_map.put(getResources().getString(R.string.one_way_audio), "1");
        extra_data_map.put(getResources().getString(R.string.echo), "2");
        extra_data_map.put(getResources().getString(R.string.audio_latency), "3");
        dialogView = getLayoutInflater().inflate(R.layout.activity_rating, null);

        ratingBar = (CustomStarRating) dialogView.findViewById(R.id.call_rate_popup);
        ratingBar.setMax(5);

        customStarRating = (CustomStarRating) dialogView.findViewById(R.id.custom_star_rating);
        customStarRating.setMax(5);

        smileRating = (SmileRating) dialogView.findViewById(R.id.smiley_rating);
        if (call_ids == null || call_ids.length < 1 ) {
            finish();
            return;
        }

        final RadioGroup in_out_rg = (RadioGroup) dialogView.findViewById(R.id.in_out_radio);

        // A second click on the already checked option clears the selection
        View.OnClickListener deselect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click checks the button before this listener runs, and a new check resets
                // travelling_hack to false in the change listener below; so the first click only
                // arms the flag, and a second click on the same still-checked button reaches
                // clearCheck, which fires the change listener with -1 and disarms it again.
                if (v.getId() != in_out_rg.getCheckedRadioButtonId() || !travelling_hack) {
                    travelling_hack = true;
                } else {
                    in_out_rg.clearCheck();
                }
            }
        };
        for (int i = 0; i < in_out_rg.getChildCount(); i++) {
            in_out_rg.getChildAt(i).setOnClickListener(deselect);
        }

        in_out_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                updateCheckedRadioButton(in_out_rg, checkedId);
                // Choosing or clearing a place counts as interaction and stops the auto-close.
                closePopUp = false;
                travelling_hack = false;
            }
        });

        // check fires the change listener above, so a preselected travelling option also sets
        // closePopUp false and the popup will not close itself.
        if (speed > 0) {
            RadioButton travellingButton = (RadioButton) dialogView.findViewById(R.id.travelling);
            in_out_rg.check(travellingButton.getId());
        }

        final RadioGroup less_rating_group = (RadioGroup) dialogView.findViewById(R.id.less_rating_rg);

        less_rating_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                updateCheckedRadioButton(less_rating_group, checkedId);
            }
        });

        TextView submit_rating_button = (TextView) dialogView.findViewById(R.id.submit_rating);
        submit_rating_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogView != null) {
                    // dialogView is static and set to null by closePopUp, so a click arriving
                    // after closing does nothing.
                    submitRating(v, null, dialogView);
                }
            }
        });

        final LinearLayout flowLayout = (LinearLayout) dialogView.findViewById(R.id.extra_data);

        TextView additional_info = (TextView) dialogView.findViewById(R.id.additional_info);
        additional_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowLayout.getVisibility() == View.GONE) {
                    flowLayout.setVisibility(View.VISIBLE);
                } else {
                    flowLayout.setVisibility(View.GONE);
                }
            }
        });

        // Only from here on do the label TextViews in the panel add or remove their codes in
        // extra_data.
        setClickListenerAllChild(flowLayout);

        // The stored style id decides which one of the three rating widgets becomes visible; any
        // id other than star or smiley falls back to ratingBar, and submitRating reads whichever
        // is visible.
        int ratingStyle = MyCallHelper.getSelectedRatingStyle(getApplicationContext());
        if (ratingStyle == R.id.rating_setting_label_star) {
            customStarRating.setVisibility(View.VISIBLE);
        } else if (ratingStyle == R.id.rating_setting_smiley) {
            smileRating.setVisibility(View.VISIBLE);
            smileRating.noSelection(true);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                closePopUp = false;
                // Ratings below 4, e.g. 3.5 or 3, reveal the low-rating reasons; 4 and above hide
                // them again.
                if (rating < 4) {
                    ratingBar.setRating(rating);
                    showLessRatingView(true);
                } else {
                    ratingBar.setNumStars(5);
                    showLessRatingView(false);
                }
            }
        });

        customStarRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                closePopUp = false;
                if (rating < 4) {
                    customStarRating.setRating(rating);
                    showLessRatingView(true);
                } else {
                    customStarRating.setNumStars(5);
                    showLessRatingView(false);
                }
            }
        });

        smileRating.setOnSmileySelectionListener(new SmileRating.OnSmileySelectionListener() {
            @Override
            public void onSmileySelected(int smiley, boolean reselected) {
                closePopUp = false;
                // The smiley starts with selection blocked by noSelection(true); the first pick
                // unblocks it and sets the rating to the index plus one, e.g. smiley 2 gives 3.
                if (smileRating.isSelectionNotAllowed()) {
                    smileRating.noSelection(false);
                    smileRating.setRating(smiley + 1);
                }
                // Smileys 0 to 2 show the low-rating reasons, higher ones hide them.
                if (smiley < 3) {
                    showLessRatingView(true);
                } else {
                    showLessRatingView(false);
                }

            }
        });

        // setCallIds may have run before the layout existed, when updateCallerName had no view to
        // fill, so the name is applied here.
        if (caller_name != null) {
            updateCallerName();
        }

        setContentView(dialogView);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Without any interaction, close the popup and post a notification instead
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if nothing was touched in 6000 ms; a speed of -1111 keeps the popup
                // open regardless.
                if (closePopUp && speed != -1111) {
                    MyCallHelper.generateNotification(getApplicationContext());
                    closePopUp(null);
                }
            }
        }, 6000);

    }

    /**
     * Does nothing until both the layout and a name exist; it is called from setCallIds and from
     * showRatingDialog, so whichever of them runs second fills the name.
     */
    private static void updateCallerName() {
        if (dialogView != null && caller_name != null) {
            TextView callerTextView = (TextView) dialogView.findViewById(R.id.caller_name);
            callerTextView.setText(caller_name);
            callerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the panel recursively so labels inside nested rows also toggle; EditText is tested
     * first because it is itself a TextView and must keep normal text entry.
     */
    private void setClickListenerAllChild(LinearLayout flowLayout) {
        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            View view = flowLayout.getChildAt(i);
            if (view instanceof LinearLayout) {
                setClickListenerAllChild(((LinearLayout) view));
            }
            if (view instanceof EditText) {
                continue;
            }
            if (view instanceof TextView) {
                ((TextView) view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isOn = toggleTextView(v);
                        // The code is found by the label text, so turning background noise on
                        // appends "0," and turning it off removes that same substring.
                        String string = extra_data_map.get(((TextView) v).getText()) + ",";
                        if (isOn) {
                            extra_data += string;
                        } else {
                            extra_data = extra_data.replace(string, "");
                        }
                    }
                });
            }
        }
    }


    /**
     * Shows or hides the low-rating reasons panel; after closing, when dialogView is null, it does
     * nothing.
     */
    private void showLessRatingView(boolean show) {
        if (dialogView != null) {
            LinearLayout less_rating_data_view = (LinearLayout) dialogView.findViewById(R.id.less_rating_data);
            if (show) {
                less_rating_data_view.setVisibility(View.VISIBLE);
            } else {
                less_rating_data_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restyles every radio button in the group so only checkedId looks filled with white text and
     * the rest get the outline background and blue text; a checkedId of -1 after clearCheck leaves
     * all of them outlined.
     */
    private void updateCheckedRadioButton(RadioGroup radioGroup, @IdRes int checkedId) {
        int count = radioGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = radioGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                int buttonBg = R.drawable.in_out_background;
                int textColor = R.color.background_blue;
                RadioButton radioButton = (RadioButton) view;
                if (radioButton.getId() == checkedId) {
                    buttonBg = R.drawable.in_out_background_full;
                    textColor = R.color.white;
                }
                // setBackground exists only from API 16, so on older devices only the text colour
                // changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    radioButton.setBackground(getResources().getDrawable(buttonBg));
                }
                radioButton.setTextColor(getResources().getColor(textColor));
            }
        }
    }


    /**
     * Flips a label between off and on, keeping the state as the string "true" or "false" in the
     * view's tag; an untagged view counts as off, so its first tap turns it on. Returns the new
     * state.
     */
    private boolean toggleTextView(View view) {
        TextView textView = (TextView) view;
        boolean isOn = false;
        int textColor = R.color.background_blue;
        int buttonBg = R.drawable.in_out_background;
        if (textView.getTag() == null) {
            textView.setTag("" + false);
        }
        if (textView.getTag().equals("" + false)) {
            isOn = true;
            textColor = R.color.white;
            buttonBg = R.drawable.in_out_background_full;
        }
        textView.setTag("" + isOn);
        textView.setTextColor(getResources().getColor(textColor));
        textView.setBackgroundResource(buttonBg);
        return isOn;
    }

    /**
     * Reads the rating from whichever widget is visible, checking ratingBar, then the smiley, then
     * customStarRating; star values are rounded, so 3.5 becomes 4.
     */
    public void submitRating(View view, final AlertDialog dialog, View dialogView) {
        int rating = 0;
        if (ratingBar.getVisibility() == View.VISIBLE) {
            rating = Math.round(ratingBar.getRating());
        } else if (smileRating.getVisibility() == View.VISIBLE) {
            rating = smileRating.getRating();
        } else if (customStarRating.getVisibility() == View.VISIBLE) {
            rating = Math.round(customStarRating.getRating());
        }
        RadioGroup in_out_rg = (RadioGroup) dialogView.findViewById(R.id.in_out_radio);
        // With nothing checked the id is -1, findViewById finds no view and place stays empty,
        // which blocks the save below.
        RadioButton in_out_rb = (RadioButton) dialogView.findViewById(in_out_rg.getCheckedRadioButtonId());
        String place = "";
        if (in_out_rb != null) {
            place = (String) in_out_rb.getTag();
        }
        RadioGroup less_rating_group = (RadioGroup) dialogView.findViewById(R.id.less_rating_rg);
        RadioButton selected = (RadioButton) dialogView.findViewById(less_rating_group.getCheckedRadioButtonId());
        // -1 is sent when no reason was picked or the rating is 4 or more, so a reason chosen
        // before raising the rating is dropped.
        String less_rating_reason = "-1";
        if (selected != null && rating <=3) {
            less_rating_reason = String.valueOf(selected.getTag());
        }
        // Saving needs both a rating above 0 and a place; otherwise a toast is shown for each
        // missing one and the popup stays open.
        if (rating > 0 && place != "") {
            EditText other_info = (EditText) dialogView.findViewById(R.id.other_info);
            String otherInfo = "";
            // Free text is optional; an empty field sends an empty string.
            if (!TextUtils.isEmpty(other_info.getText())) {
                otherInfo = String.valueOf(other_info.getText());
            }
            insertRating(rating, place, less_rating_reason, otherInfo);
        } else {
            if (rating <= 0) {
                Toast.makeText(this, getResources().getString(R.string.provide_rating), Toast.LENGTH_LONG).show();
            }
            if (place == "") {
                Toast.makeText(this, getResources().getString(R.string.provide_place), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the rating for every id in call_ids, mirrors it into the call list when an adapter is
     * held, sets voted, asks SyncAdapter to sync at once and closes the popup.
     */
    private void insertRating(int rating, String place, String reason, String otherInfo) {
        Log.i(RatingActivity.class.getSimpleName(), "EXTRA DATA --- " + extra_data);
        if (call_ids != null) {
            MyCallHelper.insertRatings(getApplicationContext(), rating, place, call_ids, reason, extra_data, otherInfo);
            // The adapter is read from a static field of CallListFragment; with none held there
            // the list refresh is skipped.
            CallListAdapter callListAdapter = CallListFragment.callListAdapter;
            if (callListAdapter != null) {
                CallListAdapter.setUpdatedRating(rating, place, call_ids, reason);
                callListAdapter.notifyDataSetChanged();
            }
        }
        voted = true;
        SyncAdapter.syncImmediately(getApplicationContext());
        closePopUp(null);
    }


    public void openHelpScreens(View view) {
        MyCallHelper.openHelpScreens(view, getApplicationContext());
    }


    private void view() {


    }

    /**
     * Clears the shared static state before finishing, so a later onCreate without a fresh
     * setCallIds finds no call ids and finishes at once; speed becomes -1, not -1111.
     */
    public void closePopUp(View view) {
        call_ids = null;
        dialogView = null;
        caller_name = null;
        speed = -1;
        finish();
    }

    /**
     * Hands over what the next or current popup rates. Names are joined with ", ", so {"A", "B"}
     * gives "A, B"; an empty array leaves caller_name null and the name row hidden.
     */
    public static void setCallIds(long[] call_ids_, float speed_, String[] callers) {
        call_ids = call_ids_;
        speed = speed_;
        caller_name = null;
        for (String name : callers) {
            if (caller_name == null) {
                caller_name = name;
            } else {
                caller_name += ", " + name;
            }
        }

        updateCallerName();
    }
}
