/*
 * Lists loans in a FragmentLoans on a screen with a navigation drawer, with grouping, search, a
 * show-all toggle and drill-down into a group. Drill-down replaces the fragment with a new one
 * filtered by category, family, payee or project IDs and pushes it on the back stack.
 * onBackStackChanged then points mFragmentLoans at whatever fragment now fills the container and
 * restores the title from its "Title" argument. Picking a loan opens ActivityLoanTransactions; its
 * return and a local update broadcast both reload the list and refresh the base class. The
 * grouping mode is kept in "LoansGroupMode" as the integers 0 to 4, which the menu items and the
 * fragment share.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DrawerActivity;
import com.sydeza.finance.utils.Utils;

public class ActivityLoans extends DrawerActivity implements Toolbar.OnMenuItemClickListener, FragmentLoans.FragmentLoansListener, FragmentManager.OnBackStackChangedListener {

    private Toolbar mToolbar;
    private FragmentLoans mFragmentLoans;
    private SearchView mSearchView;
    private boolean mShowAllLoans;

    /**
     * Runs the same reload as a return from another activity; registered only between onResume and
     * onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume() {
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
        setContentView(R.layout.activity_loans);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_1102);
        mToolbar.inflateMenu(R.menu.activity_loans);
        mToolbar.setOnMenuItemClickListener(this);

        // Creating loans is hidden when the database is read-only.
        mToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Both callbacks filter, so the list narrows on every keystroke.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mFragmentLoans.updateData(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return onQueryTextSubmit(s);
            }
        });

        // A fresh start creates the top-level fragment with the screen title, the stored mode, an
        // empty query and zero for all four filter IDs. On recreation the saved fragment is
        // fetched and its own title restored, so a drilled-down title survives rotation.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            mFragmentLoans = FragmentLoans.newInstance(getResources().getString(R.string.loc_1102),
                    DataBase.Preferences.getInt("LoansGroupMode", 0), "", 0, 0, 0, 0);

            fragmentTransaction.add(R.id.loans_fragment, mFragmentLoans);
            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mFragmentLoans = (FragmentLoans) fragmentManager.getFragment(savedInstanceState, "mFragmentLoans");
            mToolbar.setTitle(mFragmentLoans.getArguments().getString("Title"));
        }

        // Added after mFragmentLoans is set; the callback reads the fragment from the container
        // anyway.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        if (DataBase.IsReadOnly()) {
            fab.setEnabled(false);
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentLoans.addLoan();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setupDrawer();

        // Maps the stored mode to menu checks: 0 none, 1 categories, 2 family, 3 payee, 4
        // projects; any other value checks nothing.
        int GroupMode = DataBase.Preferences.getInt("LoansGroupMode", 0);

        // Show-all defaults to true when never stored.
        mShowAllLoans = DataBase.Preferences.getBoolean("com.sydeza.finance.ShowAllLoans", true);
        mToolbar.getMenu().findItem(R.id.action_show_all).setChecked(mShowAllLoans);

        if (GroupMode == 0)
            mToolbar.getMenu().findItem(R.id.action_none).setChecked(true);
        if (GroupMode == 1)
            mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
        if (GroupMode == 2)
            mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
        if (GroupMode == 3)
            mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
        if (GroupMode == 4)
            mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.putFragment(outState, "mFragmentLoans", mFragmentLoans);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level)
            mFragmentLoans.clearData();
    }

    @Override
    public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {

        // Unlike onCreate, the default here is 1, so with no stored mode a drilled-down page
        // groups by categories.
        int GroupMode = DataBase.Preferences.getInt("LoansGroupMode", 1);
        mToolbar.setTitle(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The current search text is carried into the new fragment so the filter stays in place.
        mFragmentLoans = FragmentLoans.newInstance(title, GroupMode, mSearchView.getQuery().toString(), categoryID, familyID, payeeID, projectID);

        fragmentTransaction.replace(R.id.loans_fragment, mFragmentLoans);
        // Back pops this entry and returns to the previous level, which triggers
        // onBackStackChanged.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new:
                mFragmentLoans.addLoan();
                return true;
            case R.id.action_none:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 0).apply();
                mFragmentLoans.setGroupMode(0);
                return true;
            case R.id.action_categories:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 1).apply();
                mFragmentLoans.setGroupMode(1);
                return true;
            case R.id.action_projects:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 4).apply();
                mFragmentLoans.setGroupMode(4);
                return true;
            case R.id.action_family:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 2).apply();
                mFragmentLoans.setGroupMode(2);
                return true;
            case R.id.action_payee:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 3).apply();
                mFragmentLoans.setGroupMode(3);
                return true;
            case R.id.action_show_all:
                // The new value is stored before the fragment reloads.
                mShowAllLoans = !mShowAllLoans;
                item.setChecked(mShowAllLoans);
                DataBase.Preferences.edit().putBoolean("com.sydeza.finance.ShowAllLoans", mShowAllLoans).apply();
                mFragmentLoans.updateData();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        updateData();
    }

    @Override
    public void updateData() {
        mFragmentLoans.updateData();
        super.updateData();
    }

    @Override
    public void onDataUpdated() {
        super.updateData();
    }

    @Override
    public void onLoanSelected(long LoanID) {
        Intent intentLoan = new Intent(this, ActivityLoanTransactions.class);
        intentLoan.putExtra("com.sydeza.finance.loanID", LoanID);
        // Request code 0; when the activity returns, onActivityResult reloads the list.
        startActivityForResult(intentLoan, 0);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mFragmentLoans = (FragmentLoans) fragmentManager.findFragmentById(R.id.loans_fragment);
        mToolbar.setTitle(mFragmentLoans.getArguments().getString("Title"));
        mFragmentLoans.updateData();
        // The back arrow shows while drilled down, with one or more entries on the stack; at the
        // top level the drawer menu icon shows.
        mToolbar.setNavigationIcon((getSupportFragmentManager().getBackStackEntryCount() > 0) ? R.drawable.ic_arrow_back_white_24dp : R.drawable.ic_menu_white_24dp);
        updateData();
    }
}
