/*
 * Builds a base with five cleared Cash entries placed around the report period, then reads a payee
 * report from the Reports screen three times as its options are turned on. The add helper stores
 * each entry directly. The test then opens the main screen and reaches Reports through the drawer,
 * and open builds the report activity from the intent started by a click on the first row. Amounts
 * are compared as DataBase.FormatCurrency strings made by money.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.sydeza.finance.BaseFixture.category;
import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.list;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTransactionsTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * From the drawer's Reports screen, a payee's report over the month: its expenses alone, then
     * with the cash-flow option the refund from it too, then with the balance option the running
     * balance that counts last month's purchase as well.
     */
    @Test
    public void payeeReportShowsExpensesCashFlowAndBalance() throws Exception {
        long cash = Screens.newBaseWithCash();
        long food = category("Food", DataBase.EXPENSE_ROOT);
        long shop = category("Shop", DataBase.PAYEE_ROOT);
        Date today = DataBase.CurrentDate();
        // Bread and Milk are expenses to Shop within the period, Refund is 10 paid into Cash with
        // payee Shop, Stock is 100 dated the day before IntervalBegin, and Lunch has no payee.
        add("Bread", 0, cash, 30, food, shop, new Date(today.getTime() - DAY));
        add("Milk", 0, cash, 20, food, shop, today);
        add("Refund", cash, 0, 10, food, shop, today);
        add("Stock", 0, cash, 100, food, shop, new Date(DataBase.IntervalBegin().getTime() - DAY));
        add("Lunch", 0, cash, 7, food, 0, today);

        ActivityAccounts main = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reports, 0);
        Activity reports = Robolectric.buildActivity(ActivityReports.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The payee action lists payees, and Shop is the first row.
        menu(reports, R.id.action_payee);
        assertEquals("Shop", text(row(reports, 0), R.id.name));

        // Rows: today's header, its entries, yesterday's header, its entry, the total.
        Activity report = open(reports);
        assertEquals("Shop", ((Toolbar) report.findViewById(R.id.toolbar)).getTitle());
        assertEquals(5, list(report).getAdapter().getItemCount());
        assertEquals("Milk", text(row(report, 1), R.id.name));
        assertEquals("Bread", text(row(report, 3), R.id.name));
        // Total -50 = -30 for Bread - 20 for Milk; Refund goes into Cash, Stock falls before the
        // period and Lunch has no payee, so none of them count.
        assertEquals(money(-50, true), text(row(report, 4), R.id.amount));

        menu(reports, R.id.action_cashflow);
        report = open(reports);
        // Cash flow adds the Refund row: today's header reads -20 + 10 = -10 and the total -50 +
        // 10 = -40.
        assertEquals(6, list(report).getAdapter().getItemCount());
        assertEquals(money(-10, true), text(row(report, 0), R.id.amount));
        assertEquals(money(-40, true), text(row(report, 5), R.id.amount));

        menu(reports, R.id.action_balance);
        report = open(reports);
        assertEquals("Refund", text(row(report, 1), R.id.name));
        // The running balance sits in the date field, newest first, starting from Stock's -100:
        // -130 after Bread, -150 after Milk and -140 after Refund, so Refund at the top reads -140
        // and Bread at row 4 reads -130, while the total stays -40.
        assertEquals(money(-140, false), text(row(report, 1), R.id.date));
        assertEquals(money(-130, false), text(row(report, 4), R.id.date));
        assertEquals(money(-40, true), text(row(report, 5), R.id.amount));
    }

    /** Taps the first row of the Reports screen and opens the report it starts. */
    private static Activity open(Activity reports) {
        // The report is built from the intent this click starts, so each call gives a report with
        // the options chosen up to then.
        row(reports, 0).findViewById(R.id.clickable).performClick();
        Intent intent = shadowOf(reports).getNextStartedActivity();
        Activity report = Robolectric.buildActivity(ActivityReportTransactions.class, intent).setup().get();
        idle();
        return report;
    }

    private static void add(String name, long target, long withdraw, double amount, long category, long payee, Date date) {
        Transaction transaction = new Transaction();
        transaction.Name = name;
        transaction.TargetAccountID = target;
        // The amount goes on the side whose account is set, and a zero account leaves that side at
        // 0, so a target of 0 makes a withdrawal and a withdraw of 0 a deposit.
        transaction.TargetAmount = target != 0 ? amount : 0;
        transaction.WithdrawAccountID = withdraw;
        transaction.WithdrawAmount = withdraw != 0 ? amount : 0;
        transaction.CategoryID = category;
        transaction.PayeeID = payee;
        transaction.Date = date;
        transaction.Cleared = Transaction.CS_CLEARED;
        DataBase.AddTransaction(transaction);
    }

    private static String money(double amount, boolean withSymbol) {
        // Formats in USD, with or without the currency sign.
        return DataBase.FormatCurrency(amount, USD, withSymbol);
    }
}
