/*
 * Builds the call list page: a ListView backed by a CallListAdapter, which is also published
 * through a static field so that CallReceiver can push new call ids into it. A plain tap on a
 * selectable row rates that one call. A long press starts a multi-select action mode in which only
 * selectable rows stay checked, and its single menu item rates every checked row at once. Both
 * paths end in rate, which reads ids and names by position and hands them to RatingActivity before
 * starting it.
 */
package com.zenvavex.mycall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvavex.mycall.helpers.CallListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored calls. A long press starts selecting unrated calls, which are then rated together.
 */
public class CallListFragment extends Fragment {

    /**
     * Static so that CallReceiver can reach the adapter of the current view. It is null until a
     * view is first created, and each new view replaces it.
     */
    public static CallListAdapter callListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView listView = new ListView(getContext());
        // rated rows draw their stars in white
        listView.setBackgroundResource(R.color.background_blue);
        callListAdapter = new CallListAdapter(getContext());
        listView.setAdapter(callListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on rows the adapter reports as not selectable open nothing.
                if (callListAdapter.isSelectable(position)) {
                    rate(new int[]{position});
                }
            }
        });
        // In this mode a long press starts the action mode below instead of simply checking rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // A row that can't be selected is unchecked again at once, so it never enters the
                // adapter's selection.
                if (checked && !callListAdapter.isSelectable(position)) {
                    listView.setItemChecked(position, false);
                    return;
                }
                callListAdapter.selectView(position, checked);
                // Unchecking the last row ends the action mode, and onDestroyActionMode then
                // clears the adapter's selection.
                if (callListAdapter.getSelectedIds().size() == 0) {
                    mode.finish();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(R.string.rate_selected).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False because the menu built in onCreateActionMode never changes.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The keys of the sparse array are taken as the row positions; their values are
                // not read.
                SparseBooleanArray selected = callListAdapter.getSelectedIds();
                int[] positions = new int[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    positions[i] = selected.keyAt(i);
                }
                rate(positions);
                // Finishing after rating runs onDestroyActionMode, which clears the selection.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callListAdapter.removeSelection();
            }
        });
        return listView;
    }

    /**
     * Opens the rating popup for the calls at these positions, without its auto-close.
     */
    private void rate(int[] positions) {
        // ids and names are parallel: entry i of each belongs to positions[i], and the name comes
        // from the row map's "name" key.
        long[] ids = new long[positions.length];
        List<String> names = new ArrayList<>();
        for (int i = 0; i < positions.length; i++) {
            ids[i] = callListAdapter.getItemId(positions[i]);
            names.add(callListAdapter.getItem(positions[i]).get("name"));
        }
        // Passes the fixed value -1111 as the second argument, where CallReceiver passes the
        // location speed.
        RatingActivity.setCallIds(ids, -1111, names.toArray(new String[0]));
        startActivity(new Intent(getContext(), RatingActivity.class));
    }
}
