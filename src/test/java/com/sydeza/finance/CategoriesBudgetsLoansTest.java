/*
 * Checks the categories, budget, reports and loan screens on a base that already holds a cash
 * account, using the real editors and pickers that each screen starts. The spend and budget
 * helpers make entries straight through DataBase. A screen is then built and idled, and its
 * RecyclerView rows are read after a forced layout. Editors are started from the intent the screen
 * launched and saved through their toolbar menu, and their RESULT_OK is delivered back by hand so
 * that the screen reloads. The list helper reaches into the current pager page of the budget
 * screen, because that screen's list lives in a fragment.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.sydeza.finance.BaseFixture.category;
import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.layout;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The categories, budget and loan screens as the drawer opens them, on a new base: what they show
 * for the entries made, and their editors adding and changing one.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesBudgetsLoansTest {
    /**
     * ID of the cash account that every spend withdraws from.
     */
    private long cash;

    @Before
    public void setUp() throws Exception {
        // The screens load in AsyncTasks; here they run at once and post their results.
        cash = Screens.newBaseWithCash();
    }

    @Test
    public void categoriesShowTotalsOfTheIntervalThatFragmentIntervalMoves() {
        long food = category("Food", DataBase.EXPENSE_ROOT);
        spend(30, food, 0, DataBase.CurrentDate());
        // One day before the current interval begins, so this 20 belongs to the previous interval
        // and is absent from the first totals.
        spend(20, food, 0, new Date(DataBase.IntervalBegin().getTime() - 24 * 3600 * 1000L));
        budget(food, 100);

        ActivityCategories screen = Robolectric.buildActivity(ActivityCategories.class).setup().get();
        idle();
        TextView interval = screen.findViewById(R.id.interval);
        String month = interval.getText().toString();
        assertEquals(DataBase.FormatInterval(screen, DataBase.IntervalBegin(), DataBase.IntervalEnd()), month);
        assertEquals("Food", text(row(screen, 0), R.id.name));
        // Only the 30 spent in this interval is shown; the 20 from the day before is left out.
        assertEquals(DataBase.FormatCurrency(30, USD, true), text(row(screen, 0), R.id.comment));

        // Moving to the previous interval changes the label, and the total becomes the 20 spent
        // there.
        screen.findViewById(R.id.button_previous).performClick();
        idle();
        assertNotEquals(month, interval.getText().toString());
        assertEquals(DataBase.FormatCurrency(20, USD, true), text(row(screen, 0), R.id.comment));
    }

    @Test
    public void editCategoryAddsAndRenames() throws Exception {
        ActivityCategories screen = Robolectric.buildActivity(ActivityCategories.class).setup().get();
        idle();
        screen.findViewById(R.id.fab).performClick();
        Intent add = save(shadowOf(screen).getNextStartedActivity(), R.id.name, "Food");
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        idle();
        assertEquals("Food", text(row(screen, 0), R.id.name));

        row(screen, 0).findViewById(R.id.clickable).performClick();
        Intent edit = save(shadowOf(screen).getNextStartedActivity(), R.id.name, "Groceries");
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        // Renaming edits the same category, so the list still holds one row.
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("Groceries", text(row(screen, 0), R.id.name));
        // A new top-level category of root 4 is an expense one unless the user picks income.
        long id = edit.getLongExtra("com.sydeza.finance.categoryID", 0);
        assertEquals(DataBase.EXPENSE_ROOT, DataBase.GetCategory(id).RootID);
    }

    @Test
    public void budgetShowsSpentAndLeftAndItsEditorAddsAndEdits() throws Exception {
        long food = category("Food", DataBase.EXPENSE_ROOT);
        spend(30, food, 0, DataBase.CurrentDate());

        ActivityBudget screen = Robolectric.buildActivity(ActivityBudget.class).setup().get();
        idle();
        screen.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        ActivityEditBudget editor = Robolectric.buildActivity(ActivityEditBudget.class, add).setup().get();
        // The category comes from the real picker, as the user taps it there.
        editor.findViewById(R.id.category).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        ActivityCategoryPicker picker = Robolectric.buildActivity(ActivityCategoryPicker.class, pick).setup().get();
        idle();
        // Taps the first row of the picker, where Food is expected as the only category made.
        row(picker, 0).findViewById(R.id.clickable).performClick();
        // The picker's result intent goes to the editor, as the user's choice would.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((EditText) editor.findViewById(R.id.amount)).setText("100");
        saveAndReturn(editor, screen, add);
        assertEquals("Food", text(row(screen, 0), R.id.name));
        // A budget of 100 less 30 spent leaves 70 at the end of the remainder text, and the 30
        // spent appears in the comment.
        assertTrue(text(row(screen, 0), R.id.remainder).endsWith(DataBase.FormatCurrency(70, USD, true)));
        assertTrue(text(row(screen, 0), R.id.comment).contains(DataBase.FormatCurrency(30, USD, true)));

        row(screen, 0).findViewById(R.id.clickable).performClick();
        // Raising the budget to 150 against the same 30 spent leaves 150 - 30 = 120.
        Intent edit = save(shadowOf(screen).getNextStartedActivity(), R.id.amount, "150");
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        assertTrue(text(row(screen, 0), R.id.remainder).endsWith(DataBase.FormatCurrency(120, USD, true)));
    }

    @Test
    public void reportsRowScrolledToABudgetedCategoryShowsItsSpending() {
        long food = category("Food", DataBase.EXPENSE_ROOT);
        // Forty categories without budget or comment come before Food; scrolling down to Food
        // binds it to a row that showed one of them.
        for (int i = 10; i < 50; i++)
            category("Cat " + i, DataBase.EXPENSE_ROOT);
        spend(30, food, 0, DataBase.CurrentDate());
        budget(food, 100);

        ActivityReports screen = Robolectric.buildActivity(ActivityReports.class).setup().get();
        idle();
        RecyclerView list = list(screen);
        // The scroll overshoots on purpose: RecyclerView stops at the end, so the last laid-out
        // child is Food's row, bound to a reused view.
        list.scrollBy(0, 100000);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Food", text(row, R.id.name));
        // The comment view of a reused row must be made visible again and show Food's 30,
        // formatted by the two-argument FormatCurrency.
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment).getVisibility());
        assertEquals(DataBase.FormatCurrency(30, USD), text(row, R.id.comment));
    }

    @Test
    public void loanShowsItsRemainderAndItsEditorAddsAndEdits() throws Exception {
        ActivityLoans screen = Robolectric.buildActivity(ActivityLoans.class).setup().get();
        idle();
        screen.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        ActivityEditLoan editor = Robolectric.buildActivity(ActivityEditLoan.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Car");
        ((EditText) editor.findViewById(R.id.amount)).setText("1000");
        saveAndReturn(editor, screen, add);
        assertEquals("Car", text(row(screen, 0), R.id.name));

        // A repayment of 200 from cash; what is owed on the credit shows negative.
        long loanID = DataBase.GetLoans(0, 0, 0, 0, true)[0].ID();
        // Category 0 with the loan's ID makes this a repayment of 200 out of cash.
        spend(200, 0, loanID, DataBase.CurrentDate());
        // updateData is called directly so the list reloads without leaving the screen.
        screen.updateData();
        // 1000 lent less 200 repaid leaves 800 owed, shown as -800.
        assertEquals(DataBase.FormatCurrency(-800, USD, true), text(row(screen, 0), R.id.remainder));

        // The loan's own screen opens the editor; the new amount shows on the list.
        row(screen, 0).findViewById(R.id.clickable).performClick();
        ActivityLoanTransactions loan = Robolectric.buildActivity(ActivityLoanTransactions.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((Toolbar) loan.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        save(shadowOf(loan).getNextStartedActivity(), R.id.amount, "1200");
        // No result is delivered from the loan screen, so the list is reloaded by hand: 1200 less
        // the same 200 gives -1000.
        screen.updateData();
        assertEquals(DataBase.FormatCurrency(-1000, USD, true), text(row(screen, 0), R.id.remainder));
    }

    private void budget(long categoryID, double amount) {
        com.sydeza.finance.database.Budget budget = new com.sydeza.finance.database.Budget();
        budget.CategoryID = categoryID;
        budget.Amount = amount;
        budget.PeriodType = 3;
        // USD matches the currency the assertions format their expected amounts in.
        budget.CurrencyID = USD;
        DataBase.AddBudget(budget);
    }

    private void spend(double amount, long categoryID, long loanID, Date date) {
        // GetTransaction(0) serves as a blank transaction. Callers pass 0 for whichever of the
        // category and the loan they do not use.
        Transaction t = DataBase.GetTransaction(0);
        t.WithdrawAccountID = cash;
        t.WithdrawAmount = amount;
        t.CategoryID = categoryID;
        t.LoanID = loanID;
        t.Date = date;
        DataBase.AddTransaction(t);
    }

    /** Starts the editor the screen asked for, types the value and saves; returns its intent. */
    @SuppressWarnings("unchecked")
    private static Intent save(Intent intent, int field, String value) throws ClassNotFoundException {
        // The editor class is loaded by the name in the screen's intent, so one helper serves
        // every editor; an unknown name throws ClassNotFoundException.
        Activity editor = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
        ((EditText) editor.findViewById(field)).setText(value);
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Saving must finish the editor. The same intent is returned so that the caller can
        // deliver the result against it.
        assertTrue(editor.isFinishing());
        return intent;
    }

    private static void saveAndReturn(Activity editor, Activity screen, Intent intent) {
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The list of a screen, or of the budget page shown. */
    private static RecyclerView list(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Most screens hold the list in their own window; the budget screen keeps it in the
        // fragment of the page shown.
        if (screen instanceof ActivityBudget) {
            ViewPager pager = screen.findViewById(R.id.viewpager);
            root = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        }
        RecyclerView list = root.findViewById(R.id.recycler_view);
        // Screens.layout runs on the list before its children are read through getChildAt.
        layout(list);
        return list;
    }

    private static View row(Activity screen, int position) {
        // The position counts laid-out child views, which matches the adapter position only while
        // the list is scrolled to the top.
        return list(screen).getChildAt(position);
    }
}
