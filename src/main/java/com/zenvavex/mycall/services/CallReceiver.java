/*
 * Reacts to phone-state broadcasts. Going off-hook takes a set of readings into a static field,
 * and the next idle broadcast takes a second set and passes both to callEnded; an idle with no
 * earlier off-hook does nothing. callEnded takes the new calls from CallHistory, stores the merged
 * readings as one phone_data row and stores each call linked to it. It then gives the new ids to
 * the list adapter and, unless muted or PopUpTracker declines, opens RatingActivity. The start
 * readings live only in the static field, so they are lost if the process dies during the call.
 */
package com.zenvavex.mycall.services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.zenvavex.mycall.CallListFragment;
import com.zenvavex.mycall.RatingActivity;
import com.zenvavex.mycall.data.MyCallDBContract.CallEntry;
import com.zenvavex.mycall.data.MyCallDBContract.DataEntry;
import com.zenvavex.mycall.helpers.CallHistory;
import com.zenvavex.mycall.helpers.CallListAdapter;
import com.zenvavex.mycall.helpers.MyCallHelper;
import com.zenvavex.mycall.helpers.PopUpTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the network readings when a call starts and ends, stores the new calls from the call log
 * with those readings and opens the rating popup for them.
 */
public class CallReceiver extends BroadcastReceiver {

    /**
     * Readings taken at call start and end; each is stored in phone_data as start_ and end_.
     */
    private static final String[] START_END_READINGS = {"cell_id", "mcc", "mnc", "lac", "op_name", "signal",
            "cell_signal", "latitude", "longitude", "cdma_latitude", "cdma_longitude"};

    /**
     * Set when the phone goes off-hook and cleared on the following idle.
     */
    private static HashMap<String, String> startReadings;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            startReadings = readNetwork(context);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && startReadings != null) {
            // Cleared before the call is stored, so a repeated idle broadcast finds null and
            // stores nothing twice.
            HashMap<String, String> start = startReadings;
            startReadings = null;
            callEnded(context, start, readNetwork(context));
        }
    }

    private void callEnded(Context context, HashMap<String, String> start, HashMap<String, String> end) {
        // With an empty result, no readings row is written and no popup opens.
        ArrayList<HashMap<String, String>> calls = new CallHistory(context).getCallDetails(true);
        if (calls.isEmpty()) {
            return;
        }
        // Starts from the end readings, so single values such as the device model come from the
        // end of the call. Each start/end key is then split into two columns; for example, "mcc"
        // becomes start_mcc and end_mcc. A reading missing on one side leaves only that side's
        // column out.
        HashMap<String, String> readings = new HashMap<>(end);
        for (String key : START_END_READINGS) {
            readings.remove(key);
            putIfSet(readings, "start_" + key, start.get(key));
            putIfSet(readings, "end_" + key, end.get(key));
        }
        if (start.containsKey("cell_signal") && end.containsKey("cell_signal")) {
            // The average of the two signal levels, written as float text: 2 and 3 give "2.5". It
            // is set only when both levels were read.
            readings.put(DataEntry.AVG_CELL_SIGNAL, ""
                    + (Integer.parseInt(start.get("cell_signal")) + Integer.parseInt(end.get("cell_signal"))) / 2f);
        }
        // Inserted before the calls so that each call can carry this row's id, taken from the last
        // segment of the returned uri.
        Uri dataUri = context.getContentResolver().insert(DataEntry.CONTENT_URI, toValues(readings));

        long[] newCallIds = new long[calls.size()];
        String[] names = new String[calls.size()];
        for (int i = 0; i < calls.size(); i++) {
            HashMap<String, String> call = calls.get(i);
            // The "sim" entry is dropped so it is not written as a column.
            call.remove("sim");
            call.put(CallEntry.DATA_ID, dataUri.getLastPathSegment());
            Uri callUri = context.getContentResolver().insert(CallEntry.CONTENT_URI, toValues(call));
            newCallIds[i] = Long.parseLong(callUri.getLastPathSegment());
            names[i] = call.get(CallEntry.CALLER_NAME);
        }

        // Null when the call list has never been shown in this process.
        CallListAdapter adapter = CallListFragment.callListAdapter;
        if (adapter != null) {
            adapter.setNewCallIds(newCallIds);
            adapter.notifyDataSetChanged();
        }

        // && binds tighter than ||, so the popup is skipped when it is disabled with MUTE_END
        // still ahead, or when the slot's popups are used up, or when isCallForPopUp says no. For
        // example, DISABLE with a MUTE_END already past still shows the popup if the other checks
        // pass. The duration tested is that of the first call in the list.
        if (MyCallHelper.DISABLE.equals(MyCallHelper.getSharedPrefs(context, MyCallHelper.DISABLE_POPUP, MyCallHelper.ENABLE))
                && System.currentTimeMillis() < Long.parseLong(MyCallHelper.getSharedPrefs(context, MyCallHelper.MUTE_END, "0"))
                || PopUpTracker.isAllPopUpDoneForSlot(context)
                || !PopUpTracker.isCallForPopUp(context, readings, Long.parseLong(calls.get(0).get(CallEntry.DURATION)))) {
            return;
        }
        // A speed of 0 is passed when no location fix was read.
        float speed = readings.containsKey(DataEntry.SPEED) ? Float.parseFloat(readings.get(DataEntry.SPEED)) : 0;
        RatingActivity.setCallIds(newCallIds, speed, names);
        context.startActivity(new Intent(context, RatingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Counted only after the popup has been started.
        PopUpTracker.increasePopUpCount();
    }

    private static ContentValues toValues(Map<String, String> map) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every value is stored as a string.
            values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    /**
     * Takes an Object so numbers and booleans are stored as text, for example true as "true"; null
     * values are skipped.
     */
    private static void putIfSet(HashMap<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, "" + value);
        }
    }

    /**
     * What the phone tells of its network, location and device now; what it can't give is left
     * out.
     */
    static HashMap<String, String> readNetwork(Context context) {
        HashMap<String, String> readings = new HashMap<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();
        // The operator code is the 3-digit MCC followed by the MNC, so "40445" splits into "404"
        // and "45". The length check skips the empty value given when the phone is not registered.
        if (operator != null && operator.length() > 3) {
            readings.put("mcc", operator.substring(0, 3));
            readings.put("mnc", operator.substring(3));
        }
        putIfSet(readings, "op_name", tm.getNetworkOperatorName());
        putIfSet(readings, DataEntry.PHONE_TYPE, tm.getPhoneType());
        putIfSet(readings, DataEntry.IS_NETWORK_ROAMING, tm.isNetworkRoaming());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            putIfSet(readings, DataEntry.IS_DUAL_SIM, tm.getPhoneCount() > 1);
        }
        // The cell location is read only with fine location permission.
        if (MyCallHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            CellLocation cellLocation = tm.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                putIfSet(readings, "cell_id", ((GsmCellLocation) cellLocation).getCid());
                putIfSet(readings, "lac", ((GsmCellLocation) cellLocation).getLac());
            } else if (cellLocation instanceof CdmaCellLocation) {
                putIfSet(readings, "cdma_latitude", ((CdmaCellLocation) cellLocation).getBaseStationLatitude());
                putIfSet(readings, "cdma_longitude", ((CdmaCellLocation) cellLocation).getBaseStationLongitude());
            }
        }
        if (MyCallHelper.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            // The network type, service state and device id need phone state permission.
            putIfSet(readings, DataEntry.NETWORK_TYPE, tm.getNetworkType());
            ServiceState serviceState = tm.getServiceState();
            if (serviceState != null) {
                putIfSet(readings, DataEntry.IS_ROAMING, serviceState.getRoaming());
            }
            try {
                putIfSet(readings, DataEntry.DEVICE_ID, tm.getDeviceId());
            } catch (SecurityException e) {
                // newer systems give the device id to privileged apps only
            }
        }
        // getSignalStrength exists from API 29; "signal" takes the first cell's dBm and
        // "cell_signal" the overall level from 0 to 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SignalStrength signalStrength = tm.getSignalStrength();
            if (signalStrength != null && !signalStrength.getCellSignalStrengths().isEmpty()) {
                CellSignalStrength cellSignal = signalStrength.getCellSignalStrengths().get(0);
                readings.put("signal", "" + cellSignal.getDbm());
                readings.put("cell_signal", "" + signalStrength.getLevel());
            }
        }
        // Uses the last fix any provider kept, without asking for a new one.
        Location location = lastKnownLocation(context);
        if (location != null) {
            readings.put("latitude", "" + location.getLatitude());
            readings.put("longitude", "" + location.getLongitude());
            readings.put(DataEntry.ALTITUDE, "" + location.getAltitude());
            readings.put(DataEntry.SPEED, "" + location.getSpeed());
        }
        // The device fields are set on every reading, whatever the permissions.
        readings.put(DataEntry.DEVICE_MODEL, Build.MODEL);
        readings.put(DataEntry.DEVICE_MANUFACTURER, Build.MANUFACTURER);
        readings.put(DataEntry.OS, Build.VERSION.RELEASE);
        return readings;
    }

    private static Location lastKnownLocation(Context context) {
        if (!MyCallHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers are asked.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            // The fix with the latest time wins across providers.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
