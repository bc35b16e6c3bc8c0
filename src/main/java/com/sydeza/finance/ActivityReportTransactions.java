/*
 * Shows a report's transaction list below a date-interval picker, both hosted as fragments in this
 * activity. Intent extras choose the category, its root and which kinds of transactions are
 * included, and FragmentTransactions is built from them once. Interval changes, activity results,
 * search text and local data-update broadcasts each ask that fragment to reload. A toolbar menu
 * picks how the list is grouped, and the choice is stored in preferences so the next report opens
 * with it.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

public class ActivityReportTransactions extends BaseActivity implements
        FragmentInterval.FragmentIntervalListener,
        FragmentTransactions.FragmentTransactionsListener,
        Toolbar.OnMenuItemClickListener {

    /**
     * Both fragment references are set in onCreate, either newly built or taken back from saved
     * state, and the later callbacks use them without a null check.
     */
    private Toolbar mToolbar;
    private FragmentInterval mFragmentInterval;
    private FragmentTransactions mFragmentTransactions;

    /**
     * Data-update broadcasts reload the list only while the activity is resumed.
     */
    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFragmentTransactions.updateData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_transactions);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Ids 0 through 4 select fixed title strings. Any other id, say 17, is treated as a real
        // category whose name is read from the database, and the same id is passed on to the
        // fragment.
        final long categoryID = getIntent().getLongExtra("com.sydeza.finance.categoryID", 0);
        if (categoryID == 0)
            mToolbar.setTitle(getString(R.string.loc_21006));
        else if (categoryID == 1)
            mToolbar.setTitle(getString(R.string.loc_23012));
        else if (categoryID == 2)
            mToolbar.setTitle(getString(R.string.loc_1038));
        else if (categoryID == 3)
            mToolbar.setTitle(getString(R.string.loc_1039));
        else if (categoryID == 4)
            mToolbar.setTitle(getString(R.string.loc_23020));
        else
            mToolbar.setTitle(DataBase.GetCategoryName(categoryID));

        mToolbar.inflateMenu(R.menu.activity_report_transactions);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The project grouping item is shown only in the pro version.
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // A text change is handled as a submit, so the list is filtered again on every keystroke,
        // including an empty query when the field is cleared.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query){
                mFragmentTransactions.updateData(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query){
                return onQueryTextSubmit(query);
            }
        });

        // The group mode comes from the last menu choice and defaults to no grouping. It is read
        // before the branch because it both builds the fragment and checks the matching menu item.
        int groupMode = DataBase.Preferences.getInt("ReportTransactionsGroupMode", FragmentTransactions.GROUP_NONE);

        // Fragments are created and added only on first launch. After recreation the fragment
        // manager has already restored them, so they are looked up by the keys written in
        // onSaveInstanceState; adding new ones would stack duplicates.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            long rootCategoryID = getIntent().getLongExtra("com.sydeza.finance.rootCategoryID", 0);
            // Missing extras default to including expenses, transfers and loans, excluding
            // uncleared transactions, and turning off both balance and cashflow modes.
            boolean showExpenses = getIntent().getBooleanExtra("com.sydeza.finance.ReportsShowExpenses", true);
            boolean showTransfers = getIntent().getBooleanExtra("com.sydeza.finance.ReportsShowTransfers", true);
            boolean showLoans = getIntent().getBooleanExtra("com.sydeza.finance.ReportsShowLoans", true);
            boolean showUncleared = getIntent().getBooleanExtra("com.sydeza.finance.ReportsShowUncleared", false);
            mFragmentTransactions = FragmentTransactions.newReportInstance(groupMode,
                    getIntent().getBooleanExtra("com.sydeza.finance.ReportBalance", false),
                    getIntent().getBooleanExtra("com.sydeza.finance.ReportCashflow", false),
                    rootCategoryID, categoryID, showExpenses, showTransfers, showLoans, showUncleared);
            mFragmentInterval = new FragmentInterval();
            ft.add(R.id.transactions_fragment, mFragmentTransactions);
            ft.add(R.id.interval_fragment, mFragmentInterval);
            ft.commit();
        } else {
            mFragmentInterval = (FragmentInterval) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentInterval");
            mFragmentTransactions = (FragmentTransactions) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentTransactions");
        }

        displayData();

        // The five checks test distinct modes, so at most one item is checked, and an unrecognised
        // stored value checks none.
        if (groupMode == FragmentTransactions.GROUP_NONE) mToolbar.getMenu().findItem(R.id.action_comment).setChecked(true);
        if (groupMode == FragmentTransactions.GROUP_CATEGORIES) mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
        if (groupMode == FragmentTransactions.GROUP_FAMILY) mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
        if (groupMode == FragmentTransactions.GROUP_PAYEE) mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
        if (groupMode == FragmentTransactions.GROUP_PROJECTS) mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);
    }
    /**
     * Stores both fragment references under the keys that onCreate reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager()
                .putFragment(outState, "mFragmentTransactions", mFragmentTransactions);
        getSupportFragmentManager()
                .putFragment(outState, "mFragmentInterval", mFragmentInterval);
    }

    /**
     * When the app moves to the background, the transactions fragment is told to drop its loaded
     * data to free memory.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level) {
            mFragmentTransactions.clearData();
        }
    }

    /**
     * Each grouping item checks itself, saves its mode as the default for later reports and
     * regroups the current list. Any other item returns false so it is handled elsewhere.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_comment: {
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("ReportTransactionsGroupMode",FragmentTransactions.GROUP_NONE).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_NONE);
                return true;
            }
            case R.id.action_categories: {
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("ReportTransactionsGroupMode",FragmentTransactions.GROUP_CATEGORIES).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_CATEGORIES);
                return true;
            }
            case R.id.action_family: {
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("ReportTransactionsGroupMode",FragmentTransactions.GROUP_FAMILY).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_FAMILY);
                return true;
            }
            case R.id.action_payee: {
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("ReportTransactionsGroupMode",FragmentTransactions.GROUP_PAYEE).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_PAYEE);
                return true;
            }
            case R.id.action_projects: {
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("ReportTransactionsGroupMode",FragmentTransactions.GROUP_PROJECTS).apply();
                mFragmentTransactions.setViewMode(FragmentTransactions.GROUP_PROJECTS);
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Reloads after any returning activity, whatever its result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mFragmentTransactions.updateData();
    }

    /**
     * The interval fragment reports a new range, and the list reloads for it.
     */
    @Override
    public void onIntervalChanged() {
        mFragmentTransactions.updateData();
    }

    /**
     * displayData runs both when the list is reloaded and when it first loads, as well as once in
     * onCreate.
     */
    @Override
    public void onDataUpdated() {
        displayData();
    }

    @Override
    public void onDataLoaded() {
        displayData();
    }

    @Override
    public void onDrillDown(String title, long categoryID, long familyID,
                            long payeeID, long projectID) {
    }

    public void displayData() {
    }
}
