/*
 * Builds the list shown on one budget page and keeps it in step with the database. The period type
 * and the four filter IDs are fixed by the arguments, while the group mode and time shift are
 * restored from saved state. The first activity creation, each arrow tap, each group mode change
 * and each return from the edit screen rerun updateData. updateData scans the budgets of the type,
 * drops those outside the period or the filters, and folds the rest either into group rows in the
 * default currency or into plain rows. It then hands the sorted list to the adapter, whose holders
 * drill down through the host, open the edit screen, or delete with an undo snackbar.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * One page of ActivityBudget: the budgets of one period type (a code of DataBase.GetBudgets), with
 * what was spent in the period and what is left, filtered by category, family member, payee and
 * project. timeShift periods back is shown (History[timeShift]); the arrows move it. In group
 * modes 1-4 the budgets hang under the entries one level below the filter, and a group drills
 * down through the host.
 */
public class FragmentBudget extends Fragment implements View.OnClickListener {
    /**
     * Implemented by the host activity. It receives the four filter IDs with one slot narrowed to
     * the tapped group, plus the current time shift, so the next page can open at the same period.
     */
    interface FragmentBudgetListener {
        void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID, int timeShift);
    }

    /** A budget, or a group (group != null) with its sums in the default currency. */
    private static class Row {
        Budget budget;
        Category group;
        /**
         * For a budget, its own name or else the first non-empty name among its four IDs; for a
         * group, the group category's name. The comparator sorts by it.
         */
        String name;
        /**
         * Currency that amount and spent are in: the budget's own currency for a plain row, the
         * default currency for a group.
         */
        long currencyID;
        /**
         * amount is the planned amount and spent the absolute amount of the shown period; a group
         * holds the converted sums of its budgets.
         */
        double amount, spent;
    }

    private FragmentBudgetListener mListener;
    /**
     * mHistoryLength is the longest History among the scanned budgets. It is recomputed on every
     * updateData and caps how far back the previous arrow can go.
     */
    private int mType, mGroupMode, mTimeShift, mHistoryLength;
    /**
     * Category, family member, payee and project filters, in group mode order 1-4; a 0 in a slot
     * leaves that kind unfiltered.
     */
    private long[] mIDs;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private TextView mIntervalText;

    /**
     * Type and IDs stay fixed for the fragment's life; the group mode and time shift passed here
     * are only starting values.
     */
    static FragmentBudget newInstance(int type, int groupMode, long categoryID, long familyID, long payeeID, long projectID, int timeShift) {
        FragmentBudget f = new FragmentBudget();
        Bundle args = new Bundle();
        args.putInt("Type", type);
        args.putInt("GroupMode", groupMode);
        args.putLongArray("IDs", new long[]{categoryID, familyID, payeeID, projectID});
        args.putInt("TimeShift", timeShift);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Group mode and time shift come from saved state when there is one, because the user
        // changes them. Type and IDs always come from the arguments, because nothing here changes
        // them.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mType = getArguments().getInt("Type");
        mIDs = getArguments().getLongArray("IDs");
        mGroupMode = state.getInt("GroupMode");
        mTimeShift = state.getInt("TimeShift");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("GroupMode", mGroupMode);
        outState.putInt("TimeShift", mTimeShift);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_budget, container, false);
        mEmptyView = v.findViewById(android.R.id.empty);
        mIntervalText = v.findViewById(R.id.interval);
        // Budgets without a period have no history to move through.
        v.findViewById(R.id.period_view).setVisibility(mType == 0 ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.button_previous).setOnClickListener(this);
        v.findViewById(R.id.button_next).setOnClickListener(this);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new BudgetsAdapter());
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
        if (context instanceof FragmentBudgetListener)
            mListener = (FragmentBudgetListener) context;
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
    }

    @Override
    public void onClick(View v) {
        // previous steps one period further back only while an older entry exists, so with
        // mHistoryLength 3 the shift stops at 2; next stops at 0, the latest period. updateData
        // runs even when the shift did not move.
        if (v.getId() == R.id.button_previous && mTimeShift + 1 < mHistoryLength)
            mTimeShift++;
        else if (v.getId() == R.id.button_next && mTimeShift > 0)
            mTimeShift--;
        updateData();
    }

    /**
     * Modes 1-4 group by the matching slot of the four IDs; any other value lists the budgets
     * ungrouped.
     */
    public void setGroupMode(int groupMode) {
        mGroupMode = groupMode;
        updateData();
    }

    /**
     * Presets the new budget with this page's type and filters; its result comes back through
     * onActivityResult, which reloads the list.
     */
    public void addBudget() {
        Intent intent = new Intent(getContext(), ActivityEditBudget.class);
        intent.putExtra("com.sydeza.finance.budgetType", mType);
        intent.putExtra("com.sydeza.finance.categoryID", mIDs[0]);
        intent.putExtra("com.sydeza.finance.familyID", mIDs[1]);
        intent.putExtra("com.sydeza.finance.payeeID", mIDs[2]);
        intent.putExtra("com.sydeza.finance.projectID", mIDs[3]);
        startActivityForResult(intent, 0);
    }

    public void updateData() {
        // The pager may hand out a page whose view is not created yet.
        if (getActivity() == null || mRecyclerView == null)
            return;

        // Off by default, so budgets that do not run in the shown period are hidden unless the
        // preference is set.
        boolean showAll = DataBase.Preferences.getBoolean("BudgetShowAll", false);
        long currencyID = DataBase.GetDefaultCurrencyID();
        // Period of the first budget scanned, even if that budget is filtered out afterwards; its
        // dates label the interval.
        Budget.Period shown = null;
        mHistoryLength = 0;
        LinkedHashMap<Long, Row> groups = new LinkedHashMap<>();
        ArrayList<Row> budgets = new ArrayList<>();
        // The page's IDs are not passed to the query; they are matched one by one in this loop.
        for (Budget budget : DataBase.GetBudgets(mType, 0, 0, 0, 0, true, true)) {
            mHistoryLength = Math.max(mHistoryLength, budget.History.length);
            // A history shorter than the time shift has no period there: with History length 2 and
            // shift 3, period is null and spent becomes 0.
            Budget.Period period = mTimeShift < budget.History.length ? budget.History[mTimeShift] : null;
            if (shown == null)
                shown = period;
            // Budgets that do not run in the period show only with "show all".
            if (!showAll && (period == null || !period.inRange))
                continue;
            long[] ids = {budget.CategoryID, budget.FamilyID, budget.PayeeID, budget.ProjectID};
            boolean match = true;
            // A budget passes a kind when that filter is 0, equals its ID, or GetTopParent returns
            // non-zero for it; a single failing kind drops the budget.
            for (int i = 0; i < 4; i++)
                if (mIDs[i] != 0 && ids[i] != mIDs[i] && DataBase.GetTopParent(ids[i], mIDs[i]) == 0)
                    match = false;
            if (!match)
                continue;

            Row row = new Row();
            row.budget = budget;
            row.currencyID = budget.CurrencyID;
            row.amount = budget.Amount;
            row.spent = period == null ? 0 : Math.abs(period.Amount);
            row.name = budget.Name;
            // Without a name of its own, a budget takes the category, family member, payee or
            // project name, stopping at the first that is non-empty.
            for (int i = 0; i < 4 && row.name.isEmpty(); i++)
                row.name = DataBase.GetCategoryName(ids[i]);

            // In mode m, slot m-1 of the budget's IDs is passed to GetTopParent with the same
            // filter slot. A result of 0, or a mode outside 1-4, keeps the budget as a plain row.
            long groupID = mGroupMode > 0 && mGroupMode <= 4 ? DataBase.GetTopParent(ids[mGroupMode - 1], mIDs[mGroupMode - 1]) : 0;
            if (groupID != 0) {
                Row group = groups.get(groupID);
                // The first budget of a group creates its row, and the map keeps one row per group
                // ID.
                if (group == null) {
                    group = new Row();
                    group.group = DataBase.GetCategory(groupID);
                    group.name = group.group.Name;
                    group.currencyID = currencyID;
                    groups.put(groupID, group);
                }
                // Each budget is converted into the default currency before it is added. For
                // example, 100 at rate 2 plus 50 in the default currency adds 250 to the group's
                // amount.
                double rate = DataBase.GetExRate(budget.CurrencyID, currencyID);
                group.amount += row.amount * rate;
                group.spent += row.spent * rate;
            } else
                budgets.add(row);
        }

        // Group rows come first and then the plain budgets, each block sorted by name ignoring
        // case.
        ArrayList<Row> rows = new ArrayList<>(groups.values());
        Comparator<Row> byName = new Comparator<Row>() {
            @Override
            public int compare(Row r1, Row r2) {
                return r1.name.compareToIgnoreCase(r2.name);
            }
        };
        Collections.sort(rows, byName);
        Collections.sort(budgets, byName);
        rows.addAll(budgets);

        // The label is empty when no budget was scanned or the first period lacks either date.
        mIntervalText.setText(shown != null && shown.From != null && shown.To != null ? DataBase.FormatInterval(getContext(), shown.From, shown.To) : "");
        mEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        ((BudgetsAdapter) mRecyclerView.getAdapter()).setData(rows);
    }

    private class BudgetsAdapter extends RecyclerView.Adapter<BudgetViewHolder> {
        private ArrayList<Row> mValues = new ArrayList<>();

        /**
         * Replaces the whole list and redraws every row.
         */
        void setData(ArrayList<Row> values) {
            mValues = values;
            notifyDataSetChanged();
        }

        @Override
        public BudgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BudgetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_progress, parent, false));
        }

        @Override
        public void onBindViewHolder(BudgetViewHolder holder, int position) {
            holder.bind(mValues.get(position));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    private class BudgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private Row mRow;
        private TextView mName, mRemainder, mComment;
        private ProgressBar mProgress;

        BudgetViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mRemainder = view.findViewById(R.id.remainder);
            mComment = view.findViewById(R.id.comment);
            mProgress = view.findViewById(R.id.progress);
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        void bind(Row row) {
            mRow = row;
            mName.setText(row.name);
            // Left is the amount of the period less what was spent in it.
            double left = row.amount - row.spent;
            mRemainder.setText(getString(R.string.loc_90504) + " " + DataBase.FormatCurrency(left, row.currencyID, true));
            // The small tolerance keeps rounding noise on an exactly spent budget from turning it
            // red.
            mRemainder.setTextColor(ContextCompat.getColor(getContext(), left < -1e-13 ? R.color.colorRed : R.color.colorGreen));
            mComment.setText(getString(R.string.loc_90503) + " " + DataBase.FormatCurrency(row.spent, row.currencyID, true)
                    + " / " + DataBase.FormatCurrency(row.amount, row.currencyID, true));
            // Shows the percent spent, capped at 100: 30 of 120 gives 25 and 150 of 120 gives 100.
            // A zero amount shows an empty bar rather than dividing by zero.
            mProgress.setProgress(Math.abs(row.amount) > 1e-13 ? (int) Math.min(100, 100 * row.spent / Math.abs(row.amount)) : 0);
        }

        @Override
        public void onClick(View v) {
            // A group row drills down with the tapped group in the slot of the current group mode.
            // The filter array is cloned so this page keeps its own filters.
            if (mRow.group != null) {
                if (mListener != null) {
                    long[] ids = mIDs.clone();
                    ids[mGroupMode - 1] = mRow.group.ID();
                    mListener.onDrillDown(mRow.name, ids[0], ids[1], ids[2], ids[3], mTimeShift);
                }
            } else
                editBudget();
        }

        private void editBudget() {
            Intent intent = new Intent(getContext(), ActivityEditBudget.class);
            intent.putExtra("com.sydeza.finance.budgetID", mRow.budget.ID());
            startActivityForResult(intent, 0);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Group rows have no budget, so they get no context menu.
            if (mRow.budget == null)
                return;
            menu.setHeaderTitle(mRow.name);
            menu.add(0, R.id.button_edit, 0, R.string.loc_5).setOnMenuItemClickListener(this);
            // Delete is offered but disabled for read-only budgets.
            menu.add(0, R.id.button_delete, 1, R.string.loc_6).setOnMenuItemClickListener(this)
                    .setEnabled(!DataBase.isBudgetIDReadOnly(mRow.budget.ID()));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.button_edit) {
                editBudget();
            } else if (!DataBase.isBudgetIDReadOnly(mRow.budget.ID())) {
                // Undo recording starts before the delete so that the snackbar action can restore
                // the budget. Sync data is uploaded and the list reloaded after the delete, and
                // again after an undo.
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteBudget(mRow.budget.ID());
                SydezaFinanceApplication.UploadAutoSyncData();
                updateData();
                Snackbar.make(mRecyclerView, R.string.loc_62, Snackbar.LENGTH_LONG)
                        .setAction(R.string.loc_35, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DataBase.Undo();
                                updateData();
                            }
                        }).show();
            }
            // The click is always consumed, even when a read-only budget was left in place.
            return true;
        }
    }
}
