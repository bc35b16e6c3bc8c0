/*
 * Labels and moves the date interval kept by DataBase. The arrows step it back or forward, and a
 * tap on the label opens a popup of five period lengths. Every change made here ends in
 * intervalChanged, which redraws the label and then notifies the host. onResume also redraws the
 * label, because the interval lives outside this fragment.
 */
package com.sydeza.finance;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;

/**
 * Shows the base's date interval and moves it. The interval is global to the open base, so the
 * host only reloads its data in onIntervalChanged.
 */
public class FragmentInterval extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Implemented by the host and called after each change made here.
     */
    interface FragmentIntervalListener {
        void onIntervalChanged();
    }

    private FragmentIntervalListener mListener;
    private TextView mIntervalText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_interval, container, false);
        mIntervalText = v.findViewById(R.id.interval);
        mIntervalText.setOnClickListener(this);
        v.findViewById(R.id.button_previous).setOnClickListener(this);
        v.findViewById(R.id.button_next).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen may have moved the interval meanwhile.
        displayData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentIntervalListener)
            mListener = (FragmentIntervalListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_previous:
                DataBase.IntervalPrevious();
                break;
            case R.id.button_next:
                DataBase.IntervalNext();
                break;
            default: {
                // The label offers the period lengths; the item ids are the indexes below.
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.getMenu().add(0, 0, 0, R.string.loc_21012);
                popup.getMenu().add(0, 1, 1, R.string.loc_21011);
                popup.getMenu().add(0, 2, 2, R.string.loc_21013);
                popup.getMenu().add(0, 3, 3, R.string.loc_21014);
                popup.getMenu().add(0, 4, 4, R.string.loc_21015);
                popup.setOnMenuItemClickListener(this);
                popup.show();
                // Returns without notifying, since nothing changes until an item is picked in
                // onMenuItemClick.
                return;
            }
        }
        intervalChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0: DataBase.IntervalSetDay(); break;
            case 1: DataBase.IntervalSetWeek(); break;
            case 2: DataBase.IntervalSetMonth(); break;
            case 3: DataBase.IntervalSetQuarter(); break;
            // Item 4, or any other id, sets a year.
            default: DataBase.IntervalSetYear(); break;
        }
        intervalChanged();
        return true;
    }

    /**
     * Redraws first, so the label is current before the host reloads.
     */
    private void intervalChanged() {
        displayData();
        if (mListener != null)
            mListener.onIntervalChanged();
    }

    private void displayData() {
        // The label is null until onCreateView; a change made before then is drawn later by
        // onResume.
        if (mIntervalText != null)
            mIntervalText.setText(DataBase.FormatInterval(getContext(), DataBase.IntervalBegin(), DataBase.IntervalEnd()));
    }
}
