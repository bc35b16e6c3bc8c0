/*
 * Shows a dialog where the user picks a start date and then starts SMS parsing. The chosen date is
 * kept in mDate. It starts as DataBase.CurrentDate() on first creation, is restored from saved
 * state after recreation, and is replaced whenever the nested DialogDatePicker reports a new date.
 * Confirming writes that date to the "SMSLastDate" preference first and then starts
 * SmsBroadcastReceiver.ParseSMSTask.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import java.util.Date;

public class DialogParseSMS extends AppCompatDialogFragment {
    TextView mDateText;
    Date mDate;

    /**
     * The argument bundle stays empty, because the only state, the date, is set in onCreateDialog
     * rather than passed in.
     */
    static DialogParseSMS newInstance() {
        DialogParseSMS fragment = new DialogParseSMS();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = View.inflate(getContext(), R.layout.dialog_parse_sms, null);
        //noinspection ConstantConditions
        if (savedInstanceState == null)
            mDate = DataBase.CurrentDate();
        else mDate = new Date(savedInstanceState.getLong("mDate"));
        mDateText = v.findViewById(R.id.begin_date);
        // mDate was just set from either the current date or the saved "mDate" value, so after
        // recreation the label shows the user's earlier choice.
        mDateText.setText(DataBase.FormatDate(mDate));
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current mDate, and its callback updates both the field
                // and the label, so the positive button always uses the latest choice.
                DialogDatePicker dialog = DialogDatePicker.newInstance(mDate);
                dialog.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        mDate = date;
                        mDateText.setText(DataBase.FormatDate(mDate));
                    }
                });
                dialog.show(getFragmentManager(), "datePicker");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(getResources().getString(R.string.loc_76));
        // A null listener means the negative button only dismisses, with no preference write and
        // no parsing.
        builder.setNegativeButton(R.string.loc_2, null);
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The date is stored as epoch milliseconds under "SMSLastDate", and only after
                // that is the parse task created and executed.
                DataBase.Preferences.edit().putLong("SMSLastDate", mDate.getTime()).apply();
                (new SmsBroadcastReceiver.ParseSMSTask(getContext(), null, true)).execute();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "mDate" key that onCreateDialog reads back.
        outState.putLong("mDate", mDate.getTime());
    }
}
