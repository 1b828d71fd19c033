/*
 * Persists the checked option of each settings radio group it listens to, keyed by the group's id,
 * and turns a timed mute choice into a popup-disable flag plus a scheduled return to "never". A
 * mute of 15 or 30 minutes, 1 or 6 hours stores an absolute end time in MUTE_END and sets
 * DISABLE_POPUP; any other mute option sets it back to ENABLE. The static handler and unmute
 * runnable are shared by every instance, so a listener built for a new view cancels the
 * switch-back posted by the previous one.
 */
package com.zenvavex.mycall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.widget.RadioGroup;

import com.zenvavex.mycall.helpers.MyCallHelper;

class SettingsChangedListener implements RadioGroup.OnCheckedChangeListener {

    private Context mContext;
    private RadioGroup muteGroup;
    /**
     * The pending switch back to "never". Any later mute choice replaces it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last posted switch-back, static so any instance can cancel it; it checks "never" on the
     * group of the instance that created it.
     */
    private static Runnable unmute;

    public SettingsChangedListener(Context mContext, RadioGroup muteGroup) {
        this.mContext = mContext;
        this.muteGroup = muteGroup;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The settings page checks the stored choice again when it shows a new view: that keeps
        // the mute's end.
        boolean restored = ("" + checkedId).equals(MyCallHelper.getSharedPrefs(mContext, "" + group.getId(), ""));
        MyCallHelper.updateSharedPrefs(mContext, "" + group.getId(), "" + checkedId);
        if (group.getId() == R.id.mute_setting_radio) {
            handler.removeCallbacks(unmute);
            // Durations in ms: 15 min = 900000, 30 min = 1800000, 1 h = 3600000, 6 h = 21600000;
            // any other option, never included, leaves 0.
            int time = 0;
            if (checkedId == R.id.mute_setting_15) {
                time = 1000 * 60 * 15;
            } else if (checkedId == R.id.mute_setting_30t) {
                time = 1000 * 60 * 30;
            } else if (checkedId == R.id.mute_setting_1) {
                time = 1000 * 60 * 60;
            } else if (checkedId == R.id.mute_setting_6) {
                time = 1000 * 60 * 60 * 6;
            }
            if (time > 0) {
                // A restored choice keeps its saved end, so coming back 10 minutes into a
                // 30-minute mute leaves 20 minutes rather than a fresh 30.
                if (!restored) {
                    MyCallHelper.updateSharedPrefs(mContext, MyCallHelper.MUTE_END, "" + (System.currentTimeMillis() + time));
                }
                MyCallHelper.updateSharedPrefs(mContext, MyCallHelper.DISABLE_POPUP, MyCallHelper.DISABLE);
                // The delay is measured from the saved end, not from time; an end already past
                // gives a negative delay, which Handler treats as zero, so the unmute runs right
                // away.
                long delay = Long.parseLong(MyCallHelper.getSharedPrefs(mContext, MyCallHelper.MUTE_END, "0")) - System.currentTimeMillis();
                unmute = new Runnable() {
                    @Override
                    public void run() {
                        // Checking never re-enters onCheckedChanged, which stores the never id and
                        // sets DISABLE_POPUP back to ENABLE.
                        muteGroup.check(R.id.mute_setting_never);
                    }
                };
                handler.postDelayed(unmute, delay);
            } else {
                MyCallHelper.updateSharedPrefs(mContext, MyCallHelper.DISABLE_POPUP, MyCallHelper.ENABLE);
            }
        }
    }
}
