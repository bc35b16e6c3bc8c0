/*
 * Lets the user change the hour and minute of a given date while keeping its day. All calendar
 * work is done in GMT. newInstance splits the date into GMT fields in the arguments, and onCreate
 * reads them back, taking the hour and minute from saved state when the fragment is restored.
 * onTimeSet rebuilds a GMT Date from the stored day plus the picked time and passes it to the
 * listener.
 */
package com.sydeza.finance;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DialogTimePicker extends AppCompatDialogFragment implements TimePickerDialog.OnTimeSetListener {
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    static DialogTimePicker newInstance(Date date) {
        DialogTimePicker fragment = new DialogTimePicker();
        // Using GMT here and in onTimeSet keeps the fields consistent. A Date at 23:30 GMT yields
        // hour 23 whatever the device time zone is, and is rebuilt the same way.
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        gmt.setTime(date);
        Bundle args = new Bundle();
        args.putInt("Year", gmt.get(Calendar.YEAR));
        args.putInt("Month", gmt.get(Calendar.MONTH));
        args.putInt("Day", gmt.get(Calendar.DAY_OF_MONTH));
        args.putInt("Hour", gmt.get(Calendar.HOUR_OF_DAY));
        args.putInt("Minute", gmt.get(Calendar.MINUTE));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mYear = getArguments().getInt("Year");
        mMonth = getArguments().getInt("Month");
        mDay = getArguments().getInt("Day");
        // Year, month and day always come from the arguments; only the hour and minute can come
        // from saved state.
        if (savedInstanceState == null) {
            mHour = getArguments().getInt("Hour");
            mMinute = getArguments().getInt("Minute");
        } else {
            mHour = savedInstanceState.getInt("Hour");
            mMinute = savedInstanceState.getInt("Minute");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Hour", mHour);
        outState.putInt("Minute", mMinute);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedState) {
        // The final true selects the 24-hour picker layout.
        return new TimePickerDialog(getActivity(), this, mHour, mMinute, true);
    }

    private OnTimeSetListener mListener;

    public interface OnTimeSetListener {
        void onTimeSet(Date date);
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        // clear() resets every field first, so seconds and milliseconds come out as zero; picking
        // 14:05 gives exactly 14:05:00.000 GMT on the stored day.
        gmt.clear();
        gmt.set(mYear, mMonth, mDay, hourOfDay, minute);
        Date date = gmt.getTime();
        // Without a listener the picked time is discarded.
        if (mListener != null)
            mListener.onTimeSet(date);
    }
}
