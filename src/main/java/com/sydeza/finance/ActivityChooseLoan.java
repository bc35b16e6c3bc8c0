/*
 * Lets the user pick a loan and hands its ID back to the calling activity as a result, then
 * finishes. A FragmentLoans in the loans_fragment container shows the list. Drilling down replaces
 * it with a filtered FragmentLoans pushed on the back stack, and popping the stack re-reads the
 * visible fragment and reapplies the search text. Search, menu and memory callbacks all act
 * through mFragmentLoans, so that field is re-pointed on creation, restore, drill-down and every
 * back-stack change.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

public class ActivityChooseLoan extends BaseActivity implements Toolbar.OnMenuItemClickListener, FragmentLoans.FragmentLoansListener, FragmentManager.OnBackStackChangedListener {

    private Toolbar mToolbar;
    private FragmentLoans mFragmentLoans;
    /**
     * Cached copy of the show-all preference, default true; the menu toggle flips it and writes it
     * back.
     */
    private boolean mShowAllLoans;
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_loan);

        mShowAllLoans = DataBase.Preferences.getBoolean("com.sydeza.finance.ShowAllLoans", true);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_1102);
        mToolbar.inflateMenu(R.menu.activity_choose_loan);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mToolbar.setOnMenuItemClickListener(this);

        final SearchManager searchManager =
                (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        mSearchView =
                (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke is handled like a submit, so the list filters live as the query
                // changes.
                return onQueryTextSubmit(newText);
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                mFragmentLoans.updateData(query);
                return true;
            }
        });

        // The fragment manager re-creates the fragment on restore, so the root list is added only
        // on a fresh start. The root uses mode 0, an empty query and zero IDs.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mFragmentLoans  = FragmentLoans.newInstance(getResources().getString(R.string.loc_1102), 0, "", 0, 0, 0, 0);
            ft.add(R.id.loans_fragment, mFragmentLoans);
            ft.commit();
        }
        else {
            // Recovers the instance stored under the same key in onSaveInstanceState; without
            // this, mFragmentLoans would stay null after a restore.
            mFragmentLoans = (FragmentLoans) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentLoans");
        }

        // Runs after the menu is inflated so the checkbox matches the stored preference.
        mToolbar.getMenu().findItem(R.id.action_show_all).setChecked(mShowAllLoans);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mFragmentLoans", mFragmentLoans);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Data is dropped only at the background trim level; other levels keep it.
        if (TRIM_MEMORY_BACKGROUND == level) {
            mFragmentLoans.clearData();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_none:
                // Returns ID 0 through the same result path as a real selection.
                onLoanSelected(0);
                return true;
            case R.id.action_show_all: {
                mShowAllLoans = !mShowAllLoans;
                item.setChecked(mShowAllLoans);
                DataBase.Preferences.edit().putBoolean("com.sydeza.finance.ShowAllLoans", mShowAllLoans).apply();
                // Reloads without passing a query, unlike the search and back-stack paths.
                mFragmentLoans.updateData();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onDataUpdated() {

    }

    @Override
    public void onLoanSelected(long loanID) {
        Intent returnIntent = new Intent();
        // The caller reads the chosen ID from this extra key.
        returnIntent.putExtra("com.sydeza.finance.loanID", loanID);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackStackChanged() {
        // After a push or pop the visible fragment may have changed, so the field is re-fetched
        // before its "Title" argument and the current search text are applied.
        mFragmentLoans = (FragmentLoans) getSupportFragmentManager().findFragmentById(R.id.loans_fragment);
        final Bundle args = mFragmentLoans.getArguments();
        mToolbar.setTitle(args.getString("Title"));
        mFragmentLoans.updateData(mSearchView.getQuery().toString());
    }

    @Override
    public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
        // Drill-down lists use the stored group mode, default 1, while the root list always uses
        // 0.
        final int mode = DataBase.Preferences.getInt("LoansGroupMode", 1);
        mToolbar.setTitle(title);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mFragmentLoans = FragmentLoans.newInstance(title, mode, mSearchView.getQuery().toString(), categoryID, familyID, payeeID, projectID);
        ft.replace(R.id.loans_fragment, mFragmentLoans);
        // Putting the change on the back stack lets Back return to the parent list, which fires
        // onBackStackChanged.
        ft.addToBackStack(null);
        ft.commit();
    }
}
