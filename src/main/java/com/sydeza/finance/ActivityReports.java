/*
 * Fills a categories fragment with one tree of the base, placed under an interval fragment, and
 * opens a transactions report for whichever node is picked. Picking a report type from the menu
 * replaces the tree and clears the back stack, while drilling down stacks each level so back
 * returns one level up. Update broadcasts received while the screen is resumed reload the shown
 * list, and the report type and both toggles are kept in the saved state across recreation.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

/**
 * The categories, payees, family members or projects of the base; choosing one opens its
 * transactions report over the interval, with the running balance or the cash flow (both sides)
 * when those menu items are checked.
 */
public class ActivityReports extends BaseActivity implements FragmentCategories.FragmentCategoriesListener,
        FragmentInterval.FragmentIntervalListener, Toolbar.OnMenuItemClickListener {

    /**
     * Root ID of the tree shown (for example CATEGORY_ROOT); it stays the same while drilling down
     * and is sent as the report's root category.
     */
    private long mReportType;
    private boolean mReportBalance, mReportCashflow;

    /**
     * Any data update is handled like an interval change, so the shown list reloads its data.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onIntervalChanged();
        }
    };

    @Override
    protected void onResume() {
        // Registered only between onResume and onPause, so the list reloads only while this screen
        // is in the foreground.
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
        setContentView(R.layout.activity_reports);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_35960);
        toolbar.inflateMenu(R.menu.activity_reports);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On first creation both fragments are added here; on recreation the fragment manager
        // restores them, so only the fields are read back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.interval_fragment, new FragmentInterval()).commit();
            showReport(DataBase.CATEGORY_ROOT, DataBase.CATEGORY_ROOT, false);
        } else {
            mReportType = savedInstanceState.getLong("mReportType");
            mReportBalance = savedInstanceState.getBoolean("mReportBalance");
            mReportCashflow = savedInstanceState.getBoolean("mReportCashflow");
        }
        // Set after both branches so the freshly inflated menu matches the restored toggles.
        toolbar.getMenu().findItem(R.id.action_balance).setChecked(mReportBalance);
        toolbar.getMenu().findItem(R.id.action_cashflow).setChecked(mReportCashflow);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mReportType", mReportType);
        outState.putBoolean("mReportBalance", mReportBalance);
        outState.putBoolean("mReportCashflow", mReportCashflow);
    }

    private void showReport(long reportType, long rootID, boolean drillDown) {
        mReportType = reportType;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping with a null name and INCLUSIVE removes every drill-down level, so back then
        // leaves the screen instead of returning into the previous tree.
        if (!drillDown)
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.categories_fragment, FragmentCategories.newInstance(reportType, rootID, true, 0));
        if (drillDown)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // The toggles only flip flags that are read when a report is opened, and they return
            // early so the setChecked(true) below is not applied to them.
            case R.id.action_balance: item.setChecked(mReportBalance = !mReportBalance); return true;
            case R.id.action_cashflow: item.setChecked(mReportCashflow = !mReportCashflow); return true;
        }
        // Any other item is checked before matching; an unmatched item stays checked and the
        // method returns false.
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.action_categories: showReport(DataBase.CATEGORY_ROOT, DataBase.CATEGORY_ROOT, false); return true;
            case R.id.action_payee: showReport(DataBase.PAYEE_ROOT, DataBase.PAYEE_ROOT, false); return true;
            case R.id.action_family: showReport(DataBase.FAMILY_ROOT, DataBase.FAMILY_ROOT, false); return true;
            case R.id.action_projects: showReport(DataBase.PROJECT_ROOT, DataBase.PROJECT_ROOT, false); return true;
        }
        return false;
    }

    @Override
    public void onCategorySelected(long id) {
        Intent intent = new Intent(this, ActivityReportTransactions.class);
        intent.putExtra("com.sydeza.finance.categoryID", id);
        intent.putExtra("com.sydeza.finance.rootCategoryID", mReportType);
        // Expenses are shown for every node whose root is not INCOME_ROOT.
        intent.putExtra("com.sydeza.finance.ReportsShowExpenses", DataBase.categoriesGetRoot(id) != DataBase.INCOME_ROOT);
        intent.putExtra("com.sydeza.finance.ReportBalance", mReportBalance);
        intent.putExtra("com.sydeza.finance.ReportCashflow", mReportCashflow);
        startActivity(intent);
    }

    @Override
    public void onDrillDown(long id) {
        // Keeps the current report type but roots the list at the chosen node and pushes the
        // previous level onto the back stack.
        showReport(mReportType, id, true);
    }

    @Override
    public void onIntervalChanged() {
        // The fragment is looked up on each call because showReport replaces it.
        FragmentCategories fragment = (FragmentCategories) getSupportFragmentManager().findFragmentById(R.id.categories_fragment);
        if (fragment != null)
            fragment.updateData();
    }
}
