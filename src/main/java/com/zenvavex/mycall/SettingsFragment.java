/*
 * Settings page that fills the popup-frequency spinner and restores the rating style, data sync
 * and mute radio groups from shared preferences, then routes later changes back into them.
 * setListeners does this only once the view is inflated, and runs each time the page becomes
 * visible and from onCreateView when the page was already marked visible. Each radio group gets
 * its SettingsChangedListener before its stored choice is checked, so restoring a choice passes
 * through that listener; for the mute group this re-posts the switch back to "never" with the time
 * that remains. Help and the other text views open their content through MyCallHelper.
 */
package com.zenvavex.mycall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvavex.mycall.helpers.MyCallHelper;
import com.zenvavex.mycall.helpers.PopUpTracker;

import java.lang.reflect.Field;

public class SettingsFragment extends Fragment {
    /**
     * Last value passed to setUserVisibleHint; lets onCreateView set up a page that was marked
     * visible before its view existed.
     */
    boolean isVisible;
    View view;

    public SettingsFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            setListeners();
        }
    }

    private void setListeners() {
        if (view != null) {

            Spinner spinner = (Spinner) view.findViewById(R.id.frequency_spinner);
            // 51 entries so positions 0 to 50 are valid: 0 is "Never", 1 is "Always", and 2 to 50
            // show their own number; the position itself is what gets stored as frequency_setting.
            String[] datas = new String[51];
            datas[0] = "Never";
            datas[1] = "Always";
            for (int i = 2; i < 51; i++) {
                datas[i] = i + "";
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, datas);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);

            try {
                // Reaches the spinner's private popup by reflection; where the field is missing or
                // of another type, the catch leaves the default dropdown height.
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                // Get private mPopup member variable and try cast to ListPopupWindow
                ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);

                // Set popupWindow height to 300px
                popupWindow.setHeight(300);
            } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
                // silently fail...
            }

            RadioGroup ratingGroup = (RadioGroup) view.findViewById(R.id.rating_setting_radio);
            RadioGroup dataSyncGroup = (RadioGroup) view.findViewById(R.id.data_sync_setting_radio);
            RadioGroup muteGroup = (RadioGroup) view.findViewById(R.id.mute_setting_radio);
            // One listener serves all three groups and tells them apart by group id; only the mute
            // group needs the muteGroup reference.
            SettingsChangedListener listener = new SettingsChangedListener(getContext(), muteGroup);
            ratingGroup.setOnCheckedChangeListener(listener);
            dataSyncGroup.setOnCheckedChangeListener(listener);
            muteGroup.setOnCheckedChangeListener(listener);


            // With popups enabled the mute group is set to never, and the listener stores the
            // never id, so the mute lookup below reads never as well.
            if (MyCallHelper.getSharedPrefs(getContext(), MyCallHelper.DISABLE_POPUP, MyCallHelper.ENABLE)
                    .equalsIgnoreCase(MyCallHelper.ENABLE)) {
                muteGroup.check(R.id.mute_setting_never);
            }
            int frequency = Integer.parseInt(MyCallHelper.getSharedPrefs(getContext(), "frequency_setting", "5"));
            // Out-of-range stored positions fall back to 5, the same as the default when nothing
            // is stored.
            if (frequency < 0 || frequency > 50) {
                frequency = 5;
            }
            // Positions match stored values directly, e.g. stored "5" selects the item showing 5.
            spinner.setSelection(frequency);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    int frequency = Integer.parseInt(MyCallHelper.getSharedPrefs(getContext(), "frequency_setting", "5"));
                    // Only a real change of position calls PopUpTracker.setPopUpTracker(true);
                    // reselecting the stored position just rewrites the same value.
                    if (frequency != i) {
                        PopUpTracker.setPopUpTracker(true);
                    }
                    MyCallHelper.updateSharedPrefs(getContext(), "frequency_setting", "" + i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            int ratingChecked = MyCallHelper.getSelectedRatingStyle(getContext());
            // Checking the stored id passes through the listener, which writes the same value
            // back.
            if (ratingGroup.getCheckedRadioButtonId() != ratingChecked) {
                ratingGroup.check(ratingChecked);
            }

            int dataSyncChecked = Integer.parseInt(MyCallHelper.getSharedPrefs(getContext(), "" + R.id.data_sync_setting_radio, "" + R.id.pref_auto_upload));
            if (dataSyncGroup.getCheckedRadioButtonId() != dataSyncChecked) {
                dataSyncGroup.check(dataSyncChecked);
            }

            // For a timed mute this check reaches the listener as a restored choice, keeping
            // MUTE_END and re-posting the switch back for the remaining time.
            int muteChecked = Integer.parseInt(MyCallHelper.getSharedPrefs(getContext(), "" + R.id.mute_setting_radio, "" + R.id.mute_setting_never));
            if (muteGroup.getCheckedRadioButtonId() != muteChecked) {
                muteGroup.check(muteChecked);
            }

            TextView helpView = (TextView) view.findViewById(R.id.help);
            helpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyCallHelper.openHelpScreens(v, getContext());
                }
            });

            TextView aboutTrai = (TextView) view.findViewById(R.id.about_trai);

            TextView aboutApp = (TextView) view.findViewById(R.id.about_app);


            TextView pp = (TextView) view.findViewById(R.id.pp);

            openTextView(aboutTrai);
            openTextView(aboutApp);
            openTextView(pp);

        }
    }

    /**
     * Gives one text view a click handler that opens its content through
     * MyCallHelper.showTextView.
     */
    private void openTextView(TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCallHelper.showTextView(v, getContext());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Alpha 200 of 255 leaves the background about 78% opaque.
        view.getBackground().setAlpha(200);
        if (isVisible) {
            setListeners();
        }
        return view;
    }

}
