/*
 * Defines the names used for the app's SQLite store and the content URIs that address it: one
 * authority, a base URI and one nested class per table. Each nested class holds a path, a MIME
 * type string, a table name, column names and a helper that appends a row id to the table URI.
 * MyCallDBHelper builds its CREATE and ALTER statements from these constants. Renaming a column
 * here changes the schema only of newly created databases, not of ones already on a device.
 */
package com.zenvavex.mycall.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class MyCallDBContract {

    /**
     * Shared by BASE_CONTENT_URI and by every MIME type string below, so all of them change
     * together if this value changes.
     */
    public static final String CONTENT_AUTHORITY = "com.zenvavex.mycall";

    // content://com.zenvavex.mycall/
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Each PATH_ constant is one segment appended to BASE_CONTENT_URI, giving the phone_data,
     * calls and feedback URIs in the nested classes.
     */
    public static final String PATH_DATA = "phone_data";
    public static final String PATH_CALLS = "calls";
    public static final String PATH_FEEDBACK = "feedback";


    //content://com.zenvavex.mycall/phone_data/
    public static final class DataEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DATA).build();
        /**
         * This evaluates to "vnd.android.cursor.item/com.zenvavex.mycall/phone_data".
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"+CONTENT_AUTHORITY +"/"+PATH_DATA;
        public static final String TABLE_NAME = "phone_data";

        /**
         * The tables use their own key column "id". The _ID constant inherited from BaseColumns
         * names "_id", which none of the tables created by MyCallDBHelper has.
         */
        public static final String ID = "id";
        public static final String START_CELL_ID = "start_cell_id";
        public static final String END_CELL_ID = "end_cell_id";
        public static final String START_MCC = "start_mcc";
        public static final String END_MCC = "end_mcc";
        public static final String START_MNC = "start_mnc";
        public static final String END_MNC = "end_mnc";
        public static final String START_LAC = "start_lac";
        public static final String END_LAC = "end_lac";
        public static final String START_OP_NAME = "start_op_name";
        public static final String END_OP_NAME = "end_op_name";
        public static final String START_SIGNAL = "start_signal";
        public static final String END_SIGNAL = "end_signal";
        public static final String AVG_CELL_SIGNAL = "avg_cell_signal";
        public static final String CREATED_AT = "created_at";

        public static final String DEVICE_ID = "device_id";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";

        public static final String START_CELL_SIGNAL = "start_cell_signal";
        public static final String END_CELL_SIGNAL = "end_cell_signal";
        public static final String NETWORK_TYPE = "network_type";
        public static final String PHONE_TYPE = "phone_type";
        public static final String START_LONGITUDE = "start_longitude";
        public static final String START_LATITUDE = "start_latitude";
        public static final String END_LONGITUDE = "end_longitude";
        public static final String END_LATITUDE = "end_latitude";
        public static final String IS_DUAL_SIM = "is_dual_sim";
        public static final String ALTITUDE = "altitude";
        public static final String SPEED = "speed";
        public static final String OS = "os";
        public static final String IS_ROAMING = "is_roaming";
        public static final String IS_NETWORK_ROAMING = "is_network_roaming";
        //version 7 added
        public static final String START_CDMA_LONGITUDE = "start_cdma_longitude";
        public static final String START_CDMA_LATITUDE = "start_cdma_latitude";
        public static final String END_CDMA_LONGITUDE = "end_cdma_longitude";
        public static final String END_CDMA_LATITUDE = "end_cdma_latitude";



        public static Uri buildDatawithId(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    public static final class CallEntry implements BaseColumns {

        //content://com.zenvavex.mycall/calls/
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CALLS).build();
        /**
         * Unlike the item types of the other two entries, this MIME string uses the
         * vnd.android.cursor.dir prefix, which stands for a set of rows.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"+CONTENT_AUTHORITY +"/"+PATH_CALLS;
        public static final String TABLE_NAME = "calls";

        public static final String ID = "id";
        public static final String CALL_DIRECTION= "call_direction";
        public static final String CALLER_NAME = "name";
        public static final String CALLER_NUM = "number";
        public static final String DURATION = "duration";
        public static final String END_TIME = "end_time";
        public static final String START_TIME = "start_time";
        public static final String CREATED_AT = "created_at";
        /**
         * Declared TEXT in the calls table by MyCallDBHelper, so any id written here is kept as
         * text, unlike the INTEGER id columns.
         */
        public static final String DATA_ID = "data_id";

        public static Uri buildCallwithId(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

    }

    public static final class FeedbackEntry implements BaseColumns {

        //content://com.zenvavex.mycall/feedback/
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FEEDBACK).build();
        /**
         * An item-level type; together with buildFeedbackwithId it stands for one feedback row
         * addressed by its id.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"+CONTENT_AUTHORITY +"/"+PATH_FEEDBACK;
        public static final String TABLE_NAME = "feedback";

        public static final String ID = "id";
        public static final String CREATED_AT = "created_at";
        public static final String IN_OUT = "in_out";
        public static final String CALL_ID = "call_id";
        public static final String RATING = "rating";
        public static final String CALL_DROP = "call_drop";
        /**
         * EXTRA_DATA and OTHER_TEXT are also added by the version 6 and version 8 upgrade steps in
         * MyCallDBHelper, which give them a DEFAULT, so rows that existed before those upgrades
         * get the default instead of NULL.
         */
        public static final String EXTRA_DATA = "extra_data";
        public static final String OTHER_TEXT = "other_text";

        public static Uri buildFeedbackwithId(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

    }
}
