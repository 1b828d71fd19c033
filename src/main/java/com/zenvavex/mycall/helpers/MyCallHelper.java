/*
 * Static helpers shared by the screens, the receiver and the sync. They cover string settings kept
 * in one private preferences file, reads and writes of the calls and feedback tables through the
 * content resolver, raw queries through MyCallDBHelper, and notifications on one channel.
 * getFeedBacksToSync and ContactServer share LAST_UPLOADED_RATING_TIME: the query picks only
 * ratings created after it, and ContactServer moves it forward after an accepted upload, so
 * ratings from a failed upload stay past the mark and are picked again by the next call. Apart
 * from the two date formats, no state is held between calls.
 */
package com.zenvavex.mycall.helpers;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvavex.mycall.HelpActivity;
import com.zenvavex.mycall.MainActivity;
import com.zenvavex.mycall.R;
import com.zenvavex.mycall.data.FeedBackDto;
import com.zenvavex.mycall.data.MyCallDBContract.CallEntry;
import com.zenvavex.mycall.data.MyCallDBContract.DataEntry;
import com.zenvavex.mycall.data.MyCallDBContract.FeedbackEntry;
import com.zenvavex.mycall.data.MyCallDBHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: preferences, the stored calls and ratings, notifications and small screens.
 */
public class MyCallHelper {

    /**
     * Key whose value is ENABLE or DISABLE. CallReceiver skips the popup only when this is DISABLE
     * and MUTE_END is still ahead.
     */
    public static final String DISABLE_POPUP = "disable_popup";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    /**
     * When a timed mute ends, in System.currentTimeMillis() time.
     */
    public static final String MUTE_END = "mute_end";
    /**
     * rating_time of the newest rating the feedback server accepted.
     */
    public static final String LAST_UPLOADED_RATING_TIME = "last_uploaded_rating_time";

    /**
     * Both formats use the device locale as it was when the class loaded. For example, 14:05
     * prints as 02:05 PM in English.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    /**
     * Every setting read or written here lives in this one file.
     */
    private static final String PREFS_NAME = "mycall_prefs";
    private static final String CHANNEL_ID = "call_rating";
    /**
     * Fixed ids, so a new reminder replaces the previous reminder and a message replaces an
     * earlier message with the same tag. notify also uses them as PendingIntent request codes.
     */
    private static final int REMINDER_ID = 1;
    private static final int MESSAGE_ID = 2;
    /**
     * Calls, readings and ratings older than this are deleted by the daily sync.
     */
    private static final String OLD_DATA_AGE = "-30 days";

    /**
     * Every setting is a string; callers parse numbers and ids from the text.
     */
    public static String getSharedPrefs(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void updateSharedPrefs(Context context, String key, String value) {
        // apply writes to disk in the background, but the next read already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The id of the checked rating-style button, as the settings screen stores it.
     */
    public static int getSelectedRatingStyle(Context context) {
        // The key and the default are resource ids written as decimal text. The stored text is
        // parsed back to an int, and a non-numeric value throws NumberFormatException.
        return Integer.parseInt(getSharedPrefs(context, "" + R.id.rating_setting_radio, "" + R.id.rating_setting_star));
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Checked for this process's pid and uid. Returns false at the first permission not
            // granted, and true when no permissions are passed.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String getStringFromHM(HashMap<String, String> map, String key) {
        String value = map.get(key);
        // A missing key and a null value both give "".
        return value == null ? "" : value;
    }

    public static int getIntFromHM(HashMap<String, String> map, String key) {
        try {
            // Missing, empty or non-numeric values give 0: for example "" or "abc" gives 0, and
            // "42" gives 42.
            return Integer.parseInt(getStringFromHM(map, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String makePlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The comma goes only between marks: 3 gives "?,?,?" and 0 gives "".
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * The text of a low-rating reason code; "" when there is no reason ("" or "-1").
     */
    public static String getLessRatingText(String code, Context context) {
        if (TextUtils.isEmpty(code) || "-1".equals(code)) {
            return "";
        }
        // The code is an index into less_rating_reasons, so "2" gives the third entry. A
        // non-numeric or out-of-range code throws.
        return context.getResources().getStringArray(R.array.less_rating_reasons)[Integer.parseInt(code)];
    }

    /**
     * Stored calls, newest first. The caller closes the cursor.
     */
    public static Cursor getAllCalls(Context context) {
        // START_TIME is cast to an integer so it sorts by number; as text, "9" would sort after
        // "10".
        return context.getContentResolver().query(CallEntry.CONTENT_URI, null, null, null,
                "CAST(" + CallEntry.START_TIME + " AS INTEGER) DESC");
    }

    /**
     * The newest feedback row of a call as column to value; empty when it has none.
     */
    public static HashMap<String, String> getFeedback(Context context, long callId) {
        HashMap<String, String> feedback = new HashMap<>();
        // Sorting by id descending and reading only the first row gives the call's newest
        // feedback. Values are read as strings, so null columns stay null in the map.
        Cursor cursor = context.getContentResolver().query(FeedbackEntry.CONTENT_URI, null,
                FeedbackEntry.CALL_ID + " = ?", new String[]{"" + callId}, FeedbackEntry.ID + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    feedback.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        }
        return feedback;
    }

    public static void insertRatings(Context context, int rating, String place, long[] callIds,
                                     String reason, String extraData, String otherInfo) {
        // Writes one feedback row per call id, all with the same rating, place, reason and texts;
        // the rating and the id are stored as text.
        for (long callId : callIds) {
            ContentValues values = new ContentValues();
            values.put(FeedbackEntry.IN_OUT, place);
            values.put(FeedbackEntry.RATING, "" + rating);
            values.put(FeedbackEntry.CALL_DROP, reason);
            values.put(FeedbackEntry.CALL_ID, "" + callId);
            values.put(FeedbackEntry.EXTRA_DATA, extraData);
            values.put(FeedbackEntry.OTHER_TEXT, otherInfo);
            context.getContentResolver().insert(FeedbackEntry.CONTENT_URI, values);
        }
    }

    /**
     * Time in ms of the newest rating, 0 with none.
     */
    public static long lastRatedTime(Context context) {
        MyCallDBHelper dbHelper = new MyCallDBHelper(context);
        // strftime('%s') turns created_at into Unix seconds, hence the factor of 1000 for
        // milliseconds. With no ratings, max yields one row holding NULL, which getLong reads as
        // 0, so the result is 0.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select max(strftime('%s', " + FeedbackEntry.CREATED_AT + ")) from " + FeedbackEntry.TABLE_NAME, null);
        long time = cursor.moveToFirst() ? cursor.getLong(0) * 1000 : 0;
        cursor.close();
        dbHelper.close();
        return time;
    }

    public static void deleteOldData(Context context) {
        // The same cutoff applies to all three tables: datetime('now', '-30 days') is the UTC time
        // 30 days back, compared as text with each row's created_at.
        String selection = "created_at < datetime('now', ?)";
        String[] args = new String[]{OLD_DATA_AGE};
        context.getContentResolver().delete(FeedbackEntry.CONTENT_URI, selection, args);
        context.getContentResolver().delete(CallEntry.CONTENT_URI, selection, args);
        context.getContentResolver().delete(DataEntry.CONTENT_URI, selection, args);
    }

    /**
     * "" with no connection, "Wifi" on Wi-Fi, "MD" on mobile data.
     */
    public static String getNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives "".
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi";
        }
        // Any other connected type, such as ethernet, also gives "".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MD" : "";
    }

    /**
     * The ratings not yet uploaded, each with its call and that call's readings, as a JSON array
     * of FeedBackDto; null when there is nothing to send.
     */
    public static JSONArray getFeedBacksToSync(Context context) {
        MyCallDBHelper dbHelper = new MyCallDBHelper(context);
        // Joins each rating to its call and, through a left join, to that call's readings, so a
        // call without a readings row still yields a row with null reading columns. created_at is
        // renamed rating_time so ContactServer can move the upload mark. The mark is compared as
        // text; the "" default before any upload lets every non-empty created_at through. Rows are
        // ordered by feedback id, so the batch keeps the order in which ratings were made.
        Cursor c = dbHelper.getReadableDatabase().rawQuery("select p.*, c.start_time, c.end_time, c.duration,"
                + " f.rating, f.in_out, f.call_drop, f.extra_data, f.other_text, f.created_at as rating_time"
                + " from feedback f join calls c on f.call_id = c.id left join phone_data p on c.data_id = p.id"
                + " where f.created_at > ? order by f.id",
                new String[]{getSharedPrefs(context, LAST_UPLOADED_RATING_TIME, "")});
        List<FeedBackDto> feedbacks = new ArrayList<>();
        while (c.moveToNext()) {
            FeedBackDto dto = new FeedBackDto();
            // Every column named here must be in the result, or getColumnIndexOrThrow throws; the
            // p.* part supplies all the reading columns.
            dto.setStart_celId(text(c, DataEntry.START_CELL_ID));
            dto.setEnd_cellId(text(c, DataEntry.END_CELL_ID));
            dto.setStart_mcc(text(c, DataEntry.START_MCC));
            dto.setEnd_mcc(text(c, DataEntry.END_MCC));
            dto.setStart_mnc(text(c, DataEntry.START_MNC));
            dto.setEnd_mnc(text(c, DataEntry.END_MNC));
            dto.setStart_lac(text(c, DataEntry.START_LAC));
            dto.setEnd_lac(text(c, DataEntry.END_LAC));
            dto.setStart_operator_name(text(c, DataEntry.START_OP_NAME));
            dto.setEnd_operator_name(text(c, DataEntry.END_OP_NAME));
            dto.setStart_signal_strength(text(c, DataEntry.START_SIGNAL));
            dto.setEnd_signal_strength(text(c, DataEntry.END_SIGNAL));
            dto.setAverage_signal_strength(text(c, DataEntry.AVG_CELL_SIGNAL));
            dto.setStart_cell_signal_strength(text(c, DataEntry.START_CELL_SIGNAL));
            dto.setEnd_cell_signal_strength(text(c, DataEntry.END_CELL_SIGNAL));
            dto.setStart_time_of_call(text(c, CallEntry.START_TIME));
            dto.setEnd_time_of_call(text(c, CallEntry.END_TIME));
            dto.setCall_duration(text(c, CallEntry.DURATION));
            dto.setCall_drop(text(c, FeedbackEntry.CALL_DROP));
            dto.setNetwork_type(text(c, DataEntry.NETWORK_TYPE));
            dto.setPhone_type(text(c, DataEntry.PHONE_TYPE));
            dto.setRating(text(c, FeedbackEntry.RATING));
            String inOut = text(c, FeedbackEntry.IN_OUT);
            // An empty or null in_out becomes null in the JSON rather than 0, while non-numeric
            // text throws NumberFormatException.
            dto.setIn_out(TextUtils.isEmpty(inOut) ? null : Integer.valueOf(inOut));
            // Read through the alias given in the query.
            dto.setRating_time(text(c, "rating_time"));
            dto.setDeviceId(text(c, DataEntry.DEVICE_ID));
            dto.setDevice_model(text(c, DataEntry.DEVICE_MODEL));
            dto.setDevice_manufacturer(text(c, DataEntry.DEVICE_MANUFACTURER));
            dto.setStart_lon(text(c, DataEntry.START_LONGITUDE));
            dto.setEnd_lon(text(c, DataEntry.END_LONGITUDE));
            dto.setStart_lat(text(c, DataEntry.START_LATITUDE));
            dto.setEnd_lat(text(c, DataEntry.END_LATITUDE));
            dto.setStart_cdma_lon(text(c, DataEntry.START_CDMA_LONGITUDE));
            dto.setEnd_cdma_lon(text(c, DataEntry.END_CDMA_LONGITUDE));
            dto.setStart_cdma_lat(text(c, DataEntry.START_CDMA_LATITUDE));
            dto.setEnd_cdma_lat(text(c, DataEntry.END_CDMA_LATITUDE));
            dto.setIs_dual(bool(c, DataEntry.IS_DUAL_SIM));
            dto.setIs_roaming(bool(c, DataEntry.IS_ROAMING));
            dto.setIs_network_roaming(bool(c, DataEntry.IS_NETWORK_ROAMING));
            dto.setAltitude(text(c, DataEntry.ALTITUDE));
            dto.setSpeed(text(c, DataEntry.SPEED));
            dto.setOs_version(text(c, DataEntry.OS));
            dto.setComment(text(c, FeedbackEntry.OTHER_TEXT));
            dto.setAdditional_info(text(c, FeedbackEntry.EXTRA_DATA));
            feedbacks.add(dto);
        }
        c.close();
        dbHelper.close();
        // Returning null rather than an empty array tells the caller there is nothing to upload.
        if (feedbacks.isEmpty()) {
            return null;
        }
        try {
            // Gson writes the list, and the text is parsed into a JSONArray so ContactServer can
            // read rating_time from each element.
            return new JSONArray(new Gson().toJson(feedbacks));
        } catch (JSONException e) {
            // Rethrown unchecked so this method declares no JSONException.
            throw new IllegalStateException(e);
        }
    }

    private static String text(Cursor cursor, String column) {
        // A null column gives null.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static Boolean bool(Cursor cursor, String column) {
        String value = text(cursor, column);
        // Boolean.valueOf gives true only for "true" in any case, so "1" gives false; empty or
        // null gives null.
        return TextUtils.isEmpty(value) ? null : Boolean.valueOf(value);
    }

    /**
     * The reminder to rate recent calls; a tap opens the call list.
     */
    public static void generateNotification(Context context) {
        // The reminder has no tag, and a tap opens MainActivity.
        notify(context, null, REMINDER_ID, context.getString(R.string.reminder_title),
                context.getString(R.string.reminder_text), new Intent(context, MainActivity.class));
    }

    /**
     * A pushed message; a tap opens its link, or the call list when it has none.
     */
    public static void generateNotification(Context context, String body, String tag, Uri link) {
        // With a link, ACTION_VIEW lets the system choose the app that opens it.
        Intent intent = link == null ? new Intent(context, MainActivity.class) : new Intent(Intent.ACTION_VIEW, link);
        notify(context, tag, MESSAGE_ID, context.getString(R.string.app_name), body, intent);
    }

    private static void notify(Context context, String tag, int id, String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting an activity from a context that is not an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later require pending intents to state mutability, and FLAG_IMMUTABLE
            // exists from API 23.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its settings unchanged, so this can
            // run before every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification once it is tapped. Using the id as request code
        // keeps the reminder and message intents apart under FLAG_UPDATE_CURRENT.
        builder.setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        // Notifications are keyed by tag and id together, so messages with different tags are
        // shown side by side.
        manager.notify(tag, id, builder.build());
    }

    public static void openHelpScreens(View view, Context context) {
        // Started in a new task because the context may not be an activity.
        context.startActivity(new Intent(context, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shows the text that belongs to the tapped about or privacy item in a dialog.
     */
    public static void showTextView(View view, Context context) {
        // pp_text is shown for any view other than the two ids checked below.
        int text = R.string.pp_text;
        if (view.getId() == R.id.about_trai) {
            text = R.string.about_trai_text;
        } else if (view.getId() == R.id.about_app) {
            text = R.string.about_app_text;
        }
        // The title is the tapped view's own text, so the view must be a TextView or the cast
        // fails.
        new AlertDialog.Builder(context)
                .setTitle(((TextView) view).getText())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
