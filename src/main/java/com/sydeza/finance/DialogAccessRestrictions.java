/*
 * Builds an AlertDialog with two switches and an owner spinner, taking its starting values from
 * the fragment arguments set by newInstance. The spinner lists the users from
 * DataBase.GetUsers(true) in that order and preselects the one whose ID equals the given owner. On
 * the positive button, the checked flags and the selected user's ID go to the listener set through
 * setOnAccessRestrictionsSetListener. The negative button only closes the dialog.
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;

/**
 * Read-only and hidden flags and the owner of an entry. The owner is chosen among the users of the
 * base. The values reach the listener only when the positive button is pressed.
 */
public class DialogAccessRestrictions extends AppCompatDialogFragment {
    private CompoundButton mReadOnlyView;
    private CompoundButton mHiddenView;
    private Spinner mOwnerView;
    /**
     * Lets the positive button map the spinner position back to a user ID; index i here matches
     * names[i] in the adapter.
     */
    private User[] mUsers;

    static DialogAccessRestrictions newInstance(boolean readOnly, boolean hidden, long ownerID) {
        DialogAccessRestrictions fragment = new DialogAccessRestrictions();
        Bundle args = new Bundle();
        args.putBoolean("ReadOnly", readOnly);
        args.putBoolean("Hidden", hidden);
        args.putLong("OwnerID", ownerID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the listener, a plain field, across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedState) {
        View v = View.inflate(getContext(), R.layout.dialog_access_restrictions, null);
        mReadOnlyView = v.findViewById(R.id.read_only);
        mHiddenView = v.findViewById(R.id.hidden);
        mOwnerView = v.findViewById(R.id.owner);
        mReadOnlyView.setChecked(getArguments().getBoolean("ReadOnly"));
        mHiddenView.setChecked(getArguments().getBoolean("Hidden"));

        mUsers = DataBase.GetUsers(true);
        String[] names = new String[mUsers.length];
        // Stays 0, the first user, when the given owner matches no user; if IDs repeat, the last
        // match wins.
        int selected = 0;
        for (int index = 0; index < mUsers.length; index++) {
            names[index] = mUsers[index].Name;
            if (mUsers[index].ID() == getArguments().getLong("OwnerID"))
                selected = index;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOwnerView.setAdapter(adapter);
        mOwnerView.setSelection(selected);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(R.string.loc_90212);
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Without users the owner stays as it was.
                int position = mOwnerView.getSelectedItemPosition();
                // An empty spinner reports position -1 (INVALID_POSITION), and the range check
                // turns that into the owner from the arguments.
                long owner = (position >= 0 && position < mUsers.length) ?
                        mUsers[position].ID() : getArguments().getLong("OwnerID");
                // With no listener set, the choice is dropped.
                if (mListener != null)
                    mListener.OnAccessRestrictionsSet(mReadOnlyView.isChecked(), mHiddenView.isChecked(), owner);
            }
        });
        builder.setNegativeButton(R.string.loc_2, null);
        return builder.create();
    }

    /**
     * Not part of the arguments, so a fragment rebuilt from saved state rather than retained has a
     * null listener until the host sets it again.
     */
    private OnAccessRestrictionsSetListener mListener;

    public interface OnAccessRestrictionsSetListener {
        void OnAccessRestrictionsSet(boolean readonly, boolean hidden, long owner);
    }

    /**
     * The host calls this after newInstance, because newInstance does not take a listener.
     */
    public void setOnAccessRestrictionsSetListener(OnAccessRestrictionsSetListener listener) {
        mListener = listener;
    }
}
