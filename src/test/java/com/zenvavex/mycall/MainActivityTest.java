/*
 * Launches MainActivity once and checks what it sets up at start: a two-page pager holding the
 * call list and the settings page, a runtime permission request that includes reading the call
 * log, and a single sync account of the app's type. That account syncs automatically and has a
 * periodic sync on the content authority.
 */
package com.zenvavex.mycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothPagesAsksPermissionsAndSetsUpSync() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // After the switch to page 1, the fragment list is expected to hold the call list at index
        // 0 and the settings page at index 1.
        pager.setCurrentItem(1);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof CallListFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof SettingsFragment);

        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALL_LOG));

        Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.sync_account_type));
        assertEquals(1, accounts.length);
        String authority = activity.getString(R.string.content_authority);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], authority));
        // Periodic sync periods are given in seconds, so 86400 is one day.
        assertEquals(86400, ContentResolver.getPeriodicSyncs(accounts[0], authority).get(0).period);
    }
}
