/*
 * Opens the main screen on a new base and taps each drawer item in table order. For each one it
 * checks which activity the started Intent targets, and that the activity is still open after
 * setup. Because the table's length must equal the menu's size, adding or removing a drawer item
 * fails the test until the table is changed to match. The close item is last, because after it the
 * base is closed and the last-file preference is gone.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.sydeza.finance.database.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Each drawer item of the main screen starts its screen, which opens (the cloud sync, unpaid
     * here, the premium screen); the last one closes the base and goes back to the launcher.
     */
    @Test
    public void eachDrawerItemStartsItsScreen() throws Exception {
        BaseFixture.newBase(RuntimeEnvironment.getApplication());
        ActivityAccounts main = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        Object[][] routes = {
                {R.id.nav_accounts, ActivityAccounts.class}, {R.id.nav_categories, ActivityCategories.class},
                {R.id.nav_budget, ActivityBudget.class}, {R.id.nav_loans, ActivityLoans.class},
                {R.id.nav_reports, ActivityReports.class}, {R.id.nav_currencies, ActivityCurrencies.class},
                {R.id.nav_sms, ActivitySMSProviders.class}, {R.id.nav_cloud, ActivityPremiumVersion.class},
                {R.id.nav_wipe_data, ActivityWipeData.class}, {R.id.nav_settings, ActivitySettings.class},
                {R.id.nav_premium, ActivityPremiumVersion.class}, {R.id.nav_presentation, ActivityPresentation.class},
                {R.id.nav_about, ActivityAbout.class}, {R.id.nav_close, ActivityFileBrowser.class}};
        // A menu item missing from the table, or one too many in it, fails here.
        assertEquals(routes.length, menu.size());

        for (Object[] route : routes) {
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(menu.performIdentifierAction((Integer) route[0], 0));
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The table holds mixed types, so the class comes back as Object and is cast.
            @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) route[1];
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            // Currencies open for editing, not as the picker.
            if (screen == ActivityCurrencies.class)
                assertFalse(intent.getBooleanExtra("com.sydeza.finance.noEditing", true));
            // A screen that finished during setup would mean it refused to open.
            assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
        assertFalse(DataBase.IsOpened());
        assertFalse(SydezaFinanceApplication.Preferences.contains("com.sydeza.finance.LastDataBaseFile"));
    }
}
