/*
 * Shows a list of money entries in one of five setups picked by the static factory methods: a
 * filtered account list, an all-accounts overview, a loan, a budget period and a report. onCreate
 * copies the factory arguments into fields. updateData starts a LoadDataTask, which reads the
 * entries off the UI thread and groups them into a list of Section objects. It groups them by day,
 * or into income, expense and transfer sections when grouping is on, and stores the result in
 * mData. displayData hands mData to the RecyclerView adapter, which flattens each section into a
 * header row, category rows, entry rows and an optional footer row. Each row holder opens an edit
 * activity or runs a small AsyncTask that changes the database, and taskResult then reloads and
 * tells the host activity through FragmentTransactionsListener.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The fragment keeps its instance across configuration changes (see onCreate), so mData, the
 * running LoadDataTask and all settings survive an activity rebuild without a reload. The host
 * activity must implement FragmentTransactionsListener or onAttach throws.
 */
public class FragmentTransactions extends Fragment {

    /**
     * These values serve both as mGroupMode and as mViewMode. bindTransaction reads whichever one
     * is in effect to decide which of the category, family, payee or project IDs supplies a row's
     * icon and second line.
     */
    public final static int GROUP_NONE                     = 0;
    public final static int GROUP_CATEGORIES               = 1;
    public final static int GROUP_FAMILY                   = 2;
    public final static int GROUP_PAYEE                    = 3;
    public final static int GROUP_PROJECTS                 = 4;

    private boolean mShowHiddenAccounts;
    private int mGroupMode;                                   // see GROUP_* constants
    private int mViewMode;                                    // (group mode == no) => see GROUP_* constants
    /**
     * Set only by newOverviewInstance. In this mode the account list is rebuilt from the database
     * on every load, and past uncleared entries are pulled out of their day sections into one
     * separate section.
     */
    private boolean mOverviewMode;
    /**
     * Used to format amounts. Budget and loan loads overwrite it with the currency of the budget
     * or loan they read.
     */
    private long mCurrencyID;
    /**
     * This and the next three IDs restrict or drill down the list; a key missing from the
     * arguments reads as 0. Drill-down passes them on with one of them replaced by the tapped
     * category's ID.
     */
    private long mCategoryID;
    private long mFamilyID;
    private long mPayeeID;
    private long mProjectID;
    /**
     * A nonzero loan ID selects loan mode. In that mode setGroupMode does nothing and rows show
     * the loan remainder.
     */
    private long mLoanID;
    private long mBudgetID;
    /**
     * Index into the budget's Forecast array when mBudgetHistoryForecast is true, otherwise into
     * its History array. An index outside the array leaves the list empty.
     */
    private int mBudgetHistoryIndex;
    private boolean mBudgetHistoryForecast;
    /**
     * Report mode applies the mShow* and mReport* filters in LoadDataTask. It keeps only the
     * entries of the object named by mReportType unless a cash-flow or balance report was
     * requested.
     */
    private boolean mReportsMode;
    private long mReportType;
    private boolean mReportBalance;
    private boolean mReportCashflow;
    private boolean mShowExpenses;
    private boolean mShowTransfers;
    private boolean mShowLoans;
    private boolean mShowUncleared;
    /**
     * Account IDs the list is limited to. The first element is offered as the default account when
     * adding entries, and a length other than 1 switches rows to show account names instead of
     * balances.
     */
    private long[] mAccounts;
    /**
     * Holds the filter as typed. LoadDataTask works on a trimmed, upper-cased copy.
     */
    private String mFilter;

    private Loan mLoan;
    private Budget mBudget;
    /**
     * Result of the last load. Null means nothing is loaded yet: clearData sets it to null, and
     * displayData then starts a load instead of showing data.
     */
    private ArrayList<Section> mData;

    /**
     * The load in progress, or null. It is kept so that a newer load can cancel it and so that
     * onActivityCreated can pick up a result that finished while the activity was gone.
     */
    private LoadDataTask mLoadDataTask;
    /**
     * Set by LoadDataTask on the first load in overview or loan mode. mForceScrollPosition is an
     * adapter row index: the first header that is not a future day.
     */
    private boolean mForceScroll;
    private int mForceScrollPosition;

    private View mLoadingView;
    private View mEmptyView;
    private RecyclerView mRecyclerView;

    /**
     * Builds the plain list setup. Both mode flags are false, so LoadDataTask uses the given
     * accounts and IDs as they are. The keys "mGroupMode", "mViewMode" and "mFilter" are the same
     * keys onSaveInstanceState writes, so onCreate can read either source the same way.
     */
    static FragmentTransactions newInstance(String title, int groupMode, int viewMode, String filter,
                                            long currencyID, long[] accounts,
                                            long categoryID, long familyID, long payeeID, long projectID) {
        FragmentTransactions f = new FragmentTransactions();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("mGroupMode", groupMode);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putLong("CurrencyID", currencyID);
        args.putLongArray("Accounts", accounts);
        args.putLong("CategoryID", categoryID);
        args.putLong("FamilyID", familyID);
        args.putLong("PayeeID", payeeID);
        args.putLong("ProjectID", projectID);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", false);
        f.setArguments(args);
        return f;
    }

    /**
     * Puts no account array in the arguments. onCreate therefore starts with an empty one, and
     * LoadDataTask fills it from DataBase.GetAccounts on each load. Grouping is fixed at
     * GROUP_NONE.
     */
    static FragmentTransactions newOverviewInstance(String title, int viewMode, String filter,
                                                    long currencyID, boolean showHiddenAccounts) {
        FragmentTransactions f = new FragmentTransactions();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("mGroupMode", GROUP_NONE);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putLong("CurrencyID", currencyID);
        args.putBoolean("ShowHiddenAccounts", showHiddenAccounts);
        args.putBoolean("OverviewMode", true);
        args.putBoolean("ReportsMode", false);
        f.setArguments(args);
        return f;
    }

    /**
     * Stores no title and no currency. onCreate falls back to the default currency, and the load
     * then replaces it with the loan's own currency.
     */
    static FragmentTransactions newLoanInstance(int viewMode, String filter, long loanID) {
        FragmentTransactions f = new FragmentTransactions();
        Bundle args = new Bundle();
        args.putInt("mGroupMode", GROUP_NONE);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", false);
        args.putLong("LoanID", loanID);
        f.setArguments(args);
        return f;
    }

    /**
     * The currency is not passed in here; LoadDataTask takes it from the budget it reads. The four
     * IDs narrow the budget history query as well as the drill-down.
     */
    static FragmentTransactions newBudgetInstance(String title, int groupMode, int viewMode, String filter,
                                                  long budgetID, int historyIndex, boolean historyForecast,
                                                  long categoryID, long familyID, long payeeID, long projectID) {
        FragmentTransactions f = new FragmentTransactions();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("mGroupMode", groupMode);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", false);
        args.putLong("BudgetID", budgetID);
        args.putInt("BudgetHistoryIndex", historyIndex);
        args.putBoolean("BudgetHistoryForecast", historyForecast);
        args.putLong("CategoryID", categoryID);
        args.putLong("FamilyID", familyID);
        args.putLong("PayeeID", payeeID);
        args.putLong("ProjectID", projectID);
        f.setArguments(args);
        return f;
    }

    /**
     * objectID is stored only under the key that matches reportType, so the other three IDs read
     * as 0 in onCreate. The currency and the hidden-accounts setting are taken from the database
     * defaults when the instance is created, not when it loads.
     */
    static FragmentTransactions newReportInstance(int viewMode, boolean showBalance, boolean showCashflow,
                                                  long reportType, long objectID,
                                                  boolean showExpenses, boolean showTransfers, boolean showLoans, boolean showUncleared) {
        FragmentTransactions f = new FragmentTransactions();
        Bundle args = new Bundle();
        args.putInt("mGroupMode", GROUP_NONE);
        args.putInt("mViewMode", viewMode);
        args.putLong("CurrencyID", DataBase.GetDefaultCurrencyID());
        args.putBoolean("ShowHiddenAccounts", DataBase.Preferences.getBoolean("ShowHiddenAccounts", false));
        if (reportType == DataBase.CATEGORY_ROOT)
            args.putLong("CategoryID", objectID);
        if (reportType == DataBase.FAMILY_ROOT)
            args.putLong("FamilyID", objectID);
        if (reportType == DataBase.PAYEE_ROOT)
            args.putLong("PayeeID", objectID);
        if (reportType == DataBase.PROJECT_ROOT)
            args.putLong("ProjectID", objectID);
        args.putBoolean("ReportBalance", showBalance);
        args.putBoolean("ReportCashflow", showCashflow);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", true);
        args.putLong("ReportType", reportType);
        args.putBoolean("ShowExpenses", showExpenses);
        args.putBoolean("ShowTransfers", showTransfers);
        args.putBoolean("ShowLoans", showLoans);
        args.putBoolean("ShowUncleared", showUncleared);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps all fields, including mLoadDataTask and mData, when the
        // activity is recreated. Because of this, onActivityCreated must check whether a load
        // finished in between.
        setRetainInstance(true);

        mShowHiddenAccounts = getArguments().getBoolean("ShowHiddenAccounts");
        mOverviewMode = getArguments().getBoolean("OverviewMode");
        mCurrencyID = getArguments().getLong("CurrencyID", DataBase.GetDefaultCurrencyID());
        mAccounts = getArguments().getLongArray("Accounts");
        mCategoryID = getArguments().getLong("CategoryID");
        mFamilyID = getArguments().getLong("FamilyID");
        mPayeeID = getArguments().getLong("PayeeID");
        mProjectID = getArguments().getLong("ProjectID");
        mLoanID = getArguments().getLong("LoanID");
        mBudgetID = getArguments().getLong("BudgetID");
        mBudgetHistoryIndex = getArguments().getInt("BudgetHistoryIndex");
        mBudgetHistoryForecast = getArguments().getBoolean("BudgetHistoryForecast");
        mReportsMode = getArguments().getBoolean("ReportsMode");
        mReportType = getArguments().getLong("ReportType");
        mReportBalance = getArguments().getBoolean("ReportBalance");
        mReportCashflow = getArguments().getBoolean("ReportCashflow");
        mShowExpenses = getArguments().getBoolean("ShowExpenses");
        mShowTransfers = getArguments().getBoolean("ShowTransfers");
        mShowLoans = getArguments().getBoolean("ShowLoans");
        mShowUncleared = getArguments().getBoolean("ShowUncleared");

        // The loan, budget and overview factories pass no account array. An empty array lets the
        // later length checks and the mAccounts[0] guards work.
        if (mAccounts == null)
            mAccounts = new long[0];

        // Group mode, view mode and filter can change after creation through the setters and
        // updateData(String), so a saved state wins over the creation arguments. The budget and
        // loan objects are restored too, so getBudget and getLoan answer before the next load
        // ends.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getString("mFilter", "");
            mGroupMode = savedInstanceState.getInt("mGroupMode");
            mViewMode = savedInstanceState.getInt("mViewMode");

            mBudget = (Budget)savedInstanceState.getSerializable("mBudget");
            mLoan = (Loan)savedInstanceState.getSerializable("mLoan");
        }
        else {
            mFilter = getArguments().getString("mFilter", "");
            mGroupMode = getArguments().getInt("mGroupMode");
            mViewMode = getArguments().getInt("mViewMode");
        }
    }

    /**
     * Starts with an empty adapter; rows appear only when displayData passes mData to setData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transactions, container, false);

        mLoadingView = rootView.findViewById(android.R.id.progress);
        mEmptyView = rootView.findViewById(android.R.id.empty);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new TransactionsArrayAdapter());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance is retained, so a load started before a configuration change may already
        // have finished. Its results are shown now. A load still running shows them itself in
        // onPostExecute, and stays referenced so that a newer load can cancel it.
        if (mLoadDataTask != null) {
            if (mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (!mLoadDataTask.isCancelled())
                    displayData();
                mLoadDataTask = null;
            }
        }
        else
            displayData();
    }

    /**
     * Writes exactly the fields that onCreate reads back from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mGroupMode", mGroupMode);
        outState.putInt("mViewMode", mViewMode);
        outState.putString("mFilter", mFilter);

        outState.putSerializable("mBudget", mBudget);
        outState.putSerializable("mLoan", mLoan);
    }

    /**
     * The listener is the host activity itself, checked here so that later calls need no cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof FragmentTransactionsListener))
            throw new ClassCastException(context.toString() + " must implemenet FragmentTransactions.FragmentTransactionsListener");
        mListener = (FragmentTransactionsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Set in onAttach and cleared in onDetach. displayData, taskResult and the drill-down code
     * call it directly.
     */
    FragmentTransactionsListener mListener;

    /**
     * onDrillDown gets the tapped category's name and the four IDs, with the one for the current
     * grouping replaced. onDataLoaded follows each display of loaded data, and onDataUpdated
     * follows each database change made from this fragment.
     */
    interface FragmentTransactionsListener {
        void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID);
        void onDataLoaded();
        void onDataUpdated();
    }

    /**
     * Every activity started here uses request code 0. Any result, including a cancelled edit,
     * reloads the list and tells the host.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateData();
        mListener.onDataUpdated();
    }

    /**
     * A null filter keeps the current one. The comparison ignores case, so changing "food" to
     * "FOOD" does not reload; the task upper-cases the filter anyway, so both give the same rows.
     */
    public void updateData(String filter) {
        if (filter == null)
            filter = mFilter;
        if (mFilter.compareToIgnoreCase(filter) != 0) {
            mFilter = filter;
            updateData();
        }
    }

    /**
     * Needs the activity attached, because the labels for the task come from resources. Any
     * earlier load is cancelled, so only the newest one shows its result. The progress view stays
     * visible until displayData fades it out.
     */
    public void updateData() {
        if (getActivity() == null || !isAdded())
            return;

        mLoadingView.setVisibility(View.VISIBLE);

        if (mLoadDataTask != null)
            mLoadDataTask.cancel(true);

        // The five labels are read here on the UI thread and passed in the order the constructor
        // expects: uncleared, income, expense, transfer and total section names.
        mLoadDataTask = new LoadDataTask(mFilter,
                getResources().getString(R.string.loc_32001),
                getResources().getString(R.string.loc_1038),
                getResources().getString(R.string.loc_1039),
                getResources().getString(R.string.loc_1090),
                getResources().getString(R.string.loc_23007));
        mLoadDataTask.execute();
    }

    public void displayData() {
        // The fade-out only runs when data is present. Its end listener hides the progress view,
        // so the view stays laid out while the fade plays.
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // With no data yet, this starts a load. The load's onPostExecute calls back here with
        // mData filled.
        if (mData != null) {
            mLoadingView.startAnimation(animation);
            mEmptyView.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);

            ((TransactionsArrayAdapter)mRecyclerView.getAdapter()).setData(mData);

            // The flag is not cleared here, but LoadDataTask sets it afresh on each load, and it
            // is true only while mData was still null.
            if (mForceScroll)
                ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(mForceScrollPosition, 0);

            mListener.onDataLoaded();
        }
        else
            updateData();
    }

    /**
     * Grouping changes how sections are built, so a change needs a full reload. Overview and loan
     * lists always stay ungrouped.
     */
    public void setGroupMode(int groupMode) {
        if (!mOverviewMode && mLoanID == 0) {
            if (mGroupMode != groupMode) {
                mGroupMode = groupMode;
                updateData();
            }
        }
    }

    /**
     * View mode only changes how rows are drawn (bindTransaction reads it), so rebinding is enough
     * and no reload is needed. It has no effect while grouping is on.
     */
    public void setViewMode(int viewMode) {
        if (mGroupMode != GROUP_NONE)
            return;

        if (mViewMode != viewMode) {
            mViewMode = viewMode;
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Read by the next LoadDataTask in overview and report mode; nothing is reloaded here.
     */
    public void setShowHiddenAccounts(boolean showHiddenAccounts) {
        mShowHiddenAccounts = showHiddenAccounts;
    }

    /**
     * Leaves the data alone while a load is running, so that load's result still gets shown.
     * Otherwise the next displayData finds null and reloads.
     */
    public void clearData() {
        if (mLoadDataTask == null)
            mData = null;
    }

    /**
     * Passes the schedule ID as well, so a row that comes from a scheduled template opens with its
     * template. copyEntry comes from the row's copy menu item.
     */
    public void editTransaction(Transaction transaction, boolean copyEntry) {
        Intent intent = new Intent(getActivity(), ActivityEditTransaction.class);
        intent.putExtra("com.sydeza.finance.transactionID", transaction.ID());
        intent.putExtra("com.sydeza.finance.scheduleTransactionID", transaction.ScheduleID);
        intent.putExtra("com.sydeza.finance.copyEntry", copyEntry);
        startActivityForResult(intent, 0);
    }

    /**
     * parentID is 0 when editing a split from its own row, and the transaction's ID when opening
     * the split from one of its parts.
     */
    public void editSplit(long splitID, long parentID) {
        Intent intent = new Intent(getActivity(), ActivityEditSplit.class);
        intent.putExtra("com.sydeza.finance.splitID", splitID);
        intent.putExtra("com.sydeza.finance.transactionID", parentID);
        startActivityForResult(intent, 0);
    }

    /**
     * When DataBase.transactionsCount() is 199 or more and isPremiumEnabled() is false,
     * ActivityPremiumVersion is started instead of the split editor. Otherwise the first listed
     * account is offered as the default.
     */
    public void addSplit() {
        if (!SydezaFinanceApplication.storeManager.isPremiumEnabled() && DataBase.transactionsCount() >= 199) {
            Intent intent = new Intent(getActivity(), ActivityPremiumVersion.class);
            startActivityForResult(intent, 0);
        }
        else {
            Intent intent = new Intent(getActivity(), ActivityEditSplit.class);
            if (mAccounts.length > 0)
                intent.putExtra("com.sydeza.finance.accountID", mAccounts[0]);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Pre-fills the new entry with the IDs this list is restricted to and with the first account.
     * When the database interval begins and ends on the same value, that value is passed as the
     * default date.
     */
    public void addTransaction() {
        Intent intent = new Intent(getActivity(), ActivityEditTransaction.class);
        intent.putExtra("com.sydeza.finance.categoryID", mCategoryID);
        intent.putExtra("com.sydeza.finance.familyID", mFamilyID);
        intent.putExtra("com.sydeza.finance.payeeID", mPayeeID);
        intent.putExtra("com.sydeza.finance.projectID", mProjectID);
        intent.putExtra("com.sydeza.finance.loanID", mLoanID);
        if (mAccounts.length > 0)
            intent.putExtra("com.sydeza.finance.accountID", mAccounts[0]);
        if (DataBase.IntervalBegin().equals(DataBase.IntervalEnd()))
            intent.putExtra("com.sydeza.finance.DateMessage", DataBase.IntervalBegin());
        startActivityForResult(intent, 0);
    }

    public void taskResult(Boolean success) {
        // The comparison checks the reference against Boolean.TRUE. The tasks return autoboxed
        // true or false literals, which box to the Boolean.TRUE and Boolean.FALSE constants, so a
        // true result matches. A null or false result shows the toast.
        if (success == Boolean.TRUE) {
            updateData();
            mListener.onDataUpdated();
            SydezaFinanceApplication.UploadAutoSyncData();
        }
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
    }

    /**
     * Filled by LoadDataTask in loan mode, or restored from saved state; null before that.
     */
    public Loan getLoan() {
        return mLoan;
    }

    /**
     * Filled by LoadDataTask in budget mode with the history for the chosen index, or restored
     * from saved state.
     */
    public Budget getBudget() {
        return mBudget;
    }

    /**
     * Flattens the section list into adapter rows. Each section takes 1 header row, one row per
     * category, one row per entry and 1 footer row when hasFooter is set. getItemViewType,
     * onBindViewHolder and getItemCount must all walk the sections the same way.
     */
    private class TransactionsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * Shares the list object with the fragment's mData rather than copying it.
         */
        public ArrayList<Section> mValues;

        TransactionsArrayAdapter() {
            mValues = new ArrayList<>();
        }

        public void setData(ArrayList<Section> values) {
            mValues = values;
            notifyDataSetChanged();
        }

        /**
         * Subtracts each section's rows from the position until the position falls inside a
         * section. Example: a section with 2 categories, 3 entries and a footer takes positions 0
         * (header, type 0), 1–2 (categories, type 2), 3–5 (entries, type 3 or 4) and 6 (footer,
         * type 1), and position 7 becomes 0 in the next section.
         */
        @Override
        public int getItemViewType(int position) {
            for (Section section : mValues) {
                if (position <= 0)
                    return 0;
                // The footer test runs before the header row is subtracted, so the footer's index
                // is categories + entries + 1 within the section.
                if (section.hasFooter && (position == section.Categories.size() + section.Entries.size() + 1))
                    return 1;
                position--;
                if (position < section.Categories.size())
                    return 2;
                position -= section.Categories.size();
                if (position < section.Entries.size())
                    return section.Entries.get(position).Split != null ? 3 : 4;
                position -= section.Entries.size();
                if (section.hasFooter)
                    position--;
            }
            return 0;
        }

        /**
         * The view type numbers match those from getItemViewType. Any type other than 0–3 falls
         * through to a transaction row.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction_header, parent, false));
            if (viewType == 1)
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction_footer, parent, false));
            if (viewType == 2)
                return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction_category, parent, false));
            if (viewType == 3)
                return new SplitViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_split, parent, false));
            return new TransactionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction, parent, false));
        }

        /**
         * Finds the section and the item with the same walk as getItemViewType and calls the one
         * bind method that suits the row. BaseViewHolder's empty defaults mean the other bind
         * methods do nothing on that holder.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            for (int i = 0; i < mValues.size(); i++) {
                Section section = mValues.get(i);
                if (position <= 0) {
                    holder.bindHeader(section);
                    return;
                }
                if (section.hasFooter && (position == section.Categories.size() + section.Entries.size() + 1)) {
                    holder.bindFooter(section);
                    return;
                }
                position--;
                if (position < section.Categories.size()) {
                    holder.bindCategory(section, section.Categories.get(position));
                    return;
                }
                position -= section.Categories.size();
                if (position < section.Entries.size()) {
                    if (section.Entries.get(position).Split != null)
                        holder.bindSplit(section.Entries.get(position).Split, section);
                    else
                        holder.bindTransaction(section.Entries.get(position).Transaction, section);
                    return;
                }
                position -= section.Entries.size();
                if (section.hasFooter)
                    position--;
            }
        }

        /**
         * Adds 1 header per section, plus categories and entries, plus 1 footer when hasFooter is
         * set. This must match the offsets used in the two walks above.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            for (Section section : mValues)
                count += section.Categories.size() + section.Entries.size() + 1 + ((section.hasFooter) ? 1 : 0);
            return count;
        }
    }

    /**
     * A row for a split: one split that stands for several part transactions, with its amount
     * summed by LoadDataTask. Tapping it opens the split editor; the status button and the context
     * menu change the cleared state of the split and all of its parts.
     */
    private class SplitViewHolder extends BaseViewHolder implements View.OnClickListener,
                                                                    View.OnCreateContextMenuListener,
                                                                    MenuItem.OnMenuItemClickListener {
        private Split mSplit;
        private TextView mCommentText;
        private TextView mDateText;
        private ImageView mStatusImage;
        private ImageButton mButtonApprove;
        private ImageButton mButtonStatus;

        SplitViewHolder(View view) {
            super(view);

            mCommentText = (TextView) view.findViewById(R.id.comment);
            mDateText = (TextView) view.findViewById(R.id.date);
            mStatusImage = (ImageView) view.findViewById(R.id.status_icon);
            mButtonApprove = (ImageButton) view.findViewById(R.id.button_approve);
            mButtonStatus = (ImageButton) view.findViewById(R.id.button_status);

            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);

            mButtonApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The approve button marks the split as cleared right away, without a menu.
                    new SetSplitStatusTask(mSplit.ID(), Transaction.CS_CLEARED).execute();
                }
            });
            mButtonStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The two leading spaces leave room: the first character is replaced by the
                    // icon span, and the second one keeps the icon apart from the text.
                    SpannableString mStatusMenuUnclearedRow = new SpannableString("  " + getResources().getString(R.string.loc_2066));
                    mStatusMenuUnclearedRow.setSpan(new ImageSpan(getContext(), R.drawable.ic_help_circle_grey600_24dp), 0, 1, 0);

                    SpannableString mStatusMenuClearedRow = new SpannableString("  " + getResources().getString(R.string.loc_2050));
                    mStatusMenuClearedRow.setSpan(new ImageSpan(getContext(), R.drawable.ic_check_grey600_24dp), 0, 1, 0);

                    SpannableString mStatusMenuAllClearedRow = new SpannableString("  " + getResources().getString(R.string.loc_2067));
                    mStatusMenuAllClearedRow.setSpan(new ImageSpan(getContext(), R.drawable.ic_check_all_grey600_24dp), 0, 1, 0);

                    final SpannableString mStatusMenuRows[];
                    // The third, reconciled choice is offered only when Utils.isProVersion() is
                    // true.
                    if (Utils.isProVersion())
                        mStatusMenuRows = new SpannableString[]{mStatusMenuUnclearedRow,
                                mStatusMenuClearedRow,
                                mStatusMenuAllClearedRow};
                    else
                        mStatusMenuRows = new SpannableString[]{mStatusMenuUnclearedRow,
                                mStatusMenuClearedRow};


                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    for (int i = 0; i < mStatusMenuRows.length; i++) {
                        // The item ID equals the array index, which is what the switch below maps
                        // to uncleared, cleared and reconciled.
                        popupMenu.getMenu().add(0, i, i, mStatusMenuRows[i]);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0:
                                    new SetSplitStatusTask(mSplit.ID(), Transaction.CS_NON_CLEARED).execute();
                                    break;
                                case 1:
                                    new SetSplitStatusTask(mSplit.ID(), Transaction.CS_CLEARED).execute();
                                    break;
                                case 2:
                                    new SetSplitStatusTask(mSplit.ID(), Transaction.CS_RECONCILED).execute();
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * Loads the name on first bind and caches it in the Split object. An empty name shows a
         * stock label. The second line shows the date when the row is in the uncleared section,
         * the account name when several accounts are listed (outside balance reports), and
         * otherwise the running balance.
         */
        @Override
        public void bindSplit(Split split, Section section) {
            mSplit = split;
            if (mSplit.Name == null)
                mSplit.Name = DataBase.GetString(mSplit.NameID);
            mNameText.setText(mSplit.Name.isEmpty() ? getResources().getString(R.string.loc_23009) : mSplit.Name);
            mCommentText.setText(mSplit.Comment);
            mCommentText.setVisibility(mSplit.Comment.isEmpty()?View.GONE:View.VISIBLE);

            // Formatted in the currency of the split's own account. The third FormatCurrency
            // argument is true whenever the list does not show exactly one account.
            mAmountText.setText(DataBase.FormatCurrency(mSplit.Amount, DataBase.GetAccountCurrency(mSplit.AccountID), mAccounts.length != 1));
            // Values just below zero from floating-point rounding count as positive: -1e-14 is
            // above -1e-13, so it shows green, while -0.01 shows red.
            mAmountText.setTextColor(ContextCompat.getColor(getContext(), mSplit.Amount < -1e-13 ? R.color.colorRed : R.color.colorGreen));
            if (section.MissedUncleared)
                mDateText.setText(DataBase.FormatDate(split.Date));
            else if (mAccounts.length != 1 && (!mReportsMode || (mReportsMode && !mReportBalance)))
                mDateText.setText(DataBase.GetAccountName(mSplit.AccountID));
            else
                mDateText.setText(DataBase.FormatCurrency(mSplit.Balance, mCurrencyID, false));
            if (mSplit.Cleared == Transaction.CS_NON_CLEARED)
                mButtonStatus.setImageResource(R.drawable.ic_help_circle_grey600_24dp);
            else if (mSplit.Cleared == Transaction.CS_RECONCILED)
                mButtonStatus.setImageResource(R.drawable.ic_check_all_grey600_24dp);
            else
                mButtonStatus.setImageResource(R.drawable.ic_check_grey600_24dp);

            // Dates are compared as whole day numbers (milliseconds divided by MILSEC_PER_DAY). An
            // uncleared split dated today or earlier gets the secondary color instead of red or
            // green.
            if (mSplit.Cleared == Transaction.CS_NON_CLEARED && mSplit.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY)
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            // Future splits show the status image instead of the status button, so their cleared
            // state cannot be changed from the row.
            mButtonStatus.setVisibility((mSplit.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) ? View.GONE : View.VISIBLE);
            mStatusImage.setVisibility((mSplit.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            editSplit(mSplit.ID(), 0);
        }

        /**
         * The approve item appears only for uncleared splits dated today or earlier. Delete is
         * disabled when the database reports the split as read-only.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mSplit != null) {
                menu.setHeaderTitle(mSplit.Name.isEmpty() ? getResources().getString(R.string.loc_23009) : mSplit.Name);

                if (mSplit.Cleared == Transaction.CS_NON_CLEARED && mSplit.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY)
                    menu.add(0, R.id.button_approve, 0, R.string.loc_32004).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_copy, 2, R.string.loc_10).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_edit, 3, R.string.loc_5).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_delete, 4, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isSplitReadOnly(mSplit));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mSplit !=null) {
                switch (item.getItemId()) {
                    case R.id.button_approve:
                        new SetSplitStatusTask(mSplit.ID(), Transaction.CS_CLEARED).execute();
                        return true;
                    case R.id.button_edit:
                        editSplit(mSplit.ID(), 0);
                        return true;
                    case R.id.button_copy:
                        new CopySplitTask().execute(mSplit.ID());
                        return true;
                    case R.id.button_delete:
                        // The second task argument is the entry type code; 3 selects split
                        // deletion in DeleteEntryTask.
                        new DeleteEntryTask().execute(mSplit.ID(), 3L);
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * A row for a single transaction or a scheduled entry. What appears on the name line, the
     * second line and the amount depends on the mode fields of the fragment as well as on the
     * transaction.
     */
    private class TransactionViewHolder extends BaseViewHolder implements View.OnClickListener,
                                                                          View.OnCreateContextMenuListener,
                                                                          MenuItem.OnMenuItemClickListener {
        Transaction mTransaction;

        private View mIconLayout;
        private View mIconLayout2;
        private View mNoIconLayout;
        private View mNoIconLayout2;
        private ImageView mIcon;
        private TextView mIconText;
        private View mIconBackground;
        private TextView mCommentText;
        private TextView mDateText;
        private ImageView mStatusImage;
        private ImageButton mButtonStatus;

        /**
         * The status popup is built on each tap. It uses SetTransactionStatusTask, which changes
         * the template instead of a transaction when the row came from a schedule.
         */
        private TransactionViewHolder(View view) {
            super(view);

            mIconLayout = view.findViewById(R.id.icon_layout);
            mIconLayout2 = view.findViewById(R.id.icon_layout2);
            mNoIconLayout = view.findViewById(R.id.no_icon_layout);
            mNoIconLayout2 = view.findViewById(R.id.no_icon_layout2);

            mIcon = (ImageView) view.findViewById(R.id.icon);
            mIconText = (TextView) view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mCommentText = (TextView) view.findViewById(R.id.comment);
            mDateText = (TextView) view.findViewById(R.id.date);
            mStatusImage = (ImageView) view.findViewById(R.id.status_icon);
            mButtonStatus = (ImageButton) view.findViewById(R.id.button_status);

            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);

            mButtonStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SpannableString mStatusMenuUnclearedRow = new SpannableString("  " + getResources().getString(R.string.loc_2066));
                    mStatusMenuUnclearedRow.setSpan(new ImageSpan(getContext(), R.drawable.ic_help_circle_grey600_24dp), 0, 1, 0);

                    SpannableString mStatusMenuClearedRow = new SpannableString("  " + getResources().getString(R.string.loc_2050));
                    mStatusMenuClearedRow.setSpan(new ImageSpan(getContext(), R.drawable.ic_check_grey600_24dp), 0, 1, 0);

                    SpannableString mStatusMenuAllClearedRow = new SpannableString("  " + getResources().getString(R.string.loc_2067));
                    mStatusMenuAllClearedRow.setSpan(new ImageSpan(getContext(), R.drawable.ic_check_all_grey600_24dp), 0, 1, 0);

                    final SpannableString mStatusMenuRows[];
                    if (Utils.isProVersion())
                        mStatusMenuRows = new SpannableString[]{mStatusMenuUnclearedRow,
                                mStatusMenuClearedRow,
                                mStatusMenuAllClearedRow};
                    else
                        mStatusMenuRows = new SpannableString[]{mStatusMenuUnclearedRow,
                                mStatusMenuClearedRow};

                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    for (int i = 0; i < mStatusMenuRows.length; i++) {
                        popupMenu.getMenu().add(0, i, i, mStatusMenuRows[i]);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0:
                                    new SetTransactionStatusTask(mTransaction, Transaction.CS_NON_CLEARED).execute();
                                    break;
                                case 1:
                                    new SetTransactionStatusTask(mTransaction, Transaction.CS_CLEARED).execute();
                                    break;
                                case 2:
                                    new SetTransactionStatusTask(mTransaction, Transaction.CS_RECONCILED).execute();
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * The viewMode picked here is the grouping when one is set, and the view mode otherwise.
         * It selects which ID gives the row its icon and second line.
         */
        @Override
        public void bindTransaction(Transaction transaction, Section section) {
            mTransaction = transaction;
            if (mTransaction.Name == null)
                mTransaction.Name = DataBase.GetString(mTransaction.NameID);

            int viewMode = (mGroupMode == GROUP_NONE ? mViewMode : mGroupMode);
            // ID 0 stands for no category. It stays in place when the row's ID equals the one this
            // list is already limited to. Example: with mCategoryID 5 and a transaction in
            // category 5, the category icon would only repeat the drill-down, so category 0 is
            // kept.
            Category category = DataBase.GetCategory(0);
            if (viewMode == GROUP_CATEGORIES && (mCategoryID == 0 || mCategoryID != mTransaction.CategoryID))
                category = DataBase.GetCategory(mTransaction.CategoryID);
            if (viewMode == GROUP_FAMILY && (mFamilyID == 0 || mFamilyID != mTransaction.FamilyID))
                category = DataBase.GetCategory(mTransaction.FamilyID);
            if (viewMode == GROUP_PAYEE && (mPayeeID == 0 || mPayeeID != mTransaction.PayeeID))
                category = DataBase.GetCategory(mTransaction.PayeeID);
            if (viewMode == GROUP_PROJECTS && (mProjectID == 0 || mProjectID != mTransaction.ProjectID))
                category = DataBase.GetCategory(mTransaction.ProjectID);

            // The icon is hidden when grouping is on but no category was chosen, or when grouping
            // and view mode are both off. The two no-icon layouts take its place in that case.
            mIconLayout.setVisibility(mGroupMode != GROUP_NONE && category.ID() == 0 || mGroupMode == GROUP_NONE && viewMode == GROUP_NONE ? View.GONE : View.VISIBLE);
            mIconLayout2.setVisibility(mGroupMode != GROUP_NONE && category.ID() == 0 || mGroupMode == GROUP_NONE && viewMode == GROUP_NONE ? View.GONE : View.VISIBLE);
            mNoIconLayout.setVisibility(mGroupMode != GROUP_NONE && category.ID() == 0 || mGroupMode == GROUP_NONE && viewMode == GROUP_NONE ? View.VISIBLE : View.GONE);
            mNoIconLayout2.setVisibility(mGroupMode != GROUP_NONE && category.ID() == 0 || mGroupMode == GROUP_NONE && viewMode == GROUP_NONE ? View.VISIBLE : View.GONE);
            if (viewMode != GROUP_NONE) {
                Utils.setCategoryImage(getContext().getAssets(),
                        mIcon, mIconText, mIconBackground,
                        category.ImageIndex, category.Name, category.ID());
                // A transaction without a name shows its category's name instead. `category` then
                // moves to the root category, whose name becomes the comment, and the visibility
                // test below uses that root name.
                if (mTransaction.Name.isEmpty()) {
                    mNameText.setText(category.Name);
                    category = DataBase.GetCategory(category.RootID);
                    mCommentText.setText(category.Name);
                }
                else {
                    mNameText.setText(mTransaction.Name);
                    mCommentText.setText(category.Name);
                }
                mCommentText.setVisibility(category.Name.isEmpty()?View.GONE:View.VISIBLE);
            }
            else {
                // The comment is only loaded in this branch; the other branch shows category names
                // in its place.
                if (mTransaction.Comment == null)
                    mTransaction.Comment = DataBase.GetString(mTransaction.CommentID);

                mNameText.setText(mTransaction.Name);
                mCommentText.setText(mTransaction.Comment);
                mCommentText.setVisibility(mTransaction.Comment.isEmpty()?View.GONE:View.VISIBLE);
            }

            // One signed amount in the list currency fits loan, budget, single-account, grouped
            // and balance-report lists. Otherwise the amount is shown by direction: an entry with
            // no withdraw account is income (green), one with no target account is an expense
            // (negated, red), and a transfer is neutral.
            if (mLoanID != 0 || mBudgetID != 0 || mAccounts.length == 1 || mGroupMode != GROUP_NONE || (mReportsMode && mReportBalance)) {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.Amount, mCurrencyID));
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), (mTransaction.Amount < -1e-13) ? R.color.colorRed : R.color.colorGreen));
            } else if (mTransaction.WithdrawAccountID == 0) {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount, DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
            } else if (mTransaction.TargetAccountID == 0) {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.WithdrawAmount * -1, DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            } else if (DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID) != DataBase.GetAccountCurrency(mTransaction.TargetAccountID) || mTransaction.Tax != 0.0) {
                String withdrawAmount = DataBase.FormatCurrency(mTransaction.WithdrawAmount, DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true);
                String targetAmount = DataBase.FormatCurrency(mTransaction.TargetAmount, DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true);
                // The arrow goes on the line of the shorter text. Example: "1,200.00 €" and "$9"
                // give "1,200.00 €", a line break, then "→ $9"; with equal lengths the arrow
                // follows the withdrawn amount.
                mAmountText.setText(withdrawAmount + ((withdrawAmount.length() > targetAmount.length()) ? "\n\u2192 " : " \u2192\n") + targetAmount);
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
            }
            else {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.WithdrawAmount, DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
            }

            // Day-section lists (overview, ungrouped or loan) put account names, a running balance
            // or a remainder on the second line. Grouped lists and the uncleared section put the
            // date there, since those rows are not under a day header.
            if (!section.MissedUncleared && (mOverviewMode || mGroupMode == GROUP_NONE || mLoanID != 0)) {
                if (mLoanID == 0 && mBudgetID == 0) {
                    // Several accounts (outside balance reports) show which account or accounts
                    // the entry touches; one account shows the running balance after this entry.
                    if (mAccounts.length != 1 && (!mReportsMode || (mReportsMode && !mReportBalance))) {
                        if (mTransaction.WithdrawAccountID == 0) {
                            mDateText.setText(DataBase.GetAccountName(mTransaction.TargetAccountID));
                        } else if (mTransaction.TargetAccountID == 0) {
                            mDateText.setText(DataBase.GetAccountName(mTransaction.WithdrawAccountID));
                        } else {
                            String withdrawAccount = DataBase.GetAccountName(mTransaction.WithdrawAccountID);
                            String targetAccount = DataBase.GetAccountName(mTransaction.TargetAccountID);
                            mDateText.setText(withdrawAccount + ((withdrawAccount.length() > targetAccount.length()) ? "\n\u2192 " : " \u2192\n") + targetAccount);
                        }
                    } else {
                        mDateText.setText(DataBase.FormatCurrency(mTransaction.Balance, mCurrencyID, false));
                    }
                }
                else {
                    // Loan and budget lists show the entry's Remainder field instead.
                    mDateText.setText(DataBase.FormatCurrency(mTransaction.Remainder, mCurrencyID));
                }
            }
            else {
                mDateText.setText(DataBase.FormatDate(mTransaction.Date));
            }
            if (mTransaction.Cleared == Transaction.CS_NON_CLEARED)
                mButtonStatus.setImageResource(R.drawable.ic_help_circle_grey600_24dp);
            else if (mTransaction.Cleared == Transaction.CS_RECONCILED)
                mButtonStatus.setImageResource(R.drawable.ic_check_all_grey600_24dp);
            else
                mButtonStatus.setImageResource(R.drawable.ic_check_grey600_24dp);

            if (mTransaction.Cleared == Transaction.CS_NON_CLEARED && mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY)
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            // Rows marked IsGhost are handled like future rows: the status image is shown instead
            // of the change button.
            mButtonStatus.setVisibility((mTransaction.IsGhost || mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) ? View.GONE : View.VISIBLE);
            mStatusImage.setVisibility((mTransaction.IsGhost || mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) ? View.VISIBLE : View.GONE);
        }

        /**
         * A transaction that is part of a split opens the split editor with this transaction as
         * its parent, not the transaction editor.
         */
        @Override
        public void onClick(View v) {
            // edit
            if (mTransaction.SplitID != 0)
                editSplit(mTransaction.SplitID, mTransaction.ID());
            else
                editTransaction(mTransaction, false);
        }

        /**
         * Rows with ID 0 get no menu. Approve appears only for non-scheduled, uncleared entries
         * dated today or earlier, and apply only for entries with a ScheduleID. Both, like delete,
         * are disabled when the database reports the entry or template as read-only.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mTransaction != null && mTransaction.ID() != 0) {
                menu.setHeaderTitle(mNameText.getText());
                if (mTransaction.ScheduleID == 0 && mTransaction.Cleared == Transaction.CS_NON_CLEARED && mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                    MenuItem item = menu.add(0, R.id.button_approve, 0, R.string.loc_32004);
                    item.setEnabled(!DataBase.isTransactionIDReadOnly(mTransaction.ID()));
                    item.setOnMenuItemClickListener(this);
                }
                if (mTransaction.ScheduleID != 0) {
                    MenuItem item = menu.add(0, R.id.button_apply, 1, R.string.loc_1086);
                    item.setEnabled(!DataBase.isTemplateIDReadOnly(mTransaction.ScheduleID));
                    item.setOnMenuItemClickListener(this);
                }
                menu.add(0, R.id.button_copy, 2, R.string.loc_10).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_edit, 3, R.string.loc_5).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_delete, 4, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isTransactionReadOnly(mTransaction));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mTransaction != null && mTransaction.ID() != 0) {
                switch (item.getItemId()) {
                    case R.id.button_approve:
                        new SetTransactionStatusTask(mTransaction, Transaction.CS_CLEARED).execute();
                        return true;
                    case R.id.button_apply:
                        new ApproveTemplateTask().execute(mTransaction.ScheduleID);
                        return true;
                    case R.id.button_edit:
                        // The view argument of onClick is not used, so null is passed.
                        onClick(null);
                        return true;
                    case R.id.button_copy:
                        editTransaction(mTransaction, true);
                        return true;
                    case R.id.button_delete:
                        // Type code 1 deletes the transaction itself; for a scheduled row, code 2
                        // deletes its template by ScheduleID.
                        if (mTransaction.ScheduleID == 0)
                            new DeleteEntryTask().execute(mTransaction.ID(), 1L);
                        else
                            new DeleteEntryTask().execute(mTransaction.ScheduleID, 2L);
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * A row that sums all transactions under one top-level category, family, payee or project
     * within an income, expense or transfer section in grouped mode. Tapping it drills down, and
     * its menu offers budget setup, edit and delete.
     */
    private class CategoryViewHolder extends BaseViewHolder implements View.OnClickListener,
                                                                        View.OnCreateContextMenuListener,
                                                                        MenuItem.OnMenuItemClickListener{
        private Category mCategory;
        private ImageView mIcon;
        private TextView mIconText;
        private View mIconBackground;
        private TextView mCommentText;
        private TextView mPercentText;

        private CategoryViewHolder(View view) {
            super(view);

            mIcon = (ImageView) view.findViewById(R.id.icon);
            mIconText = (TextView) view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mCommentText = (TextView) view.findViewById(R.id.comment);
            mPercentText = (TextView) view.findViewById(R.id.percent);

            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        /**
         * The share is this category's amount over its section's amount, as a percentage passed to
         * FormatDouble with 1 as its second argument. Example: -120 out of a section total of -400
         * gives 30. A section amount within 1e-13 of zero gives 0 rather than dividing.
         */
        @Override
        public void bindCategory(Section section, Category category) {
            mCategory = category;

            Utils.setCategoryImage(getContext().getAssets(),
                    mIcon, mIconText, mIconBackground,
                    mCategory.ImageIndex, mCategory.Name, mCategory.ID());
            mNameText.setText(mCategory.Name);
            mCommentText.setText(mCategory.Comment);
            mCommentText.setVisibility(mCategory.Comment.isEmpty()?View.GONE:View.VISIBLE);
            String percent = DataBase.FormatDouble(Math.abs(section.Amount) > 1e-13 ? mCategory.Amount / section.Amount * 100 : 0, 1) + "%";
            mPercentText.setText(percent);

            mAmountText.setText(DataBase.FormatCurrency(mCategory.Amount, mCurrencyID));
            mAmountText.setTextColor(ContextCompat.getColor(getContext(), (mCategory.Amount < -1e-13) ? R.color.colorRed : R.color.colorGreen));
        }

        /**
         * Keeps the current IDs and replaces only the one that matches the grouping with the
         * tapped category's ID. The listener then opens a narrower list. With GROUP_NONE nothing
         * happens.
         */
        @Override
        public void onClick(View v) {
            if (mCategory != null && mCategory.ID() != 0) {
                switch(mGroupMode) {
                    case(GROUP_CATEGORIES):
                        mListener.onDrillDown(mCategory.Name, mCategory.ID(), mFamilyID, mPayeeID, mProjectID);
                        break;
                    case(GROUP_FAMILY):
                        mListener.onDrillDown(mCategory.Name, mCategoryID, mCategory.ID(), mPayeeID, mProjectID);
                        break;
                    case(GROUP_PAYEE):
                        mListener.onDrillDown(mCategory.Name, mCategoryID, mFamilyID, mCategory.ID(), mProjectID);
                        break;
                    case(GROUP_PROJECTS):
                        mListener.onDrillDown(mCategory.Name, mCategoryID, mFamilyID, mPayeeID, mCategory.ID());
                        break;
                }
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Category rows with ID 0 get no menu. Delete is disabled when the category is
            // read-only.
            if (mCategory != null && mCategory.ID() != 0) {
                menu.setHeaderTitle(mCategory.Name);
                menu.add(0, R.id.button_setup_budget, 1, R.string.loc_6003).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_edit, 2, R.string.loc_5).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_delete, 3, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isCategoryReadOnly(mCategory));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mCategory != null && mCategory.ID() != 0) {
                if (item.getItemId() == R.id.button_delete) {
                    // Type code 0 makes DeleteEntryTask delete a category.
                    new DeleteEntryTask().execute(mCategory.ID(), 0L);
                    return true;
                }
                if (item.getItemId() == R.id.button_edit) {
                    Intent intent = new Intent(getContext(), ActivityEditCategory.class);
                    intent.putExtra("com.sydeza.finance.categoryID", mCategory.ID());
                    startActivityForResult(intent, 0);
                    return true;
                }

                // Pre-fills a budget with this row's name, its absolute total and the list
                // currency. The category ID goes under the extra key that matches the current
                // grouping.
                if (item.getItemId() == R.id.button_setup_budget) {
                    Intent intent = new Intent(getContext(), ActivityEditBudget.class);
                    intent.putExtra("com.sydeza.finance.budgetTitle", mCategory.Name);
                    intent.putExtra("com.sydeza.finance.Amount", Math.abs(mCategory.Amount));
                    intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
                    switch(mGroupMode) {
                        case(GROUP_CATEGORIES):
                            intent.putExtra("com.sydeza.finance.categoryID", mCategory.ID());
                            break;
                        case(GROUP_FAMILY):
                            intent.putExtra("com.sydeza.finance.familyID", mCategory.ID());
                            break;
                        case(GROUP_PAYEE):
                            intent.putExtra("com.sydeza.finance.payeeID", mCategory.ID());
                            break;
                        case(GROUP_PROJECTS):
                            intent.putExtra("com.sydeza.finance.projectID", mCategory.ID());
                            break;
                    }
                    startActivityForResult(intent, 0);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Section header. The uncleared section shows its number of entries instead of an amount, and
     * both texts use the accent color.
     */
    private class HeaderViewHolder extends BaseViewHolder {
        private Section mSection;

        HeaderViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindHeader(Section section) {
            mSection = section;

            mNameText.setText(mSection.Name);
            mNameText.setTextColor(ContextCompat.getColor(getContext(), (mSection.MissedUncleared ? R.color.colorAccent : R.color.textColorSecondary)));
            if (mSection.MissedUncleared)
                mAmountText.setText(String.valueOf(mSection.Entries.size()));
            else
                mAmountText.setText(DataBase.FormatCurrency(mSection.Amount, mCurrencyID, true));
            mAmountText.setTextColor(ContextCompat.getColor(getContext(), !mSection.MissedUncleared ? R.color.textColorSecondary : R.color.colorAccent));
        }
    }

    /**
     * Footer row: empty name, and the section amount in the list currency.
     */
    private class FooterViewHolder extends BaseViewHolder {
        private Section mSection;

        FooterViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindFooter(Section section) {
            mSection = section;
            mNameText.setText(null);
            mAmountText.setText(DataBase.FormatCurrency(mSection.Amount, mCurrencyID, true));
        }
    }

    /**
     * Common base so the adapter can call any bind method on any holder. Each subclass overrides
     * only the one for its row type, and the rest stay empty. Every row layout is expected to
     * contain the name and amount views looked up here.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        protected TextView mAmountText;

        BaseViewHolder(View view) {
            super(view);

            mNameText = (TextView) view.findViewById(R.id.name);
            mAmountText = (TextView) view.findViewById(R.id.amount);
        }

        public void bindHeader(Section section) {
        }

        public void bindTransaction(Transaction transaction, Section section) {
        }

        public void bindSplit(Split split, Section section) {
        }

        public void bindCategory(Section section, Category category) {
        }

        public void bindFooter(Section section) {
        }
    }

    /**
     * A block of rows: one day in the dated lists, the uncleared entries, an income, expense or
     * transfer group, or the total line.
     */
    private static class Section {
        String Name;
        /**
         * Day number, that is milliseconds divided by Utils.MILSEC_PER_DAY. Dated lists are built
         * and sorted by it.
         */
        long Day;
        /**
         * Amount sums the entries that were added. Balance is the running balance of the first
         * transaction placed in a day section.
         */
        double Amount, Balance;
        ArrayList<Category> Categories;
        ArrayList<Node> Entries;
        /**
         * Marks the section that collects past uncleared entries. Its rows show dates, and its
         * header shows a count.
         */
        boolean MissedUncleared;
        boolean Total, hasFooter, showBalance;

        Section(String name) {
            Name = name;
            Amount = 0;
            Categories = new ArrayList<>();
            Entries = new ArrayList<>();
            MissedUncleared = false;
            Total = false;
            hasFooter = false;
            showBalance = false;
        }
    }

    /**
     * Exactly one of the two fields is set, depending on the constructor. The adapter tells split
     * rows from transaction rows by a non-null Split.
     */
    private static class Node {
        public Transaction Transaction;
        public Split Split;

        Node(Transaction transaction) {
            Transaction = transaction;
        }

        Node(Split split) {
            Split = split;
        }
    }

    /**
     * Builds the sections in doInBackground and writes straight into the fragment's fields (mData,
     * mAccounts, mCurrencyID, mBudget, mLoan, mForceScroll and its position). The labels are
     * passed in because resources are read on the UI thread before the task starts.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {
        String mFilter;
        String mUnclearedString;
        String mIncomeString;
        String mExpenseString;
        String mTransferString;
        String mTotalString;

        public LoadDataTask(String filter, String unclearedString, String incomeString, String expenseString, String transferString, String totalString) {
            // Trimmed and upper-cased so it can be matched against the upper-cased search cache.
            // Example: " cafe " becomes "CAFE".
            mFilter = filter.trim().toUpperCase();
            mUnclearedString = unclearedString;
            mIncomeString = incomeString;
            mExpenseString = expenseString;
            mTransferString = transferString;
            mTotalString = totalString;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mFilter == null)
                mFilter = "";

            // Only the first load in overview or loan mode (or the first after clearData) scrolls
            // to today. This must be read before mData is replaced on the next line.
            mForceScroll = ((mOverviewMode || mLoanID != 0) && mData == null);

            mData = new ArrayList<>();
            // Overview and report lists cover all accounts, so the account array is rebuilt on
            // each load, honoring the current hidden-accounts setting.
            if (mOverviewMode || mReportsMode) {
                Account accounts[] = DataBase.GetAccounts(mShowHiddenAccounts, false);
                mAccounts = new long[accounts.length];
                for (int i = 0; i < accounts.length; i++)
                    mAccounts[i] = accounts[i].ID();
            }
            Transaction[] transactions = new Transaction[0];
            // Entries come from the budget history first, then from the loan, and otherwise from a
            // general query over the database interval and the fragment's restrictions.
            if (mBudgetID != 0) {
                mBudget = DataBase.GetBudgetHistory(mBudgetID, true, mBudgetHistoryIndex, mBudgetHistoryForecast, mCategoryID, mFamilyID, mPayeeID, mProjectID);
                mCurrencyID = mBudget.CurrencyID;

                if (mBudgetHistoryForecast) {
                    // An index outside the forecast or history array leaves the empty array in
                    // place, so the list shows as empty.
                    if (mBudget.Forecast != null && mBudgetHistoryIndex >= 0 && mBudgetHistoryIndex < mBudget.Forecast.length)
                        transactions = mBudget.Forecast[mBudgetHistoryIndex].Transactions;
                }
                else {
                    if (mBudget.History != null && mBudgetHistoryIndex >= 0 && mBudgetHistoryIndex < mBudget.History.length)
                        transactions = mBudget.History[mBudgetHistoryIndex].Transactions;
                }
            }
            else if (mLoanID != 0) {
                mLoan = DataBase.GetLoanTransactions(mLoanID);
                mCurrencyID = mLoan.CurrencyID;

                transactions = mLoan.Transactions;
            } else
                transactions = DataBase.GetTransactions(mCurrencyID, DataBase.IntervalBegin(), DataBase.IntervalEnd(), mAccounts, mCategoryID, mFamilyID, mPayeeID, mProjectID, mOverviewMode);

            Log.d("Filter", mFilter);
            // Each transaction builds its search cache once and keeps it on the object. Later
            // filters only rerun the substring test.
            if (!mFilter.isEmpty()) {
                for (Transaction transaction : transactions) {
                    if (isCancelled())
                        break;

                    // The cache holds upper-cased name, comment, both custom texts, the four
                    // category names, the amounts, the account names, and the split and loan names
                    // where present. A match in any of them lets the entry pass.
                    if (transaction.SearchCache == null) {
                        transaction.SearchCache = new ArrayList<>();
                        if (transaction.Name == null)
                            transaction.Name = DataBase.GetString(transaction.NameID);
                        if (transaction.Comment == null)
                            transaction.Comment = DataBase.GetString(transaction.CommentID);
                        if (transaction.CustomText1 == null)
                            transaction.CustomText1 = DataBase.GetString(transaction.CustomText1ID);
                        if (transaction.CustomText2 == null)
                            transaction.CustomText2 = DataBase.GetString(transaction.CustomText2ID);

                        transaction.SearchCache.add(transaction.Name.toUpperCase());
                        transaction.SearchCache.add(transaction.Comment.toUpperCase());
                        transaction.SearchCache.add(transaction.CustomText1.toUpperCase());
                        transaction.SearchCache.add(transaction.CustomText2.toUpperCase());

                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.CategoryID).toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.FamilyID).toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.PayeeID).toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.ProjectID).toUpperCase());

                        // Amounts go in as Java's double text. Example: 12.5 is stored as "12.5"
                        // and 12 as "12.0", so the filter "12.0" finds whole twelves.
                        transaction.SearchCache.add(String.valueOf(transaction.Amount).toUpperCase());
                        if (transaction.WithdrawAccountID != 0) {
                            transaction.SearchCache.add(DataBase.GetAccountName(transaction.WithdrawAccountID).toUpperCase());
                            transaction.SearchCache.add(String.valueOf(transaction.WithdrawAmount).toUpperCase());
                        }
                        if (transaction.TargetAccountID != 0) {
                            transaction.SearchCache.add(DataBase.GetAccountName(transaction.TargetAccountID).toUpperCase());
                            transaction.SearchCache.add(String.valueOf(transaction.TargetAmount).toUpperCase());
                        }
                        if (transaction.SplitID != 0) {
                            Split split = DataBase.GetSplit(transaction.SplitID);
                            transaction.SearchCache.add(split.Name.toUpperCase());
                            transaction.SearchCache.add(split.Comment.toUpperCase());
                        }
                        if (transaction.LoanID != 0) {
                            Loan loan = DataBase.GetLoan(transaction.LoanID);
                            transaction.SearchCache.add(loan.Name.toUpperCase());
                        }
                    }

                    // Reset on every run, since the cached object may have passed an earlier,
                    // different filter.
                    transaction.SearchPass = false;
                    for (String a : transaction.SearchCache) {
                        if (a.contains(mFilter)) {
                            transaction.SearchPass = true;
                            break;
                        }
                    }
                }
            }

            // Builds day sections, newest first in overview and loan mode. Grouped lists outside
            // these modes use the category branch below.
            if (mOverviewMode || mGroupMode == GROUP_NONE || mLoanID != 0) {
                Section totalSection = new Section(mTotalString);
                totalSection.Total = true;

                Section unclearedSection = new Section(mUnclearedString);
                unclearedSection.MissedUncleared = true;
                // Placing the uncleared section on tomorrow's day number sorts it just above
                // today. Example: today 19000 gives 19001, so the descending order is a future day
                // 19002, then uncleared, then today.
                unclearedSection.Day = DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY + 1;
                // current is the last day section. save keeps it while an entry goes to the
                // uncleared section, so the same day can continue afterwards. An entry joins
                // current only when its day matches, so same-day entries that are not next to each
                // other get separate sections.
                Section current = null, save = null;
                long day = -1;

                for (Transaction transaction : transactions) {
                    if (isCancelled())
                        break;
                    if (!mFilter.isEmpty() && !transaction.SearchPass)
                        continue;
                    // In reports, uncleared entries are dropped unless asked for. Outside balance
                    // reports, loan and transfer entries are dropped when switched off.
                    if (mReportsMode && !mShowUncleared && transaction.Cleared == Transaction.CS_NON_CLEARED)
                        continue;
                    if (mReportsMode && !mReportBalance) {
                        if (!mShowLoans && transaction.LoanID != 0)
                            continue;
                        if (!mShowTransfers && transaction.isTransfer())
                            continue;
                        if (!mReportCashflow) {
                            // With mShowExpenses, income (no withdraw account) and positive
                            // transfers are dropped; without it, expenses (no target account) and
                            // negative transfers are dropped.
                            if ((mShowExpenses && (transaction.WithdrawAccountID == 0 || (transaction.isTransfer() && transaction.Amount > 0))) ||
                                    (!mShowExpenses && (transaction.TargetAccountID == 0 || (transaction.isTransfer() && transaction.Amount < 0))))
                                continue;

                            // The category, family, payee and project reports keep only
                            // transactions whose category, family, payee or project ID equals the
                            // one stored by newReportInstance.
                            if (mReportType == DataBase.CATEGORY_ROOT && mCategoryID != transaction.CategoryID)
                                continue;
                            if (mReportType == DataBase.FAMILY_ROOT && mFamilyID != transaction.FamilyID)
                                continue;
                            if (mReportType == DataBase.PAYEE_ROOT && mPayeeID != transaction.PayeeID)
                                continue;
                            if (mReportType == DataBase.PROJECT_ROOT && mProjectID != transaction.ProjectID)
                                continue;
                        }
                    }

                    Section section;
                    // Only overview lists divert entries: uncleared ones dated today or earlier go
                    // to the uncleared section. Future and cleared entries, and every entry in
                    // other modes, go to their day section.
                    if (!mOverviewMode || mReportsMode || transaction.Cleared != Transaction.CS_NON_CLEARED || transaction.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                        if (current != null && day == transaction.Date.getTime() / Utils.MILSEC_PER_DAY)
                            section = current;
                        else {
                            section = new Section(DataBase.FormatDateLong(transaction.Date));
                            section.Day = transaction.Date.getTime() / Utils.MILSEC_PER_DAY;
                            section.Balance = transaction.Balance;

                            mData.add(section);
                            day = section.Day;
                        }
                        // The total counts only cleared entries and future ones. Past uncleared
                        // entries still add to their own section's Amount on the next line.
                        if (transaction.Cleared != Transaction.CS_NON_CLEARED || transaction.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY)
                            totalSection.Amount += transaction.Amount;
                    } else {
                        // keep the current day section so it can be continued after the uncleared entry
                        save = current;
                        section = unclearedSection;
                    }
                    section.Amount += transaction.Amount;

                    // In plain, overview and balance lists, the parts of a split are merged into
                    // one split node per section. The amount is reset to 0 and rebuilt from the
                    // parts that touch the split's account. Example: split account A, parts
                    // withdrawing 30 and 20 from A, gives -50.
                    if (transaction.SplitID != 0 && mLoanID == 0 && mBudgetID == 0 && (!mReportsMode || mReportBalance)) {
                        Split split = null;
                        for (Node node : section.Entries)
                            if (node.Split != null && node.Split.ID() == transaction.SplitID) {
                                split = node.Split;
                                break;
                            }
                        if (split == null) {
                            split = DataBase.GetSplit(transaction.SplitID);
                            // Resets the amount read from the database so that only the parts in
                            // this section are summed. The balance shown is the first part's.
                            split.Amount = 0;
                            split.Balance = transaction.Balance;
                            section.Entries.add(new Node(split));
                        }

                        if (transaction.WithdrawAccountID == split.AccountID)
                            split.Amount -= transaction.WithdrawAmount;
                        if (transaction.TargetAccountID == split.AccountID)
                            split.Amount += transaction.TargetAmount;
                    } else
                        section.Entries.add(new Node(transaction));
                    // An uncleared entry puts back the day section that was current before it, so
                    // a following entry of that day joins it again.
                    if (!section.MissedUncleared)
                        current = section;
                    else
                        current = save;
                }

                // Collections.sort is stable, so sections with the same day keep the order they
                // were created in.
                if (mOverviewMode || mLoanID !=0) {
                    if (!unclearedSection.Entries.isEmpty())
                        mData.add(unclearedSection);

                    Comparator<Section> byDay = new Comparator<Section>() {
                        @Override
                        public int compare(Section t1, Section t2) {
                            // Descending by day: later days come first.
                            return (t1.Day == t2.Day) ? 0 : ((t1.Day < t2.Day) ? 1 : -1);
                        }
                    };
                    java.util.Collections.sort(mData, byDay);

                    // The total is added after sorting so it ends up last. Loan lists get no
                    // total.
                    if (!mData.isEmpty() && mLoanID ==0)
                        mData.add(totalSection);

                    // Counts the rows of the leading future sections. Example: future sections
                    // with 3 and 1 entries give 4 + 2 = 6, the row of the next header. Category
                    // rows are left out because this branch adds none. If every section is in the
                    // future, the position falls back to 0.
                    if (mForceScroll) {
                        // skip the future sections; if there are only future sections, stay at the top
                        mForceScrollPosition = 0;
                        for (Section section : mData) {
                            if (section.MissedUncleared || section.Day <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY)
                                return null;
                            mForceScrollPosition += section.Entries.size() + 1 + (section.hasFooter ? 1 : 0);
                        }
                        mForceScrollPosition = 0;
                    }
                }
                else if (!mData.isEmpty())
                    mData.add(totalSection);
            }
            else {
                // Grouped mode: every entry goes to the income, expense or transfer section and,
                // inside it, to a category row. An entry whose group ID comes out as 0 stays as
                // its own entry row.
                Section totalSection = new Section(mTotalString);
                totalSection.Total = true;

                // income, expense, transfer, total
                final Section[] sections = new Section[4];
                sections[0] = new Section(mIncomeString);
                sections[1] = new Section(mExpenseString);
                sections[2] = new Section(mTransferString);
                sections[3] = totalSection;

                for (Transaction transaction : transactions) {
                    if (isCancelled())
                        break;
                    if (!mFilter.isEmpty() && !transaction.SearchPass)
                        continue;

                    Section section;
                    // No target account means expense, and no withdraw account means income.
                    // Entries with both accounts are transfers.
                    if (transaction.TargetAccountID == 0)
                        section = sections[1];
                    else if (transaction.WithdrawAccountID == 0)
                        section = sections[0];
                    else
                        section = sections[2];

                    // The category row comes from DataBase.GetTopParent applied to the entry's ID
                    // for the grouping and to the fragment's own ID of that kind. A result of 0
                    // puts the entry in the section's entry list instead.
                    long categoryID = 0;
                    if (mGroupMode == GROUP_CATEGORIES)
                        categoryID = DataBase.GetTopParent(transaction.CategoryID, mCategoryID);
                    else if (mGroupMode == GROUP_FAMILY)
                        categoryID = DataBase.GetTopParent(transaction.FamilyID, mFamilyID);
                    else if (mGroupMode == GROUP_PAYEE)
                        categoryID = DataBase.GetTopParent(transaction.PayeeID, mPayeeID);
                    else if (mGroupMode == GROUP_PROJECTS)
                        categoryID = DataBase.GetTopParent(transaction.ProjectID, mProjectID);

                    // A category appears once per section. The first matching entry fetches it
                    // from the database, and later ones reuse that object so its Amount keeps
                    // adding up.
                    Category category = null;
                    if (categoryID != 0) {
                        for (Category item : section.Categories)
                            if (item.ID() == categoryID) {
                                category = item;
                                break;
                            }

                        if (category == null) {
                            category = DataBase.GetCategory(categoryID);
                            section.Categories.add(category);
                        }
                    } else
                        section.Entries.add(new Node(transaction));

                    // Past uncleared entries are listed but left out of the category, section and
                    // total amounts.
                    if (transaction.Cleared != Transaction.CS_NON_CLEARED || transaction.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                        if (category != null)
                            category.Amount += transaction.Amount;
                        section.Amount += transaction.Amount;
                        totalSection.Amount += transaction.Amount;
                    }
                }

                // Sorts by absolute amount, largest first. Amounts within 1e-13 of each other
                // count as equal, so -50 and 50 tie.
                java.util.Comparator<Category> byAmount = new java.util.Comparator<Category>() {
                    @Override
                    public int compare(Category o1, Category o2) {
                        return (Math.abs(Math.abs(o1.Amount) - Math.abs(o2.Amount)) < 1e-13) ? 0 : (Math.abs(o1.Amount) < Math.abs(o2.Amount)) ? 1 : -1;
                    }
                };
                java.util.Comparator<Node> byEntAmount = new java.util.Comparator<Node>() {
                    @Override
                    public int compare(Node o1, Node o2) {
                        if (o1.Transaction == null && o2.Transaction == null)
                            return 0;
                        return (Math.abs(Math.abs(o1.Transaction.Amount) - Math.abs(o2.Transaction.Amount)) < 1e-13) ? 0 : (Math.abs(o1.Transaction.Amount) < Math.abs(o2.Transaction.Amount)) ? 1 : -1;
                    }
                };
                java.util.Collections.sort(sections[0].Categories, byAmount);
                java.util.Collections.sort(sections[1].Categories, byAmount);
                java.util.Collections.sort(sections[2].Categories, byAmount);
                java.util.Collections.sort(sections[0].Entries, byEntAmount);
                java.util.Collections.sort(sections[1].Entries, byEntAmount);
                java.util.Collections.sort(sections[2].Entries, byEntAmount);

                // Empty groups are left out, and the total is added only when at least one group
                // remains.
                if (!sections[0].Categories.isEmpty() || !sections[0].Entries.isEmpty())
                    mData.add(sections[0]);
                if (!sections[1].Categories.isEmpty() || !sections[1].Entries.isEmpty())
                    mData.add(sections[1]);
                if (!sections[2].Categories.isEmpty() || !sections[2].Entries.isEmpty())
                    mData.add(sections[2]);
                if (!mData.isEmpty())
                    mData.add(sections[3]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // With the fragment detached (for example during an activity rebuild), the task
            // reference is kept, so onActivityCreated sees it finished and shows the result after
            // reattaching.
            if (getContext() == null)
                return;
            mLoadDataTask = null;
            if (!isCancelled())
                displayData();
        }
    }

    /**
     * params[0] is the ID and params[1] the type code: 0 category, 1 transaction, 2 scheduled
     * template, 3 split. Any other code returns false. Each branch checks read-only first and
     * starts an undo step before it deletes.
     */
    private class DeleteEntryTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Long... params) {
            if (params[1] == 0L) {
                if (DataBase.isCategoryIDReadOnly(params[0]))
                    return false;
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteCategory(params[0]);
                return true;
            }
            else if (params[1] == 1L) {
                if (DataBase.isTransactionIDReadOnly(params[0]))
                    return false;
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteTransaction(params[0]);
                return true;
            }
            else if (params[1] == 2L) {
                if (DataBase.isTemplateIDReadOnly(params[0]))
                    return false;
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteScheduleTransaction(params[0]);
                return true;
            }
            else if (params[1] == 3L) {
                if (DataBase.isSplitIDReadOnly(params[0]))
                    return false;
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteSplit(params[0]);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            taskResult(result);
            // The undo action repeats taskResult's refresh: reload, notify the listener and upload
            // the sync data.
            if (result == Boolean.TRUE) {
                Snackbar.make(mRecyclerView,
                        getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DataBase.Undo();
                                updateData();
                                mListener.onDataUpdated();
                                SydezaFinanceApplication.UploadAutoSyncData();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Applies the template given by ID after a read-only check, recording an edit undo step; the
     * outcome goes to taskResult.
     */
    private class ApproveTemplateTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Long... params) {
            if (DataBase.isTemplateIDReadOnly(params[0]))
                return false;
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.ApplyScheduleTransaction(params[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            taskResult(result);
        }
    }

    private class SetTransactionStatusTask extends AsyncTask<Void, Void, Boolean> {
        long mID;
        boolean mIsTemplate;
        int mStatus;

        /**
         * The target is resolved here on the UI thread: a scheduled row changes its template (by
         * ScheduleID), and any other row changes the transaction by its own ID.
         */
        SetTransactionStatusTask(Transaction transaction, int status) {
            mID = transaction.ScheduleID == 0 ? transaction.ID() : transaction.ScheduleID;
            mIsTemplate = transaction.ScheduleID != 0;
            mStatus = status;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mIsTemplate) {
                if (DataBase.isTemplateIDReadOnly(mID))
                    return false;
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                // A template's status lives on its embedded transaction. The template is saved
                // back with its schedule unchanged.
                ScheduleTransaction schedule = DataBase.GetScheduleTransaction(mID);
                schedule.mTransaction.Cleared = mStatus;
                DataBase.EditScheduleTransaction(schedule.mTransaction, schedule.mSchedule);
                return true;
            }
            else {
                if (DataBase.isTransactionIDReadOnly(mID))
                    return false;
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                // Re-reads the transaction from the database instead of using the bound row
                // object, then saves only the new cleared state.
                Transaction transaction = DataBase.GetTransaction(mID);
                transaction.Cleared = mStatus;
                DataBase.EditTransaction(transaction);
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            taskResult(result);
        }
    }

    /**
     * Sets the status on the split and then on each of its part transactions under a single undo
     * step, so the row icons of split and parts stay in step.
     */
    private class SetSplitStatusTask extends AsyncTask<Void, Void, Boolean> {
        long mID;
        int mStatus;

        SetSplitStatusTask(long splitID, int status) {
            mID = splitID;
            mStatus = status;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (DataBase.isSplitIDReadOnly(mID))
                return false;
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            Split split = DataBase.GetSplit(mID);
            split.Cleared = mStatus;
            DataBase.EditSplit(split);

            Transaction subtrans[] = DataBase.GetSplitTransactions(mID);
            for(Transaction transaction : subtrans) {
                transaction.Cleared = mStatus;
                DataBase.EditTransaction(transaction);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            taskResult(result);
        }
    }

    /**
     * Copies the split, then passes each of its part transactions to AddTransaction with SplitID
     * pointing to the new split, all under one undo step.
     */
    private class CopySplitTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Long... params) {
            if (DataBase.isSplitIDReadOnly(params[0]))
                return false;
            DataBase.InitUndo(DataBase.UNDO_ADD);
            long newID = DataBase.AddSplit(DataBase.GetSplit(params[0]));
            Transaction[] subtrans = DataBase.GetSplitTransactions(params[0]);
            for(Transaction transaction : subtrans) {
                transaction.SplitID = newID;
                DataBase.AddTransaction(transaction);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            taskResult(result);
        }
    }
}
