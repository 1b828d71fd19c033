/*
 * Backs a ListView of recorded calls, where each row is a map of display strings built from the
 * stored calls rows plus each call's feedback lookup. The row list and the context are static, so
 * one list is shared by all adapter instances. The first constructor loads up to 15 calls and sets
 * pageLoaded, and later instances reuse that list. setNewCallIds adds freshly stored calls at the
 * top, and the static setUpdatedRating edits rating fields in place; neither change shows until
 * notifyDataSetChanged runs. getView chooses between a star bar, a drop-reason text or a rate-now
 * prompt, and keeps checkbox state in mSelectedItemsIds, keyed by row position.
 */
package com.zenvavex.mycall.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvavex.mycall.R;
import com.zenvavex.mycall.data.MyCallDBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CallListAdapter extends BaseAdapter {
    /**
     * Static so the static setUpdatedRating can use it; each constructor overwrites it, so the
     * most recently built adapter's context wins.
     */
    private static Context mContext;
    private Cursor callCursor = null;
    /**
     * Created only in populateDataList; every instance reads and changes this same list.
     */
    private static ArrayList<HashMap<String, String>> dataList;
    private final String LOG = CallListAdapter.class.getSimpleName();
    private String todayS;
    private String yesterdayS;
    /**
     * Caps only the first load; rows added later by setNewCallIds are not limited.
     */
    private final int maxDisplayCalls = 15;

    /**
     * Once true, new adapters skip loading and updateDataList puts each new row at the top instead
     * of appending.
     */
    static boolean pageLoaded;
    /**
     * Keys are list positions; only true values are kept, because selectView deletes a key when a
     * row is deselected.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public CallListAdapter(Context context) {
        mContext = context;
        todayS = mContext.getResources().getString(R.string.today);
        yesterdayS = mContext.getResources().getString(R.string.yesterday);
        mSelectedItemsIds = new SparseBooleanArray();
        if (!pageLoaded) {
            populateDataList();
        }
    }

    private void populateDataList() {
        callCursor = MyCallHelper.getAllCalls(mContext);
        dataList = new ArrayList<HashMap<String, String>>();
        updateDataList(callCursor);
        // Set only after the first updateDataList finishes, so that first pass appends rows in
        // cursor order and stops at maxDisplayCalls.
        pageLoaded = true;
    }

    private void updateDataList(Cursor callCursor) {
        if (callCursor != null) {
            // The 1-based order in which rows are read from this particular cursor, stored as the
            // row's "index".
            int count = 1;
            while (callCursor.moveToNext()) {
                HashMap<String, String> data = new HashMap<String, String>();
                String name = callCursor.getString(callCursor.getColumnIndex("name"));
                String index = count + "";

                Long date = callCursor.getLong(callCursor.getColumnIndex("start_time"));
                String callDate = "";
                String callTime = "";
                Date dateObj = new Date(date);
                //formatting the dateString to convert it into a readable format
                callTime = MyCallHelper.timeFormat.format(dateObj);
                callDate = MyCallHelper.dateFormat.format(dateObj);
                Date today = new Date();
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);
                //getting only date from today's date
                String today1 = MyCallHelper.dateFormat.format(today);
                // A call from earlier today gets the localized "today" label instead of its date;
                // a call at 23:50 the day before matches yesterDate and gets the "yesterday"
                // label.
                if (today1.equals(callDate)) {
                    callDate = todayS;
                }
                String yesterDate = MyCallHelper.dateFormat.format(cal.getTime());
                if (yesterDate.equals(callDate)) {
                    callDate = yesterdayS;
                }

                Long callId = callCursor.getLong(callCursor.getColumnIndex("id"));
                HashMap<String, String> feedbackMap = MyCallHelper.getFeedback(mContext, callId);// get feedback for a particular Call
                String rating = MyCallHelper.getStringFromHM(feedbackMap,"rating");
                // A call with no feedback yields "", which becomes "0" so that Float.parseFloat in
                // getView and isSelectable does not throw.
                if ("".equals(rating)){
                    rating = "0";
                }
                String callDirection = MyCallHelper.getStringFromHM(feedbackMap,"in_out");
                String callLessRating = MyCallHelper.getStringFromHM(feedbackMap,"call_drop");
                callLessRating = MyCallHelper.getLessRatingText(callLessRating, mContext);
                count++;

                data.put("name", name);
                data.put("start_time", callTime);
                data.put("rating", rating);
                data.put("in_out", callDirection);
                data.put("call_drop", callLessRating);
                data.put("callDate", callDate);
                data.put("index", index);
                data.put("callId", callId + "");

                // After the first load, each new row is put at index 0, so within one batch the
                // last row read ends up on top.
                if (pageLoaded) {
                    dataList.add(0, data);
                } else {
                    dataList.add(data);
                }
                // During the first load the list starts empty, so reading stops once it holds 15
                // entries. Calls added later all go on top.
                if (!pageLoaded && dataList.size() == maxDisplayCalls) break;
            }
            // The adapter closes every cursor it is given, including the one passed in by
            // setNewCallIds.
            if (!callCursor.isClosed())
                callCursor.close();
        }
    }

    /**
     * Stars and max are both set to the rounded rating, so a rating of 3.4 shows three stars, all
     * filled, tinted white.
     */
    private void updateRatingBar(float rating, RatingBar ratingBar, TextView rateNow, TextView badRate) {
        ratingBar.setRating(rating);
        ratingBar.setNumStars(Math.round(rating));
        ratingBar.setMax(Math.round(rating));

        ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFFFFFF"), PorterDuff.Mode.SRC_ATOP);

        ratingBar.setVisibility(View.VISIBLE);
        badRate.setVisibility(View.GONE);
        rateNow.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        HashMap<String, String> data = getItem(position);
        String callId = data.get("callId");
        // Row ids are call ids rather than positions, so the ListView's checked ids identify
        // calls.
        return Long.parseLong(callId);
    }

    public boolean isSelectable(int position) {
        HashMap<String, String> data = getItem(position);
        // A row is selectable only when it has no positive rounded rating and no drop text: "0"
        // with "" gives true, while "3" gives false.
        float rating = Math.round(Float.parseFloat(data.get("rating")));
        boolean callDrop = TextUtils.isEmpty(data.get("call_drop"));
        return (rating <= 0 && callDrop);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //inflating the layout we made
        final ListView listView = (ListView) parent;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new view is inflated on every call; convertView is replaced, not reused.
        convertView = inflater.inflate(R.layout.call_history_data, null, false);

        View v = convertView;

        // Alternate row background
        if(position % 2 == 0){
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_background_blue));
        }else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        //accessing data at current position
        HashMap<String, String> data = getItem(position);

        TextView name = (TextView) convertView.findViewById(R.id.caller_name);
        name.setText(data.get("name"));
        TextView callTime = (TextView) convertView.findViewById(R.id.call_time);
        String callDate = data.get("callDate");
        String timeString = data.get("start_time");
        // For today or yesterday the label comes first, as in "Today 10:15"; older calls show the
        // time first, then the date.
        callTime.setText((callDate.equals(todayS) || callDate.equals(yesterdayS)) ? callDate + " " + timeString : timeString + " " + callDate);

        float rating = Float.parseFloat(data.get("rating"));
        final TextView rateNow = (TextView) convertView.findViewById(R.id.rate_now);
        final RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.call_rate);
        final TextView badRate = (TextView) convertView.findViewById(R.id.call_drop);
        final String reasonCallDrop = MyCallHelper.getStringFromHM(data,"call_drop");
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checked_call);
        // tag every checkbox for their position
        checkBox.setTag(position);

        // A rated call shows stars when its drop reason is empty or "-1", and shows the reason
        // text otherwise; its checkbox is disabled either way, so it can't be selected again.
        if (rating > 0) {
            if (reasonCallDrop.isEmpty() || reasonCallDrop.equalsIgnoreCase("-1")) {
                updateRatingBar(rating, ratingBar, rateNow, badRate);
            } else {
                badRate.setText(reasonCallDrop);
                ratingBar.setVisibility(View.GONE);
                rateNow.setVisibility(View.GONE);
                badRate.setVisibility(View.VISIBLE);
            }
            checkBox.setEnabled(false);
        } else {
            ratingBar.setVisibility(View.GONE);
            badRate.setVisibility(View.GONE);
            rateNow.setVisibility(View.VISIBLE);
            checkBox.setEnabled(true);
        }

        TextView callIndex = (TextView) convertView.findViewById(R.id.in_out_text);
        callIndex.setText(data.get("in_out"));

        // check if there are elements checked
        if (mSelectedItemsIds.size() > 0) {
            checkBox.setVisibility(View.VISIBLE);
        }else{
            checkBox.setVisibility(View.GONE);
        }

        // if the current element is checked then check the checkbox
        if (mSelectedItemsIds.get(position)) {
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }

        // set an onClick listener on each of the checkboxes
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v;
                boolean isChecked = checkBox.isChecked();
                int idx = (int) checkBox.getTag();
                listView.setItemChecked(idx, isChecked);
            }
        });
        return v;
    }

    /**
     * For each given id, only the first row whose callId matches is updated; ids not in the list
     * are ignored, and nothing is notified here.
     */
    public static void setUpdatedRating(int rating, String direction, long[] callIds, String callLessRating) {
        String callDrop = MyCallHelper.getLessRatingText(callLessRating, mContext);

        if ((callIds != null) && callIds.length > 0) {
            for(long callId: callIds) {
                for (HashMap<String, String> data : dataList) {
                    if (data.get("callId").equalsIgnoreCase(callId + "")) {
                        data.put("rating", rating + "");
                        data.put("in_out", direction);
                        data.put("call_drop", callDrop + "");
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setNewCallIds(long[] latestCallIds) {
        if ((latestCallIds != null) && latestCallIds.length > 0) {
            // One placeholder per id, filled from newCallIds: three ids give "id in (?,?,?)" with
            // their decimal strings as arguments.
            String query = "select * from calls where id in (" + MyCallHelper.makePlaceholders(latestCallIds.length) + ")";
            MyCallDBHelper dbHelper = new MyCallDBHelper(mContext);
            String[] newCallIds = new String[latestCallIds.length];
            int cnt = 0;
            for(long callId: latestCallIds) {
                newCallIds[cnt] = callId+"";
                cnt++;
            }
            Cursor newCallsCursor = dbHelper.getReadableDatabase().rawQuery(query, newCallIds);
            // Runs after the first load, so each matched call is put at the top of the shared
            // list, past the 15-row cap.
            updateDataList(newCallsCursor);
            dbHelper.getReadableDatabase().close();
            dbHelper.close();
        }
    }

    public void selectView(int position, boolean value) {
        // Removing the key on false keeps size() equal to the number of selected rows, which
        // getView uses to show or hide checkboxes.
        if(value) mSelectedItemsIds.put(position, value);
        else mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    public void toggleSelection(int position){
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    public void removeSelection() {
        // A fresh array drops every selection at once, which hides all checkboxes on the next
        // redraw.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
}
