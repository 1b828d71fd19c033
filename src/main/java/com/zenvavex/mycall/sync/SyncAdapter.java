/*
 * Runs the app's sync. Each run may post a reminder notification, then uploads pending feedback
 * records when the stored upload preference matches the current network, then deletes old data.
 * The static methods do the setup: initializeSyncAdapter ensures a sync account exists. Creating
 * that account turns on automatic sync, schedules a daily periodic sync and requests an immediate
 * one. The sync framework then calls onPerformSync on its own background thread.
 */
package com.zenvavex.mycall.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zenvavex.mycall.R;
import com.zenvavex.mycall.helpers.ContactServer;
import com.zenvavex.mycall.helpers.MyCallHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    // Sync interval and flex time, in seconds.
    private static final int SYNC_INTERVAL = 60 * 60 * 24;
    /**
     * A third of the 86400-second interval, 28800 seconds.
     */
    private static final int SYNC_FLEXTIME = SYNC_INTERVAL / 3;
    private final String TAG = SyncAdapter.class.getSimpleName();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // The reminder check runs on every sync, before the upload preference is read and whatever
        // it holds.
        notifyUser();
        Log.i(TAG, "Sync started");
        String nm = MyCallHelper.getNetworkAvailable(getContext());
        Boolean allowSync = false;
        // The settings screen stores the checked button's id under the group's id, both as text
        if (MyCallHelper.getSharedPrefs(getContext(), String.valueOf(R.id.data_sync_setting_radio), String.valueOf(R.id.pref_auto_upload)).equalsIgnoreCase(String.valueOf(R.id.pref_auto_upload))) {
            // Auto upload, which is also the default when nothing is stored, allows sync whenever
            // the reported network name is not empty.
            allowSync = !nm.equalsIgnoreCase("");
        } else if (MyCallHelper.getSharedPrefs(getContext(), String.valueOf(R.id.data_sync_setting_radio), "").equalsIgnoreCase(String.valueOf(R.id.pref_wifi_upload)))
            allowSync = nm.equalsIgnoreCase("Wifi");
        else if (MyCallHelper.getSharedPrefs(getContext(), String.valueOf(R.id.data_sync_setting_radio), "").equalsIgnoreCase(String.valueOf(R.id.pref_monthly_upload)))
            allowSync = nm.equalsIgnoreCase("MD");

        if (allowSync) {
            JSONArray feedbacks = MyCallHelper.getFeedBacksToSync(getContext());
            // A null or empty array means nothing is pending, so no request is made.
            if (feedbacks != null && feedbacks.length() > 0) {
                ContactServer server = new ContactServer("feedback", false, getContext());
                server.setFeedbackPayload(feedbacks);
                server.execute();
            }
        } else {
            Log.i(TAG, "Not doing anything as the settings and network state don't match");
        }

        // Old data is deleted whether or not feedback was uploaded.
        MyCallHelper.deleteOldData(getContext());
    }

    private void notifyUser() {
        Date now = new Date(System.currentTimeMillis());
        // The cutoff dt is 48 hours before now, in epoch milliseconds.
        Date yesterday = new Date(now.getTime() - TimeUnit.HOURS.toMillis(48));
        Long dt = yesterday.getTime();
        Boolean flag=false;
        int todayCount=0;
        Cursor cur = MyCallHelper.getAllCalls(getContext());

        if (cur != null) {
            // Only the row count is needed, so the cursor is closed right after reading it.
            todayCount = cur.getCount();
            if(!cur.isClosed()) {
                cur.close();
            }
        }

        // Example: a last rating 50 hours ago plus at least one call row posts a notification,
        // while a rating 10 hours ago posts none.
        if((MyCallHelper.lastRatedTime(getContext()) < dt) && todayCount > 0)
            flag = true;

        if (flag)
            MyCallHelper.generateNotification(getContext());
    }

    /**
     * Call at startup: getSyncAccount creates the account if it is missing, and an immediate sync
     * is then requested every time.
     */
    public static void initializeSyncAdapter(Context context) {
        getSyncAccount(context);
        syncImmediately(context);
    }

    /**
     * Returns the app's sync account, registering it on first use with an empty password and no
     * user data.
     */
    private static Account getSyncAccount(Context context) {
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);

        // Create the account type and default account
        Account newAccount = new Account(
                context.getString(R.string.app_name), context.getString(R.string.sync_account_type));

        // If the password doesn't exist, the account doesn't exist
        if (null == accountManager.getPassword(newAccount)) {

        /*
         * Add the account and account type, no password or user data
         * If successful, return the Account object, otherwise report an error.
         */
            if (!accountManager.addAccountExplicitly(newAccount, "", null)) {
                // Registration failed, so no account is returned and none of the sync setup below
                // runs.
                return null;
            }
            /*
             * If you don't set android:syncable="true" in
             * in your <provider> element in the manifest,
             * then call context.setIsSyncable(account, AUTHORITY, 1)
             * here.
             */

            ContentResolver.setIsSyncable(getSyncAccount(context), context.getString(R.string.content_authority), 1);

            // One-time setup runs only on this creation path, not for an account that already
            // exists.
            onAccountCreated(newAccount, context);
        }
        return newAccount;
    }

    /**
     * Helper method to schedule the sync adapter periodic execution
     */
    private static void configurePeriodicSync(Context context) {
        Account account = getSyncAccount(context);
        String authority = context.getString(R.string.content_authority);

        // SYNC_INTERVAL is in seconds, so this asks for a sync about once a day, with no extras.
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), SYNC_INTERVAL);
    }

    private static void onAccountCreated(Account newAccount, Context context) {
        // Lets the framework start syncs for this account and authority on its own.
        ContentResolver.setSyncAutomatically(newAccount, context.getString(R.string.content_authority), true);

        /*
         * Finally, let's do a sync to get things started
         */
        configurePeriodicSync(context);

        // On first setup this adds to the immediate sync that initializeSyncAdapter also requests.
        syncImmediately(context);
    }

    public static void syncImmediately(Context context) {
        Bundle bundle = new Bundle();
        // Expedited moves the request to the front of the queue, and manual makes it run even when
        // automatic sync is off or backoff applies.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(getSyncAccount(context),
                context.getString(R.string.content_authority), bundle);
    }
}
