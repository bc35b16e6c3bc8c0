/*
 * Builds the loan list, grouped or flat, and passes taps and edits on to the host. The four filter
 * IDs come fixed from the arguments, while the group mode and search text are restored from saved
 * state. Changing either, returning from the edit screen, or creating the activity reruns
 * updateData. updateData filters the loans by amount left, name and IDs, sums grouped loans into
 * group rows in the default currency, and gives the sorted list to the adapter. Each holder shows
 * one row and sends a group tap to onDrillDown or a loan tap to onLoanSelected.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * The loans with what is left of each, filtered by a search text and by a category, family
 * member, payee and project (each with what lies below it). In group modes 1-4 the loans hang
 * under the entries of that kind one level below the filter; a group opens the next level through
 * the host's onDrillDown.
 */
public class FragmentLoans extends Fragment {
    /**
     * Implemented by the host; onDataUpdated follows every return from the edit screen, after this
     * list has reloaded.
     */
    interface FragmentLoansListener {
        void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID);

        void onLoanSelected(long loanID);

        void onDataUpdated();
    }

    /** A loan, or a group of loans (group != null) with the sum left in the default currency. */
    private static class Row {
        Loan loan;
        Category group;
        /**
         * The group's sum left, with credits negated, in the default currency. A plain loan row
         * reads its loan instead.
         */
        double remainder;
    }

    private FragmentLoansListener mListener;
    private int mGroupMode;
    /**
     * Search text, matched case-insensitively inside loan names; an empty text keeps every loan.
     */
    private String mFilter;
    /** Category, family member, payee and project filters, in the group mode order 1-4. */
    private long[] mIDs;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    static FragmentLoans newInstance(String title, int groupMode, String filter, long categoryID, long familyID, long payeeID, long projectID) {
        FragmentLoans f = new FragmentLoans();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("GroupMode", groupMode);
        args.putString("Filter", filter);
        args.putLongArray("IDs", new long[]{categoryID, familyID, payeeID, projectID});
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Group mode and filter prefer saved state because the user changes them; the IDs always
        // come from the arguments.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mGroupMode = state.getInt("GroupMode");
        mFilter = state.getString("Filter", "");
        mIDs = getArguments().getLongArray("IDs");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("GroupMode", mGroupMode);
        outState.putString("Filter", mFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loans, container, false);
        mEmptyView = v.findViewById(android.R.id.empty);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new LoansAdapter());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentLoansListener)
            mListener = (FragmentLoansListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateData();
        // Reloads first, then lets the host refresh whatever depends on the loans.
        if (mListener != null)
            mListener.onDataUpdated();
    }

    /**
     * Reloads only when the text differs by more than letter case. Null counts as empty, so null
     * after an empty filter does nothing.
     */
    public void updateData(String filter) {
        if (filter == null)
            filter = "";
        if (!filter.equalsIgnoreCase(mFilter)) {
            mFilter = filter;
            updateData();
        }
    }

    public void setGroupMode(int groupMode) {
        mGroupMode = groupMode;
        updateData();
    }

    /**
     * Empties the visible list without touching the database or the empty view.
     */
    public void clearData() {
        if (mRecyclerView != null)
            ((LoansAdapter) mRecyclerView.getAdapter()).setData(new ArrayList<Row>());
    }

    /**
     * Presets the new loan with this page's filters; the result comes back through
     * onActivityResult.
     */
    public void addLoan() {
        Intent intent = new Intent(getContext(), ActivityEditLoan.class);
        intent.putExtra("com.sydeza.finance.categoryID", mIDs[0]);
        intent.putExtra("com.sydeza.finance.familyID", mIDs[1]);
        intent.putExtra("com.sydeza.finance.payeeID", mIDs[2]);
        intent.putExtra("com.sydeza.finance.projectID", mIDs[3]);
        startActivityForResult(intent, 0);
    }

    public void updateData() {
        // The host may call this before the view exists (asynchronous commit) or after detaching.
        if (getActivity() == null || mRecyclerView == null)
            return;

        // Defaults to true, so paid-off loans show unless the preference is turned off; the same
        // flag is passed to GetLoans.
        boolean showAll = DataBase.Preferences.getBoolean("com.sydeza.finance.ShowAllLoans", true);
        // Both sides are upper-cased, so "car" matches "Car loan".
        String filter = mFilter.toUpperCase();
        long currencyID = DataBase.GetDefaultCurrencyID();
        LinkedHashMap<Long, Row> groups = new LinkedHashMap<>();
        ArrayList<Row> loans = new ArrayList<>();
        for (Loan loan : DataBase.GetLoans(0, 0, 0, 0, showAll)) {
            // Paid-off loans show only with "show all".
            if (!showAll && Math.abs(loan.Remainder) < 1e-13)
                continue;
            if (!loan.Name.toUpperCase().contains(filter))
                continue;
            long[] ids = {loan.CategoryID, loan.FamilyID, loan.PayeeID, loan.ProjectID};
            boolean match = true;
            // A loan passes a kind when that filter is 0, equals its ID, or GetTopParent returns
            // non-zero for it; one failing kind drops the loan.
            for (int i = 0; i < 4; i++)
                if (mIDs[i] != 0 && ids[i] != mIDs[i] && DataBase.GetTopParent(ids[i], mIDs[i]) == 0)
                    match = false;
            if (!match)
                continue;

            Row row = new Row();
            row.loan = loan;
            // In mode m, slot m-1 of the loan's IDs is mapped against the same filter slot; a
            // result of 0, or a mode outside 1-4, keeps the loan as its own row.
            long groupID = mGroupMode > 0 && mGroupMode <= 4 ? DataBase.GetTopParent(ids[mGroupMode - 1], mIDs[mGroupMode - 1]) : 0;
            if (groupID != 0) {
                // A grouped loan's row is replaced by its group's row, so only ungrouped loans add
                // a row of their own.
                row = groups.get(groupID);
                if (row == null) {
                    row = new Row();
                    row.group = DataBase.GetCategory(groupID);
                    groups.put(groupID, row);
                }
                // Credits count negative. A credit with 500 left and a loan with 200 left, both at
                // rate 1, give the group -300, which is shown in red.
                row.remainder += (loan.IsCredit ? -loan.Remainder : loan.Remainder) * DataBase.GetExRate(loan.CurrencyID, currencyID);
            } else
                loans.add(row);
        }

        // Group rows come first, then the plain loans, each block sorted by name ignoring case.
        ArrayList<Row> rows = new ArrayList<>(groups.values());
        Comparator<Row> byName = new Comparator<Row>() {
            @Override
            public int compare(Row r1, Row r2) {
                return name(r1).compareToIgnoreCase(name(r2));
            }
        };
        Collections.sort(rows, byName);
        Collections.sort(loans, byName);
        rows.addAll(loans);

        mEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        ((LoansAdapter) mRecyclerView.getAdapter()).setData(rows);
    }

    /**
     * Groups are named by their category and loans by their own name, both for sorting and for
     * display.
     */
    private static String name(Row row) {
        return row.group != null ? row.group.Name : row.loan.Name;
    }

    private class LoansAdapter extends RecyclerView.Adapter<LoanViewHolder> {
        private ArrayList<Row> mValues = new ArrayList<>();

        void setData(ArrayList<Row> values) {
            mValues = values;
            notifyDataSetChanged();
        }

        @Override
        public LoanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LoanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_progress, parent, false));
        }

        @Override
        public void onBindViewHolder(LoanViewHolder holder, int position) {
            holder.bind(mValues.get(position));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    private class LoanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Row mRow;
        private TextView mName, mRemainder, mComment;
        private ProgressBar mProgress;

        LoanViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mRemainder = view.findViewById(R.id.remainder);
            mComment = view.findViewById(R.id.comment);
            mProgress = view.findViewById(R.id.progress);
            view.findViewById(R.id.clickable).setOnClickListener(this);
        }

        void bind(Row row) {
            mRow = row;
            mName.setText(name(row));
            Loan loan = row.loan;
            // Amounts are shown from the user's side: what is owed on a credit is negative.
            double remainder = row.group != null ? row.remainder : loan.IsCredit ? -loan.Remainder : loan.Remainder;
            // A group's sum is already in the default currency; a loan shows its own currency.
            mRemainder.setText(DataBase.FormatCurrency(remainder, row.group != null ? DataBase.GetDefaultCurrencyID() : loan.CurrencyID, true));
            mRemainder.setTextColor(ContextCompat.getColor(getContext(), remainder < -1e-13 ? R.color.colorRed : R.color.colorGreen));
            // Group rows show only the name and the sum left.
            mComment.setVisibility(row.group != null ? View.GONE : View.VISIBLE);
            mProgress.setVisibility(row.group != null ? View.GONE : View.VISIBLE);
            if (row.group == null) {
                mComment.setText(getString(R.string.loc_90509) + " " + DataBase.FormatCurrency(Math.abs(loan.Paid), loan.CurrencyID, true)
                        + ", " + getString(R.string.loc_90508) + " " + DataBase.FormatDate(loan.ExpireDate));
                // Shows the percent repaid: 250 paid of 1000 gives 25. A zero repay amount shows 0
                // rather than dividing by zero.
                mProgress.setProgress(Math.abs(loan.RepayAmount) > 1e-13 ? (int) (100 * Math.abs(loan.Paid / loan.RepayAmount)) : 0);
            }
        }

        @Override
        public void onClick(View v) {
            // Without a host, taps do nothing.
            if (mListener == null)
                return;
            if (mRow.group != null) {
                long[] ids = mIDs.clone();
                // The clone keeps this page's filters, and the tapped group fills the slot of the
                // current group mode.
                ids[mGroupMode - 1] = mRow.group.ID();
                mListener.onDrillDown(mRow.group.Name, ids[0], ids[1], ids[2], ids[3]);
            } else
                mListener.onLoanSelected(mRow.loan.ID());
        }
    }
}
