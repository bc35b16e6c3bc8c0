package com.sydeza.finance;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Picks only a date. Hour and minute stay fixed from the argument date. Both reading and writing
 * use a GMT calendar, as in DialogTimePicker, so the stored wall-clock values are not shifted.
 */
public class DialogDatePicker extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    static DialogDatePicker newInstance(Date date) {
        DialogDatePicker fragment = new DialogDatePicker();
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
        mHour = getArguments().getInt("Hour");
        mMinute = getArguments().getInt("Minute");
        // Only the date parts go into the saved state. The time is always read from the
        // arguments.
        Bundle state = savedInstanceState == null ? getArguments() : savedInstanceState;
        mYear = state.getInt("Year");
        mMonth = state.getInt("Month");
        mDay = state.getInt("Day");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Year", mYear);
        outState.putInt("Month", mMonth);
        outState.putInt("Day", mDay);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedState) {
        return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
    }

    private OnDateSetListener mListener;

    public interface OnDateSetListener {
        void onDateSet(Date date);
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        mListener = listener;
    }

    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        mYear = year;
        mMonth = month;
        mDay = dayOfMonth;
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        gmt.clear();
        gmt.set(year, month, dayOfMonth, mHour, mMinute);
        // If no listener is set, the chosen date is dropped.
        if (mListener != null)
            mListener.onDateSet(gmt.getTime());
    }
}
