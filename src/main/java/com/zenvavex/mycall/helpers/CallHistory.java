package com.zenvavex.mycall.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A helper class to provide functionality to fetch Call details from the CallLog
 * contentProvider
 */
public class CallHistory {
    private Context mContext;

    private static final String TAG = "CallHistory";

    /**
     * Constructor to get context
     *
     * @param context
     */
    public CallHistory(Context context) {
        mContext = context;
    }

    /**
     * Method to get the details of Calls in the Call log
     *
     * @param onlyNew only calls newer than the last stored call id, otherwise the latest call
     * @return list of call details
     */
    public ArrayList<HashMap<String, String>> getCallDetails(boolean onlyNew) {
        ArrayList<HashMap<String, String>> callList = new ArrayList<HashMap<String, String>>();

        // This is null until a call has been stored, and then onlyNew behaves as if false and
        // returns just the latest call.
        String lastId = MyCallHelper.getSharedPrefs(mContext,"lastCallId",null);
        // The limit rides on the sort order because this query call has no separate limit
        // argument. The result is the single newest row.
        String sortOrder = CallLog.Calls._ID + " DESC limit 1";
        String selection = null;
        String[] selectionArg = null;

        if(onlyNew && lastId != null){
            sortOrder = CallLog.Calls._ID + " DESC";
            // This fetches only rows whose id is greater than the stored one, newest first. It
            // returns nothing when no call has arrived since.
            selection = CallLog.Calls._ID + " > ? ";
            selectionArg = new String[]{lastId};
        }

            /* Query the CallLog Content Provider */
        Cursor calls = mContext.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                selection,
                selectionArg,
                sortOrder
        );

        // A null cursor gives an empty list and leaves lastCallId unchanged.
        if (calls != null) {

                /* Get the column indexes for every field */
            int CallerNum = calls.getColumnIndex(CallLog.Calls.NUMBER);
            int CallType = calls.getColumnIndex(CallLog.Calls.TYPE);
            int CallDate = calls.getColumnIndex(CallLog.Calls.DATE);
            int CallDuration = calls.getColumnIndex(CallLog.Calls.DURATION);
            int CallId   = calls.getColumnIndex(CallLog.Calls._ID);

            // This is -1 when no known SIM column exists, and then every entry gets "sim" = "-1".
            int SIMID = getSimIdColumn(calls);
            while (calls.moveToNext()) {
                    /* Fill a HashMap with all needed fields */
                String callID = calls.getString(CallId);
                String callerNumber = calls.getString(CallerNum);
                String callTypeCode = calls.getString(CallType);
                Long callDate = calls.getLong(CallDate);
                String callDuration = calls.getString(CallDuration);
                String callType = "";
                int simId = -1;
                // Type codes other than these three leave callType as an empty string.
                switch (Integer.parseInt(callTypeCode)) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        callType = "OUTGOING";
                        break;

                    case CallLog.Calls.INCOMING_TYPE:
                        callType = "INCOMING";
                        break;

                    case CallLog.Calls.MISSED_TYPE:
                        callType = "MISSED";
                        break;
                }
                if (SIMID >= 0) {
                    simId = calls.getInt(SIMID);
                }
                Long endCallTime = callDate + Long.valueOf(callDuration) * 1000;
                HashMap<String, String> callData = new HashMap<String, String>();
                callData.put("name", getContactName(mContext, callerNumber));
                callData.put("number", callerNumber);
                callData.put("start_time", "" + callDate);
                callData.put("duration", callDuration);
                callData.put("end_time", "" + endCallTime);
                callData.put("call_direction", callType);
                callData.put("id", callID);
                callData.put("sim", "" + simId);
                Log.i(TAG, callData.toString());

                // rows come newest first, so the first one holds the latest call id
                if (callList.isEmpty()) {
                    MyCallHelper.updateSharedPrefs(mContext, "lastCallId", callID);
                }
                    /* Add the HashMap in the ArrayList */
                callList.add(callData);
            }
                /* Close the array */
            calls.close();
        }

        return callList;
    }

    /**
     * Gets Contact name from contact No
     *
     * @param contactNum
     * @return the contact's display name, or the number if none is found
     */
    public static String getContactName(Context context, String contactNum) {
        // The number itself is returned when the permission is missing, the number is empty, or no
        // contact matches.
        String name = contactNum;
        if (MyCallHelper.hasPermissions(context, "android.permission.READ_CONTACTS")) {

            if (!TextUtils.isEmpty(contactNum)) {
                String projection[] = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
                // Encoding keeps characters such as '#' in the number from being read as Uri
                // syntax.
                Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNum));
                Cursor nameLookupCursor = context.getContentResolver().query(contactUri, projection, null, null, null);
                if (nameLookupCursor != null) {
                    if (nameLookupCursor.moveToFirst()) {
                        name = nameLookupCursor.getString(nameLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                    if (nameLookupCursor != null && !nameLookupCursor.isClosed()) {
                        nameLookupCursor.close();
                    }
                }

            }
        }
        return name;
    }

    /**
     * Tries the names in this order and returns the index of the first one present, or -1 if none
     * is.
     */
    public static int getSimIdColumn(Cursor cursor) {
        String[] columns = {"sim_id", "simid", "sub_id"};

        for (String column : columns) {
            int idx = cursor.getColumnIndex(column);
            if (idx >= 0) {
                Log.d(TAG, "sim_id column found: " + column);
                return idx;
            }
        }
        Log.d(TAG, "no sim_id column found");

        return -1;
    }
}
