/*
 * Checks splits, loans, budgets and schedules through DataBase on a fresh template base with a
 * Cash account, building entries with line() as their screens would. The split test also opens
 * ActivityEditSplit under Robolectric, with AsyncTasks run inline, to read its total row. Each
 * test checks derived figures, such as split totals, paid and remaining loan amounts, spending per
 * budget period and due schedule occurrences, and what deleting or applying leaves behind.
 */
package com.sydeza.finance.database;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sydeza.finance.ActivityEditSplit;
import com.sydeza.finance.BaseFixture;
import com.sydeza.finance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import static com.sydeza.finance.BaseFixture.account;
import static com.sydeza.finance.BaseFixture.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Splits, loans, budgets and schedules through DataBase, called as their screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long USD = 12, EUR = 13;
    /**
     * today is DataBase.CurrentDate in milliseconds; the tests build other dates from it by whole
     * days.
     */
    private long cash, today;

    @Before
    public void setUp() throws Exception {
        BaseFixture.newBase(RuntimeEnvironment.getApplication());
        // The screens load in AsyncTasks; here they run at once and post their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cash = account("Cash", USD);
        today = DataBase.CurrentDate().getTime();
    }

    /**
     * Builds an unsaved entry: the amount goes on each side that has a nonzero account, so a
     * transfer line carries it on both and an unset side gets 0.
     */
    private Transaction line(long from, long to, double amount, long categoryID, long dayTime) {
        Transaction t = DataBase.GetTransaction(0);
        t.WithdrawAccountID = from;
        t.TargetAccountID = to;
        t.WithdrawAmount = from != 0 ? amount : 0;
        t.TargetAmount = to != 0 ? amount : 0;
        t.CategoryID = categoryID;
        t.Date = new Date(dayTime);
        return t;
    }

    private long add(Transaction t) {
        return DataBase.AddTransaction(t);
    }

    @Test
    public void splitLinesSumToIt() {
        // As the split editor saves a new split: its lines first, under the placeholder ID 1.
        Split split = DataBase.GetSplit(0);
        // The split gets ID 1 before it is stored so the lines can point at it; AddSplit then
        // returns its own ID.
        split.setID(1);
        split.AccountID = cash;
        // Lines of 3 and 2 out of Cash and 1 into Cash net to -4.
        for (Transaction t : new Transaction[]{line(cash, 0, 3, 0, today), line(cash, 0, 2, 0, today), line(0, cash, 1, 0, today)}) {
            t.SplitID = 1;
            add(t);
        }
        DataBase.InitUndo(2);
        long id = DataBase.AddSplit(split);
        // The lines are moved from the placeholder ID to the ID AddSplit returned.
        for (Transaction t : DataBase.GetSplitTransactions(1)) {
            t.SplitID = id;
            DataBase.EditTransaction(t);
        }
        assertEquals(0, DataBase.GetSplitTransactions(0).length);

        // The split editor, opened on it from the list, totals the lines from the split's account.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityEditSplit.class)
                .putExtra("com.sydeza.finance.splitID", id).putExtra("com.sydeza.finance.transactionID", 0L);
        ActivityEditSplit editor = Robolectric.buildActivity(ActivityEditSplit.class, open).setup().get();
        // Idling runs what the AsyncTask load posted; the explicit measure and layout give the
        // RecyclerView a size so its rows are bound.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lines = editor.findViewById(R.id.recycler_view);
        lines.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        lines.layout(0, 0, 480, 1600);
        // Three lines plus a total row.
        assertEquals(4, lines.getChildCount());
        TextView total = lines.getChildAt(3).findViewById(R.id.amount);
        // The total is -3 - 2 + 1 = -4, formatted in USD.
        assertEquals(DataBase.FormatCurrency(-4, USD, true), total.getText().toString());

        // Deleting it takes its lines, and one undo brings all back.
        DataBase.InitUndo(4);
        // DeleteSplit removes the split and its three lines together, and the single undo brings
        // all three back under the same ID.
        DataBase.DeleteSplit(id);
        assertEquals(0, DataBase.GetSplit(id).ID());
        assertEquals(0, DataBase.GetSplitTransactions(id).length);
        DataBase.DoUndo();
        assertEquals(3, DataBase.GetSplitTransactions(id).length);
    }

    @Test
    public void loanShowsWhatIsLeft() {
        // The loan's figures are kept in EUR, at 1.5 USD for each euro.
        DataBase.SetExRate(EUR, USD, 1.5, false);
        Loan loan = new Loan();
        loan.Name = "Car";
        loan.IsCredit = true;
        loan.RepayAmount = 1000;
        loan.CurrencyID = EUR;
        long id = DataBase.AddLoan(loan);
        // The money borrowed comes in and does not count as paid; repayments go out, one with its
        // amount in the loan's currency, one converted at the rate.
        Transaction borrowed = line(0, cash, 1500, 0, today - DAY), inEuro = line(cash, 0, 310, 0, today), converted = line(cash, 0, 150, 0, today);
        // This repayment of 310 USD carries its own EUR amount, 200, which the loan uses instead
        // of a conversion.
        inEuro.CurrencyID = EUR;
        inEuro.CurrencyAmount = 200;
        for (Transaction t : new Transaction[]{borrowed, inEuro, converted}) {
            t.LoanID = id;
            add(t);
        }
        Loan shown = DataBase.GetLoanTransactions(id);
        // Paid is -300 EUR: the 200 given plus 150 USD / 1.5 = 100; left is 1000 - 300 = 700, with
        // the 1500 borrowed not counted.
        assertEquals(-300, shown.Paid, 1e-9);
        assertEquals(700, shown.Remainder, 1e-9);
        assertEquals(3, shown.Transactions.length);
        // Rows run newest first, each with the remainder after it: 700 at the top, 1000 on the
        // borrowing a day earlier.
        assertEquals(700, shown.Transactions[0].Remainder, 1e-9);
        assertEquals(1000, shown.Transactions[2].Remainder, 1e-9);
        // Asked for an account, GetLoans finds only loans with entries on it; the ID cash + 1
        // matches none.
        assertEquals(1, DataBase.GetLoans(cash, 0, 0, 0, true).length);
        assertEquals(0, DataBase.GetLoans(cash + 1, 0, 0, 0, true).length);

        // Deleting the loan leaves its transactions, without it.
        DataBase.DeleteLoan(id);
        assertEquals(0, DataBase.GetLoans(0, 0, 0, 0, true).length);
        // All three entries still fall between yesterday and today, and the first of today's no
        // longer carries the loan's ID.
        assertEquals(3, DataBase.GetTransactions(USD, new Date(today - DAY), new Date(today), new long[0], 0, 0, 0, 0, false).length);
        assertEquals(0, DataBase.GetTransactions(USD, new Date(today), new Date(today), new long[0], 0, 0, 0, 0, false)[0].LoanID);
    }

    @Test
    public void budgetShowsSpentAndLeft() {
        // Bread sits under Food, so its 30 counts toward Food's budget; Fun's 5 does not.
        long food = category("Food", DataBase.EXPENSE_ROOT), bread = category("Bread", food), fun = category("Fun", DataBase.EXPENSE_ROOT);
        // The day before the interval starts, so the 20 for Food lands in the previous budget
        // period.
        long lastMonth = DataBase.IntervalBegin().getTime() - DAY;
        add(line(cash, 0, 30, bread, today));
        add(line(cash, 0, 5, fun, today));
        add(line(cash, 0, 20, food, lastMonth));
        Budget budget = new Budget();
        budget.CategoryID = food;
        budget.Amount = 100;
        budget.PeriodType = 3;
        budget.CurrencyID = USD;
        DataBase.AddBudget(budget);

        // GetBudgets finds it with the same period value, 3, and the check below finds none with
        // 2.
        Budget shown = DataBase.GetBudgets(3, 0, 0, 0, 0, true, true)[0];
        // History runs newest period first: this period holds the 30 from Bread, the previous one
        // the 20 from Food.
        assertEquals(-30, shown.History[0].Amount, 1e-9);
        assertEquals(-20, shown.History[1].Amount, 1e-9);
        assertEquals(DataBase.IntervalBegin(), shown.History[0].From);
        assertTrue(shown.History[0].inRange);
        assertFalse(shown.History[1].inRange); // made this month
        assertEquals(0, DataBase.GetBudgets(2, 0, 0, 0, 0, true, true).length);
        Transaction[] spent = DataBase.GetBudgetHistory(shown.ID(), true, 0, false, 0, 0, 0, 0).History[0].Transactions;
        assertEquals(1, spent.length);
        // The current period's history holds only the Bread entry, with 100 - 30 = 70 left after
        // it.
        assertEquals(70, spent[0].Remainder, 1e-9);

        // The category screen's bar: the month's budget against the month's spending.
        Node root = DataBase.categoriesGetGrouped(DataBase.CATEGORY_ROOT, USD, new long[0]);
        Node node = root.allNodes[0].category.ID() == food ? root.allNodes[0] : root.allNodes[1];
        // Expense figures are negative in the node, so the budget of 100 shows as -100 against -30
        // spent; maxAmount takes the largest magnitude, the budget's 100.
        assertEquals(-100, node.budget, 1e-9);
        assertEquals(-30, node.amount, 1e-9);
        assertEquals(100, root.maxAmount, 1e-9);
    }

    @Test
    public void scheduleOccurrencesAreDueUntilApplied() {
        // The schedule starts a week back, so the occurrences up to today are already due.
        Transaction rent = line(cash, 0, 50, 0, today - 7 * DAY);
        rent.Name = "Rent";
        Schedule weekly = new Schedule();
        weekly.PeriodType = 2;
        long id = DataBase.AddScheduleTransaction(rent, weekly);
        assertEquals(2, DataBase.GetWaitingApprovalCount()); // a week ago and today
        // The schedule also counts as the one template GetTemplates(false, false) returns.
        assertEquals(1, DataBase.GetTemplates(false, false).length);
        assertEquals(0, DataBase.GetScheduleTransaction(0).mTransaction.ID());

        // The overview lists the occurrences as rows of the schedule; other lists do not.
        Date from = new Date(today - 7 * DAY), to = new Date(today + 7 * DAY);
        // With the last flag true, the range of a week either side gives three ghost rows of -50:
        // a week ago, today and a week ahead, so the top balance is -150.
        Transaction[] overview = DataBase.GetTransactions(USD, from, to, new long[0], 0, 0, 0, 0, true);
        assertEquals(3, overview.length);
        assertEquals(id, overview[0].ScheduleID);
        assertTrue(overview[0].IsGhost);
        assertEquals(-150, overview[0].Balance, 1e-9);
        // With the flag false nothing shows, since no entry is booked yet.
        assertEquals(0, DataBase.GetTransactions(USD, from, to, new long[0], 0, 0, 0, 0, false).length);

        // Applying books the oldest and moves the schedule on.
        long booked = DataBase.ApplyScheduleTransaction(id);
        // The booked entry keeps the oldest date and no schedule link, and the schedule's next
        // date moves to today.
        assertEquals(today - 7 * DAY, DataBase.GetTransaction(booked).Date.getTime());
        assertEquals(0, DataBase.GetTransaction(booked).ScheduleID);
        assertEquals(today, DataBase.GetScheduleTransaction(id).mTransaction.Date.getTime());
        // Still three rows: the booked entry plus the two remaining occurrences.
        assertEquals(3, DataBase.GetTransactions(USD, from, to, new long[0], 0, 0, 0, 0, true).length);
    }
}
