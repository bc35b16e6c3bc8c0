/*
 * A base for top-level screens with a navigation drawer. setupDrawer fills the drawer's menu,
 * listens for item taps and makes the toolbar icon either open the drawer or step back through
 * fragments. A tapped item closes the drawer and starts the chosen screen. onBackPressed closes an
 * open drawer first, then hides the task or goes back normally. mDrawerLayout is set only in
 * setupDrawer, so that call must come before any item can be chosen.
 */
package com.sydeza.finance.utils;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sydeza.finance.ActivityAbout;
import com.sydeza.finance.ActivityAccounts;
import com.sydeza.finance.ActivityBudget;
import com.sydeza.finance.ActivityCategories;
import com.sydeza.finance.ActivityCloudBrowser;
import com.sydeza.finance.ActivityCurrencies;
import com.sydeza.finance.ActivityFileBrowser;
import com.sydeza.finance.ActivityLoans;
import com.sydeza.finance.ActivityPremiumVersion;
import com.sydeza.finance.ActivityPresentation;
import com.sydeza.finance.ActivityReports;
import com.sydeza.finance.ActivitySMSProviders;
import com.sydeza.finance.ActivitySettings;
import com.sydeza.finance.ActivityWipeData;
import com.sydeza.finance.R;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;

/**
 * A top-level screen with the navigation drawer: the drawer starts every screen of the app.
 * Subclasses call setupDrawer() in onPostCreate, after their layout (with R.id.drawer_layout,
 * R.id.nav_view and R.id.toolbar) is set.
 */
public class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Stays null until setupDrawer runs, which is why onBackPressed checks it for null.
     */
    protected DrawerLayout mDrawerLayout;
    /**
     * Back on a top-level screen hides the app rather than going back to the previous screen.
     */
    protected boolean isBackButtonHidesActivity = true;

    protected void setupDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The menu is inflated only when it is empty, so a nav_view whose layout already declares
        // a menu, or a second call, does not get the items twice.
        if (navigationView.getMenu().size() == 0)
            navigationView.inflateMenu(R.menu.drawer);
        navigationView.setNavigationItemSelectedListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fragments on the back stack the icon works as "up" and pops one fragment
                // through onBackPressed; with none it opens the drawer from the start edge.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    mDrawerLayout.openDrawer(GravityCompat.START);
                else
                    onBackPressed();
            }
        });
    }

    /**
     * Called before setupDrawer too; the drawer shows nothing that depends on the data.
     */
    public void updateData() {
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open drawer is closed first. Next, with no fragments stacked and
        // the flag set, the whole task moves to the background instead of finishing this screen.
        // Otherwise the normal back behaviour runs.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawers();
        else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && isBackButtonHidesActivity)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed before the switch, so it closes even for an unknown item that
        // returns false.
        mDrawerLayout.closeDrawers();
        Intent intent;
        switch (item.getItemId()) {
            case R.id.nav_accounts: intent = new Intent(this, ActivityAccounts.class); break;
            case R.id.nav_categories: intent = new Intent(this, ActivityCategories.class); break;
            case R.id.nav_budget: intent = new Intent(this, ActivityBudget.class); break;
            case R.id.nav_loans: intent = new Intent(this, ActivityLoans.class); break;
            case R.id.nav_reports: intent = new Intent(this, ActivityReports.class); break;
            case R.id.nav_currencies:
                intent = new Intent(this, ActivityCurrencies.class);
                intent.putExtra("com.sydeza.finance.noEditing", false);
                break;
            case R.id.nav_sms: intent = new Intent(this, ActivitySMSProviders.class); break;
            // The cloud screen opens while the store reports an active subscription, or while the
            // expiry date stored in the base is later than DataBase.CurrentDate().
            case R.id.nav_cloud:
                // Syncing the base needs the subscription, as the rate download does; else the premium screen.
                intent = new Intent(this, SydezaFinanceApplication.storeManager.isSubscriptionActive() || (DataBase.syncGetSubscriptionExpirationDate().getTime() > DataBase.CurrentDate().getTime())
                        ? ActivityCloudBrowser.class : ActivityPremiumVersion.class);
                break;
            case R.id.nav_wipe_data: intent = new Intent(this, ActivityWipeData.class); break;
            case R.id.nav_settings: intent = new Intent(this, ActivitySettings.class); break;
            case R.id.nav_premium: intent = new Intent(this, ActivityPremiumVersion.class); break;
            case R.id.nav_presentation: intent = new Intent(this, ActivityPresentation.class); break;
            case R.id.nav_about: intent = new Intent(this, ActivityAbout.class); break;
            case R.id.nav_close:
                // What the lock screen's close button does.
                DataBase.Close();
                SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.LastDataBaseFile").remove("LastUserID").remove("com.sydeza.finance.InactiveTimeStamp").apply();
                // FLAG_ACTIVITY_CLEAR_TOP finishes any screens above an existing file browser in
                // the task and brings that browser back.
                intent = new Intent(this, ActivityFileBrowser.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            // Returning false leaves an unhandled item unselected in the drawer and starts
            // nothing.
            default:
                return false;
        }
        // The drawer's own screens keep one instance each, brought to the front again.
        if (item.getGroupId() == R.id.nav_group_main)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Returning true makes NavigationView show the tapped item as selected.
        return true;
    }
}
