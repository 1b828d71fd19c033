/*
 * Creates and migrates the SQLite file mycall.db, which holds three tables named through
 * MyCallDBContract: phone_data, calls and feedback. SQLiteOpenHelper calls onCreate when the file
 * does not exist and onUpgrade when the stored version is lower than DATABASE_VERSION. A fresh
 * install therefore gets every column from the CREATE strings, while an older install reaches the
 * same shape through the ALTER strings. The two paths must stay in step, or installs end up with
 * different schemas.
 */
package com.zenvavex.mycall.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyCallDBHelper extends SQLiteOpenHelper {

    /**
     * Currently 8. A device still on schema 5 gets onUpgrade(db, 5, 8) on its next open, while a
     * new install runs onCreate and is stamped 8 directly.
     */
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "mycall.db";

    /**
     * Already lists every column that the version 2 to 8 ALTER statements add, so a new database
     * needs no upgrade steps; running those ALTERs on it would fail with a duplicate column error.
     * The closing UNIQUE(id) ON CONFLICT REPLACE makes an insert that reuses an existing id delete
     * the old row and store the new one instead of failing.
     */
    final String SQL_CREATE_DATA_TABLE = "CREATE TABLE " + MyCallDBContract.DataEntry.TABLE_NAME + " (" +
            MyCallDBContract.DataEntry.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

            MyCallDBContract.DataEntry.AVG_CELL_SIGNAL + " TEXT, " +
            MyCallDBContract.DataEntry.CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +

            MyCallDBContract.DataEntry.DEVICE_ID + " TEXT, " +
            MyCallDBContract.DataEntry.DEVICE_MANUFACTURER + " TEXT, " +
            MyCallDBContract.DataEntry.DEVICE_MODEL + " TEXT, " +

            MyCallDBContract.DataEntry.END_CELL_ID + " TEXT, " +
            MyCallDBContract.DataEntry.END_CELL_SIGNAL + " TEXT, " +
            MyCallDBContract.DataEntry.END_LAC + " TEXT, " +
            MyCallDBContract.DataEntry.END_LATITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.END_LONGITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.END_MCC + " TEXT, " +
            MyCallDBContract.DataEntry.END_MNC + " TEXT, " +
            MyCallDBContract.DataEntry.END_OP_NAME + " TEXT, " +
            MyCallDBContract.DataEntry.END_SIGNAL + " TEXT, "+

            MyCallDBContract.DataEntry.NETWORK_TYPE + " TEXT, " +
            MyCallDBContract.DataEntry.PHONE_TYPE + " TEXT, " +

            MyCallDBContract.DataEntry.START_CELL_ID + " TEXT, " +
            MyCallDBContract.DataEntry.START_LAC + " TEXT, " +
            MyCallDBContract.DataEntry.START_CELL_SIGNAL + " TEXT, " +
            MyCallDBContract.DataEntry.START_LATITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.START_LONGITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.START_MCC + " TEXT, " +
            MyCallDBContract.DataEntry.START_MNC + " TEXT, " +
            MyCallDBContract.DataEntry.START_OP_NAME + " TEXT, " +
            MyCallDBContract.DataEntry.START_SIGNAL + " TEXT, " +
            MyCallDBContract.DataEntry.IS_DUAL_SIM + " TEXT, " +
            MyCallDBContract.DataEntry.ALTITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.SPEED + " TEXT, " +
            MyCallDBContract.DataEntry.OS + " TEXT, " +
            MyCallDBContract.DataEntry.IS_NETWORK_ROAMING + " TEXT, " +
            MyCallDBContract.DataEntry.IS_ROAMING + " TEXT, " +
            MyCallDBContract.DataEntry.START_CDMA_LATITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.START_CDMA_LONGITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.END_CDMA_LATITUDE + " TEXT, " +
            MyCallDBContract.DataEntry.END_CDMA_LONGITUDE + " TEXT, " +



            /* Unique - Group Violations */
            "UNIQUE (" + MyCallDBContract.DataEntry.ID +
            ") ON CONFLICT REPLACE);";


    /**
     * Every column except id and created_at is TEXT, so durations and times are stored and sorted
     * as strings: "9" sorts after "10". The same UNIQUE ... ON CONFLICT REPLACE rule applies, so
     * re-inserting an existing id replaces that call row.
     */
    final String SQL_CREATE_CALL_LOG_TABLE = "CREATE TABLE "+MyCallDBContract.CallEntry.TABLE_NAME + " (" +
            MyCallDBContract.CallEntry.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
            MyCallDBContract.CallEntry.CALL_DIRECTION + " TEXT, "+
            MyCallDBContract.CallEntry.CALLER_NUM + " TEXT, "+
            MyCallDBContract.CallEntry.CALLER_NAME + " TEXT, "+
            MyCallDBContract.CallEntry.DURATION + " TEXT, "+
            MyCallDBContract.CallEntry.END_TIME + " TEXT, "+
            MyCallDBContract.CallEntry.START_TIME + " TEXT, "+
            MyCallDBContract.CallEntry.CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, "+
            MyCallDBContract.CallEntry.DATA_ID + " TEXT, "+

            " FOREIGN KEY ("+MyCallDBContract.CallEntry.ID+") REFERENCES "+MyCallDBContract.DataEntry.TABLE_NAME + "("+MyCallDBContract.DataEntry.ID+")"
            +
            /* Unique - Group Violations */
            "UNIQUE ("+ MyCallDBContract.CallEntry.ID +
            ") ON CONFLICT REPLACE);";


    /**
     * When an insert omits created_at, SQLite fills it with the current UTC time in YYYY-MM-DD
     * HH:MM:SS form. call_drop, extra_data and other_text are already here, so a new database
     * needs none of the version 4, 6 and 8 upgrades.
     */
    final String SQL_CREATE_FEEDBACK_TABLE = "CREATE TABLE "+MyCallDBContract.FeedbackEntry.TABLE_NAME + " (" +
            MyCallDBContract.FeedbackEntry.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
            MyCallDBContract.FeedbackEntry.CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, "+
            MyCallDBContract.FeedbackEntry.IN_OUT + " TEXT, "+
            MyCallDBContract.FeedbackEntry.RATING + " TEXT, "+
            MyCallDBContract.FeedbackEntry.CALL_DROP + " TEXT, "+
            MyCallDBContract.FeedbackEntry.CALL_ID+ " TEXT, "+
            MyCallDBContract.FeedbackEntry.EXTRA_DATA+ " TEXT, "+
            MyCallDBContract.FeedbackEntry.OTHER_TEXT + " TEXT, "+


            " FOREIGN KEY ("+MyCallDBContract.FeedbackEntry.ID+") REFERENCES "+MyCallDBContract.CallEntry.TABLE_NAME + "("+MyCallDBContract.CallEntry.ID+")"
            +
            /* Unique - Group Violations */
            "UNIQUE (" + MyCallDBContract.FeedbackEntry.ID +
            ") ON CONFLICT REPLACE);";



    /**
     * Each ALTER string adds exactly one column, because SQLite's ALTER TABLE ... ADD takes one
     * column per statement; related columns are therefore separate strings run one after another.
     */
    final String ADD_IS_DUAL_SIM_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
            " ADD " + MyCallDBContract.DataEntry.IS_DUAL_SIM + " TEXT";

    final String ADD_ALTITUDE_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
            " ADD " + MyCallDBContract.DataEntry.ALTITUDE + " TEXT";

    final String ADD_SPEED_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.SPEED + " TEXT";

    final String ADD_OS_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.OS + " TEXT";

    final String ADD_CALL_DROP_COLUMN =
            "ALTER TABLE " + MyCallDBContract.FeedbackEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.FeedbackEntry.CALL_DROP + " TEXT";

    final String ADD_IS_ROAMING_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.IS_ROAMING + " TEXT";

    final String ADD_IS_NETWORK_ROAMING_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.IS_NETWORK_ROAMING + " TEXT";

    /**
     * Unlike the earlier additions, this one and every later ALTER string carry a DEFAULT, so rows
     * that existed before the upgrade read the default in the new column. The columns from
     * ADD_IS_DUAL_SIM_COLUMN through ADD_IS_NETWORK_ROAMING_COLUMN are NULL on old rows.
     */
    final String ADD_EXTRA_DATA_COLUMN =
            "ALTER TABLE " + MyCallDBContract.FeedbackEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.FeedbackEntry.EXTRA_DATA  + " TEXT DEFAULT \"\"";


    final String ADD_CDMA_START_LAT_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.START_CDMA_LATITUDE  + " TEXT DEFAULT \"\"";

    final String ADD_CDMA_START_LONG_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.START_CDMA_LONGITUDE + " TEXT DEFAULT \"\"";

    final String ADD_CDMA_END_LAT_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.END_CDMA_LATITUDE  + " TEXT DEFAULT \"\"";

    final String ADD_CDMA_END_LONG_COLUMN =
            "ALTER TABLE " + MyCallDBContract.DataEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.DataEntry.END_CDMA_LONGITUDE + " TEXT DEFAULT \"\"";

    final String ADD_OTHER_TEXT_COLUMN =
            "ALTER TABLE " + MyCallDBContract.FeedbackEntry.TABLE_NAME  +
                    " ADD " + MyCallDBContract.FeedbackEntry.OTHER_TEXT  + " TEXT DEFAULT \"\"";


    /**
     * Only records the file name and version. The file is opened, and onCreate or onUpgrade runs,
     * on the first getReadableDatabase or getWritableDatabase call rather than here.
     */
    public MyCallDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Logs each CREATE statement under the tag "sql-statments" before it runs, so the exact
        // generated SQL can be checked in logcat.
        Log.d("sql-statments",SQL_CREATE_DATA_TABLE);
        Log.d("sql-statments",SQL_CREATE_CALL_LOG_TABLE);
        Log.d("sql-statments",SQL_CREATE_FEEDBACK_TABLE);

        // SQLiteOpenHelper runs onCreate inside a transaction, so if any of the three statements
        // throws, no table is kept and the version is not recorded.
        sqLiteDatabase.execSQL(SQL_CREATE_DATA_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_CALL_LOG_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_FEEDBACK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each block below runs only when its version lies in the range (oldVersion, newVersion],
        // so the steps form a cumulative ladder. Upgrading from 5 to 8 runs the 6, 7 and 8 blocks,
        // adding extra_data, the four CDMA columns and other_text. Upgrading from 1 runs all seven
        // blocks in ascending order.
        if (newVersion > oldVersion) {
            if (newVersion >= 2 && oldVersion < 2) {
                sqLiteDatabase.execSQL(ADD_IS_DUAL_SIM_COLUMN);
            }
            if (newVersion >= 3 && oldVersion < 3) {
                sqLiteDatabase.execSQL(ADD_ALTITUDE_COLUMN);
                sqLiteDatabase.execSQL(ADD_SPEED_COLUMN);
                sqLiteDatabase.execSQL(ADD_OS_COLUMN);
            }
            if (newVersion >= 4 && oldVersion < 4) {
                sqLiteDatabase.execSQL(ADD_CALL_DROP_COLUMN);
            }
            if (newVersion >= 5 && oldVersion < 5) {
                sqLiteDatabase.execSQL(ADD_IS_NETWORK_ROAMING_COLUMN);
                sqLiteDatabase.execSQL(ADD_IS_ROAMING_COLUMN);
            }
            if (newVersion >= 6 && oldVersion < 6) {
                sqLiteDatabase.execSQL(ADD_EXTRA_DATA_COLUMN);
            }
            // The four CDMA columns do not depend on each other, so their order within this step
            // does not matter.
            if (newVersion >= 7 && oldVersion < 7) {
                sqLiteDatabase.execSQL(ADD_CDMA_END_LAT_COLUMN);
                sqLiteDatabase.execSQL(ADD_CDMA_START_LAT_COLUMN);
                sqLiteDatabase.execSQL(ADD_CDMA_END_LONG_COLUMN);
                sqLiteDatabase.execSQL(ADD_CDMA_START_LONG_COLUMN);
            }
            // A future version needs its own block after this one, gated the same way, plus the
            // same column in the matching CREATE string.
            if (newVersion >= 8 && oldVersion < 8) {
                sqLiteDatabase.execSQL(ADD_OTHER_TEXT_COLUMN);
            }
        } else {
            // Drops feedback, then calls, then phone_data, naming each table before the table its
            // foreign key refers to, and then rebuilds all three through onCreate. Every stored
            // row is lost.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + MyCallDBContract.FeedbackEntry.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + MyCallDBContract.CallEntry.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + MyCallDBContract.DataEntry.TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }
}
