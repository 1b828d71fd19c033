/*
 * Exposes three SQLite tables (calls, phone_data and feedback) to content resolvers under one
 * authority. Each operation turns the incoming URI into a match code with the static UriMatcher,
 * then runs on the table of the same name through the helper created in onCreate. Any URI that
 * doesn't match throws UnsupportedOperationException. Insert, delete and update report their
 * changes with notifyChange on the same URI, and query registers its cursor on that URI, so open
 * cursors learn when their table changes.
 */
package com.zenvavex.mycall.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

/**
 * Content provider for the calls, feedback and phone data tables
 */
public class MyCallProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher; every switch below uses them to pick a table, so they
     * only need to be distinct.
     */
    public static final int CALLS = 100;
    public static final int CALL_FEEDBACK = 101;
    public static final int CALL_DATA = 102;

    // Function that builds a matcher for a given Uri
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    // define a variable to get a reference to our database
    private MyCallDBHelper mOpenHelper;

    // define building the uri that has been linked
    private static UriMatcher buildUriMatcher() {
        // With NO_MATCH as the root code, the bare authority and any unregistered path match
        // nothing, fall to a default branch and throw.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.zenvavex.mycall";

        // Paths are matched exactly and no wildcard pattern is registered, so a URI ending in
        // calls/5 is unknown and throws rather than reaching the calls table.
        matcher.addURI(authority, "calls", CALLS);
        matcher.addURI(authority, "phone_data", CALL_DATA);
        matcher.addURI(authority, "feedback", CALL_FEEDBACK);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // The database is reached only through this helper's getWritableDatabase or
        // getReadableDatabase calls inside each operation.
        mOpenHelper = new MyCallDBHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 only if the delete removes nothing; the default branch throws before it is read.
        int rowsDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            case CALLS: {
                rowsDeleted = mOpenHelper.getWritableDatabase().delete("calls", selection, selectionArgs);
                break;
            }
            case CALL_DATA: {
                rowsDeleted = mOpenHelper.getWritableDatabase().delete("phone_data", selection, selectionArgs);
                break;
            }
            case CALL_FEEDBACK: {
                rowsDeleted = mOpenHelper.getWritableDatabase().delete("feedback", selection, selectionArgs);
                break;
            }
            default:{
                throw new UnsupportedOperationException("Unknown Uri: " + uri);
            }
        }

        // Because a null deletes all rows
        if(selection == null || rowsDeleted != 0 ) {
            getContext().getContentResolver().notifyChange(uri,null);
        }

        return rowsDeleted;
    }

    /**
     * Returns the MIME type of the data at the given Uri
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CALLS: {
                return "vnd.android.cursor.dir/com.zenvavex.mycall/calls";
            }
            case CALL_DATA:{
                return "vnd.android.cursor.dir/com.zenvavex.mycall/phone_data";
            }
            case CALL_FEEDBACK:
                return "vnd.android.cursor.dir/com.zenvavex.mycall/feedback";
            default:
                throw new UnsupportedOperationException("Unknown Uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so only a
        // positive id counts as success.
        long _id = 0;// Database row verifier.
        Uri returnUri = null;

        switch (sUriMatcher.match(uri)) {
            case CALLS: {
                _id = mOpenHelper.getWritableDatabase().insert("calls",null,contentValues);
                // If insert returns 12, the returned URI is built from "12" by the contract's
                // entry class; a failed insert throws, so nothing is notified.
                if (_id > 0) {
                    returnUri = MyCallDBContract.CallEntry.buildCallwithId(String.valueOf(_id));
                }else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case CALL_DATA: {
                _id = mOpenHelper.getWritableDatabase().insert("phone_data",null,contentValues);
                if (_id > 0) {
                    returnUri = MyCallDBContract.DataEntry.buildDatawithId(String.valueOf(_id));
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case CALL_FEEDBACK: {
                _id = mOpenHelper.getWritableDatabase().insert("feedback",null,contentValues);
                if(_id > 0) {
                    returnUri = MyCallDBContract.FeedbackEntry.buildFeedbackwithId(String.valueOf(_id));
                }else{
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:{
                throw new UnsupportedOperationException("Unknown Uri: " + uri);
            }
        }

        // Reached only after a successful insert, because every failure path throws.
        getContext().getContentResolver().notifyChange(uri,null);
        return returnUri;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Always assigned before use, since the default branch throws instead of falling through.
        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            case CALLS: {
                retCursor= mOpenHelper.getReadableDatabase().query("calls"
                        ,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            }
            case CALL_DATA: {
                retCursor= mOpenHelper.getReadableDatabase().query("phone_data"
                        ,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            }
            case CALL_FEEDBACK: {
                retCursor= mOpenHelper.getReadableDatabase().query("feedback"
                        ,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            }
            default:{
                throw new UnsupportedOperationException("Unknown Uri: " + uri);
            }
        }

        // A later notifyChange on this URI from insert, delete or update marks this cursor's
        // content as changed, so its observers can re-query.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;


        // Only the phone_data and feedback URIs are handled here; a calls URI throws.
        switch (sUriMatcher.match(uri)) {
            case CALL_DATA: {
                rowsUpdated = mOpenHelper.getWritableDatabase().update("phone_data",values,selection,selectionArgs);
                break;
            }
            case CALL_FEEDBACK: {
                rowsUpdated = mOpenHelper.getWritableDatabase().update("feedback",values,selection,selectionArgs);
                break;
            }
            default:{
                throw new UnsupportedOperationException("Unknown Uri: " + uri);
            }
        }

        // Unlike delete, an update that changes zero rows never notifies, whatever the selection.
        if(rowsUpdated != 0 ) {
            getContext().getContentResolver().notifyChange(uri,null);
        }
        return rowsUpdated;
    }
}
