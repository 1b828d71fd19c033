/*
 * Launcher that shows two swipeable pages: the call list at position 0 and the settings at
 * position 1. On Android 6.0 and later it asks for the runtime permissions needed by the readings
 * and notifications, and it sets up the sync adapter on every create.
 */
package com.zenvavex.mycall;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenvavex.mycall.sync.SyncAdapter;

/**
 * Launcher: the call list and the settings as two pages.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Requested together at start. CallReceiver checks location and phone state again before each
     * reading that needs them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        // The pager needs an id because FragmentPagerAdapter tags its fragments with it.
        pager.setId(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new CallListFragment() : new SettingsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        setContentView(pager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1. This class has no result callback, so the outcome shows only in
            // later permission checks.
            requestPermissions(PERMISSIONS, 1);
        }
        SyncAdapter.initializeSyncAdapter(this);
    }
}
