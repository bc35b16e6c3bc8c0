/*
 * Shows the transactions of one loan, whose ID comes from the "com.sydeza.finance.loanID" intent
 * extra. A FragmentTransactions instance holds the list, and the toolbar and header show the
 * loan's name, paid amount, remainder and repayment progress. The fragment reports back through
 * onDataLoaded and onDataUpdated, and displayData then reads the loan from the fragment. Menu
 * choices set the grouping mode, which is kept in preferences under "LoanTransactionsGroupMode"
 * and read again on the next onCreate. Search text, a local update broadcast and a return from the
 * edit screen each make the fragment reload. mFragmentTransactions is set in onCreate, and the
 * handlers call into it.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

public class ActivityLoanTransactions extends BaseActivity implements FragmentTransactions.FragmentTransactionsListener, Toolbar.OnMenuItemClickListener {
    private Toolbar mToolbar;
    private ProgressBar mProgress;
    private TextView mPaid;
    private TextView mRemainder;
    private FragmentTransactions mFragmentTransactions;

    /**
     * Reloads the fragment whenever the "UpdateDataBroadcast" local broadcast arrives; it is
     * registered only while the activity is resumed, so a paused screen does not reload.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFragmentTransactions.updateData();
        }
    };

    @Override
    protected void onResume() {
        // Each onResume registers once and the matching onPause unregisters once, so the receiver
        // is never registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once so the same value sets both the fragment's first grouping and the checked menu
        // item; it falls back to GROUP_NONE when nothing has been stored.
        int GroupMode = DataBase.Preferences.getInt("LoanTransactionsGroupMode", FragmentTransactions.GROUP_NONE);

        setContentView(R.layout.activity_loan_transactions);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.activity_loan_transactions);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Grouping by project is offered only in the pro version.
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

        mPaid = findViewById(R.id.paid);
        mRemainder = findViewById(R.id.remainder);
        mProgress = findViewById(R.id.progress_bar);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Both callbacks pass the query to the fragment, so the list narrows on every keystroke
        // and not only on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mFragmentTransactions.updateData(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return onQueryTextSubmit(s);
            }
        });

        // On a fresh start the fragment is built with the stored mode, an empty search string and
        // the loan ID, or 0 if the extra is missing. After recreation the fragment manager has
        // already restored the fragment, so it is fetched by the key written in
        // onSaveInstanceState instead of adding a second copy.
        if(savedInstanceState  == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            mFragmentTransactions = FragmentTransactions.newLoanInstance(GroupMode, "", getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
            fragmentTransaction.add(R.id.transactions_fragment, mFragmentTransactions);
            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mFragmentTransactions = (FragmentTransactions) fragmentManager.getFragment(savedInstanceState, "mFragmentTransactions");
        }

        // If the fragment has no loan yet, displayData leaves the header unchanged, and
        // onDataLoaded calls it again.
        displayData();

        // The stored mode checks the matching menu item; a value outside these five leaves none
        // checked.
        if (GroupMode == FragmentTransactions.GROUP_NONE)
            mToolbar.getMenu().findItem(R.id.action_comment).setChecked(true);
        if (GroupMode == FragmentTransactions.GROUP_CATEGORIES)
            mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
        if (GroupMode == FragmentTransactions.GROUP_FAMILY)
            mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
        if (GroupMode == FragmentTransactions.GROUP_PAYEE)
            mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
        if (GroupMode == FragmentTransactions.GROUP_PROJECTS)
            mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        // For a read-only loan, edit and delete are hidden and the button is disabled and hidden.
        // Otherwise a tap adds a transaction and a long press adds a split.
        if (DataBase.isLoanIDReadOnly(getIntent().getLongExtra("com.sydeza.finance.loanID", 0))) {
            mToolbar.getMenu().findItem(R.id.action_edit).setVisible(false);
            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
            fab.setEnabled(false);
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentTransactions.addTransaction();
                }
            });
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mFragmentTransactions.addSplit();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Stores the fragment under the same key that onCreate reads back on recreation.
        fragmentManager.putFragment(outState, "mFragmentTransactions", mFragmentTransactions);
    }

    @Override
    public void onTrimMemory(int level){
        super.onTrimMemory(level);
        // Only the TRIM_MEMORY_BACKGROUND level drops the fragment's data; other levels are
        // ignored.
        if(TRIM_MEMORY_BACKGROUND==level)
            mFragmentTransactions.clearData();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Each grouping item checks itself, stores its mode so the choice survives the next
        // launch, and switches the fragment's view; unhandled items return false.
        switch (item.getItemId()) {
            case R.id.action_comment:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", FragmentTransactions.GROUP_NONE).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_NONE);
                return true;
            case R.id.action_categories:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", FragmentTransactions.GROUP_CATEGORIES).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_CATEGORIES);
                return true;
            case R.id.action_projects:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", FragmentTransactions.GROUP_PROJECTS).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_PROJECTS);
                return true;
            case R.id.action_family:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", FragmentTransactions.GROUP_FAMILY).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_FAMILY);
                return true;
            case R.id.action_payee:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", FragmentTransactions.GROUP_PAYEE).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_PAYEE);
                return true;
            case R.id.action_edit:
                Intent intentLoan = new Intent(this, ActivityEditLoan.class);
                intentLoan.putExtra("com.sydeza.finance.loanID", getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
                startActivityForResult(intentLoan, 0);
                return true;
            case R.id.action_delete:
                // The delete starts on a background thread and finish is called without waiting
                // for it.
                new DeleteLoanTask().execute(getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
                finish();
                return true;
        }
        return false;
    }

    /**
     * Static, so it holds no reference to the activity; the undo record is set up as a delete
     * before the loan is removed, and only the first ID passed is used.
     */
    static class DeleteLoanTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... loanId) {
            DataBase.InitUndo(DataBase.UNDO_DELETE);
            DataBase.DeleteLoan(loanId[0]);
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads after any activity returns, whatever the request or result code.
        mFragmentTransactions.updateData();
    }

    @Override
    public void onDataUpdated() {
        displayData();
    }

    @Override
    public void onDataLoaded() {
        displayData();
    }

    @Override
    public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
    }

    /**
     * Credit loans have the signs of paid and remainder flipped for display.
     */
    public void displayData() {
        Loan loan = mFragmentTransactions.getLoan();

        if(loan != null) {
            mToolbar.setTitle(loan.Name);
            mPaid.setText(DataBase.FormatCurrency(loan.IsCredit ? -loan.Paid : loan.Paid, loan.CurrencyID, true));
            mRemainder.setText(DataBase.FormatCurrency(loan.IsCredit ? -loan.Remainder : loan.Remainder, loan.CurrencyID, true));
            mProgress.setMax(100);
            double repayAmount = loan.IsCredit ? -loan.RepayAmount : loan.RepayAmount;
            // Percentage of the repay amount already paid; zero when there is nothing to repay
            double percent = 0;
            // The small threshold also treats a near-zero float as nothing to repay, avoiding a
            // division that would give infinity. Example, not a credit: RepayAmount 1000 and Paid
            // 250 give 100 * 0.25 = 25.
            if (Math.abs(repayAmount) > 1e-13) percent = 100 * (loan.Paid / repayAmount);
            // The cast truncates, so 33.9 shows as 33 on the 0–100 bar.
            mProgress.setProgress((int) percent);
        }
    }
}
