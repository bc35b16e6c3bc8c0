/*
 * Tests the transaction editor, the amount screen and the calculator on a fresh base with one cash
 * account. Each activity is started with the extras FragmentTransactions uses, and amounts are
 * entered by tapping calculator keys. After a save, idle() is called before anything is read back,
 * and each check reads results through DataBase: stored fields, balances, templates and undo. The
 * helpers edit, press and enterAmount share one pattern: tap a field, catch the next started
 * activity, and drive it.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.sydeza.finance.Screens.EUR;
import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.calculate;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transaction editor started as FragmentTransactions starts it, on a new base with an account:
 * the amount comes from the real calculator, and the save is read back from DataBase.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTransactionTest {
    /**
     * ID of the Cash account, new for each test because setUp builds a new base.
     */
    private long cash;

    @Before
    public void setUp() throws Exception {
        // The save runs in an AsyncTask; here it runs at once and posts its result.
        cash = Screens.newBaseWithCash();
    }

    @Test
    public void addRefusesAnEmptyAmountThenSavesTheExpenseAsOneUndoStep() {
        // FragmentTransactions.addTransaction on the account's list.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.categoryID", 0L).putExtra("com.sydeza.finance.familyID", 0L)
                .putExtra("com.sydeza.finance.payeeID", 0L).putExtra("com.sydeza.finance.projectID", 0L)
                .putExtra("com.sydeza.finance.loanID", 0L).putExtra("com.sydeza.finance.accountID", cash);
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, add).setup().get();
        assertTrue(((RadioButton) editor.findViewById(R.id.type_expense)).isChecked());
        assertEquals("Cash", ((EditText) editor.findViewById(R.id.account)).getText().toString());
        ((EditText) editor.findViewById(R.id.name)).setText("Coffee");

        // With no amount typed, the save is refused with a toast, the editor stays open, and
        // nothing is stored.
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(editor.getString(R.string.loc_90211), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, DataBase.transactionsCount());

        // Keys 1 and 2 enter 12.
        enterAmount(editor, R.id.amount, R.id.button1, R.id.button2);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Reads today's entries for the cash account only.
        Transaction[] saved = DataBase.GetTransactions(USD, DataBase.CurrentDate(), DataBase.CurrentDate(),
                new long[]{cash}, 0, 0, 0, 0, false);
        assertEquals(1, saved.length);
        assertEquals("Coffee", DataBase.GetString(saved[0].NameID));
        assertEquals(12, saved[0].WithdrawAmount, 1e-9);
        assertEquals(0, saved[0].TargetAccountID);
        // A 12 expense from an empty account leaves a balance of -12.
        assertEquals(-12, DataBase.GetAccount(cash).Balance, 1e-9);

        // One Undo removes the whole save, which shows the add was a single undo step.
        DataBase.Undo();
        assertEquals(0, DataBase.transactionsCount());
    }

    @Test
    public void editChangesTheStoredIncomeAndTheBalanceFollows() {
        // ID 0 yields a blank Transaction to fill in and add.
        Transaction salary = DataBase.GetTransaction(0);
        salary.TargetAccountID = cash;
        salary.TargetAmount = 100;
        salary.Name = "Salary";
        long id = DataBase.AddTransaction(salary);

        // Schedule ID 0 opens a plain entry, not a template occurrence.
        ActivityEditTransaction editor = edit(id, 0);
        assertTrue(((RadioButton) editor.findViewById(R.id.type_income)).isChecked());
        EditText name = editor.findViewById(R.id.name);
        assertEquals("Salary", name.getText().toString());
        assertEquals(DataBase.FormatCurrency(100, USD, true),
                ((EditText) editor.findViewById(R.id.target_amount)).getText().toString());

        name.setText("Salary May");
        // Keys 8 and 0 replace the 100 with 80.
        enterAmount(editor, R.id.target_amount, R.id.button8, R.id.button0);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(1, DataBase.transactionsCount());
        Transaction stored = DataBase.GetTransaction(id);
        assertEquals("Salary May", stored.Name);
        assertEquals(80, stored.TargetAmount, 1e-9);
        // The balance becomes 80, not 100 + 80, so the edit replaced the old amount instead of
        // adding another.
        assertEquals(80, DataBase.GetAccount(cash).Balance, 1e-9);
    }

    @Test
    public void aRepeatingExpenseBecomesATemplateToChooseAndItsRowEditsItsPeriod() {
        // FragmentTransactions.addTransaction; the period list is none, day, week, 2 weeks, month, ...
        Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.accountID", cash);
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Rent");
        ((Spinner) editor.findViewById(R.id.period)).setSelection(4);
        enterAmount(editor, R.id.amount, R.id.button5, R.id.button0);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // A repeating entry is saved only as a template, with no plain transaction.
        assertEquals(0, DataBase.transactionsCount());
        ScheduleTransaction[] templates = DataBase.GetTemplates(false, false);
        assertEquals(1, templates.length);
        assertEquals(3, templates[0].mSchedule.PeriodType);
        assertEquals(50, templates[0].mTransaction.WithdrawAmount, 1e-9);

        Activity chooser = Robolectric.buildActivity(ActivityChooseTemplate.class).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        // The list has no child views until it is laid out.
        layout(list);
        assertEquals("Rent", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Its occurrence today in the overview, edited as FragmentTransactions.editTransaction does.
        Transaction row = DataBase.GetTransactions(USD, DataBase.CurrentDate(), DataBase.CurrentDate(),
                new long[0], 0, 0, 0, 0, true)[0];
        editor = edit(row.ID(), row.ScheduleID);
        Spinner period = editor.findViewById(R.id.period);
        assertEquals(4, period.getSelectedItemPosition());
        period.setSelection(2);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Editing the occurrence changes the template itself, and there is still exactly one
        // template.
        assertEquals(2, DataBase.GetScheduleTransaction(templates[0].mTransaction.ID()).mSchedule.PeriodType);
        assertEquals(1, DataBase.GetTemplates(false, false).length);
    }

    @Test
    public void calculatorFoldsSquareAndReciprocalIntoTheResultAndKeepsItOnRotation() {
        // ActivityEditAmount's amount field, preloaded with 12.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ActivityCalculator.class)
                .putExtra("com.sydeza.finance.fieldID", R.id.amount).putExtra("com.sydeza.finance.Amount", 12.0);
        ActivityController<ActivityCalculator> controller = Robolectric.buildActivity(ActivityCalculator.class, request).setup();
        // Typing 4 replaces the preloaded 12; buttonUnder takes the reciprocal, 0.25, and
        // buttonSuper squares it to 0.0625.
        press(controller.get(), R.id.button4, R.id.buttonUnder, R.id.buttonSuper);
        // Recreating the activity must keep 0.0625 on screen.
        controller.recreate();
        ActivityCalculator calculator = controller.get();
        TextView shown = calculator.findViewById(R.id.resultTextView);
        assertEquals("0.0625", shown.getText().toString());
        // Typing 1.05, then backspace, then 7 leaves 1.07 as the entry being shown.
        press(calculator, R.id.buttonAdd, R.id.button1, R.id.buttonDot, R.id.button0, R.id.button5, R.id.buttonBack, R.id.button7);
        assertEquals("1.07", shown.getText().toString());
        // Three squared is 9, and the result finishes with (0.0625 + 1.07) × 9 = 10.1925.
        press(calculator, R.id.buttonMult, R.id.button3, R.id.buttonSuper, R.id.buttonResult);
        assertTrue(calculator.isFinishing());
        assertEquals((0.0625 + 1.07) * 9, shadowOf(calculator).getResultIntent().getDoubleExtra("com.sydeza.finance.Amount", 0), 1e-9);
    }

    @Test
    public void editAmountKeepsTheRateOfAmountPlusTaxAlsoForANegativeTotal() {
        long euroAccount = BaseFixture.account("Euro", EUR);
        Transaction expense = DataBase.GetTransaction(0);
        expense.WithdrawAccountID = cash;
        expense.WithdrawAmount = 110;
        expense.Tax = 10;
        expense.CurrencyID = EUR;
        expense.CurrencyAmount = 99;
        expense.Quantity = 1;
        ActivityEditTransaction editor = edit(DataBase.AddTransaction(expense), 0);
        editor.findViewById(R.id.button_withdraw_amount).performClick();
        Activity amounts = Robolectric.buildActivity(ActivityEditAmount.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // The rate shown is 99 / 110 = 0.9, the currency amount over the stored withdraw amount.
        assertEquals(DataBase.FormatDouble(0.9), ((EditText) amounts.findViewById(R.id.ex_rate)).getText().toString());
        EditText currencyAmount = amounts.findViewById(R.id.currency_amount);

        // The rate taken into the calculator and back unchanged leaves the currency amount.
        enterAmount(amounts, R.id.ex_rate);
        assertEquals(DataBase.FormatCurrency(99, EUR, true), currencyAmount.getText().toString());
        // Quantity -1 makes the total -90, at 0.9 -81; amount -200 then gives (-200 + 10) * 0.9.
        enterAmount(amounts, R.id.quantity, R.id.button1, R.id.buttonSign);
        enterAmount(amounts, R.id.amount, R.id.button2, R.id.button0, R.id.button0, R.id.buttonSign);
        // -190 × 0.9 = -171 shows that the tax is added before the rate is applied, even though
        // the total is negative.
        assertEquals(DataBase.FormatCurrency(-171, EUR, true), currencyAmount.getText().toString());
    }

    @Test
    public void aTransferWithdrawingNothingAtTheOldestRateReceivesNothing() {
        Transaction transfer = DataBase.GetTransaction(0);
        transfer.WithdrawAccountID = cash;
        transfer.WithdrawAmount = 100;
        // A EUR account gives the transfer a rate: 100 USD out, 90 EUR in.
        transfer.TargetAccountID = BaseFixture.account("Euro", EUR);
        transfer.TargetAmount = 90;
        ActivityEditTransaction editor = edit(DataBase.AddTransaction(transfer), 0);
        assertTrue(((RadioButton) editor.findViewById(R.id.type_transfer)).isChecked());
        // Both amounts edited, so the rate is the oldest field; then the withdraw amount becomes 0.
        enterAmount(editor, R.id.target_amount, R.id.button9, R.id.button0);
        enterAmount(editor, R.id.amount, R.id.button0);
        assertEquals(DataBase.FormatCurrency(0, EUR, true),
                ((EditText) editor.findViewById(R.id.target_amount)).getText().toString());
    }

    @Test
    public void anExpenseWithTaxTurnedIntoAnIncomeKeepsItsTax() throws Exception {
        BaseFixture.storeReportsPurchase("full_version");
        Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.accountID", cash);
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, add).setup().get();
        editor.findViewById(R.id.button_withdraw_amount).performClick();
        Intent details = shadowOf(editor).getNextStartedActivity();
        Activity amounts = Robolectric.buildActivity(ActivityEditAmount.class, details).setup().get();
        enterAmount(amounts, R.id.amount, R.id.button1, R.id.button0, R.id.button0);
        enterAmount(amounts, R.id.tax, R.id.button1, R.id.button0);
        amounts.findViewById(R.id.fab).performClick();
        // The amount screen's own result code and Intent are passed back to the editor by hand.
        shadowOf(editor).receiveResult(details, shadowOf(amounts).getResultCode(), shadowOf(amounts).getResultIntent());
        idle();
        // Switching to income puts 100 + 10 = 110 on the target side, tax included.
        editor.findViewById(R.id.type_income).performClick();
        assertEquals(DataBase.FormatCurrency(110, USD, true),
                ((EditText) editor.findViewById(R.id.target_amount)).getText().toString());
    }

    /** The editor on an entry or a template's occurrence, as FragmentTransactions.editTransaction opens it from a row. */
    private static ActivityEditTransaction edit(long transactionID, long scheduleID) {
        // copyEntry false edits the stored entry in place instead of copying it.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.transactionID", transactionID)
                .putExtra("com.sydeza.finance.scheduleTransactionID", scheduleID)
                .putExtra("com.sydeza.finance.copyEntry", false);
        return Robolectric.buildActivity(ActivityEditTransaction.class, edit).setup().get();
    }

    private static void press(Activity calculator, int... keys) {
        // Clicks the keys in the given order, one click per ID.
        for (int key : keys)
            calculator.findViewById(key).performClick();
    }

    /** Taps the amount field and enters the digits in the real calculator. */
    private static void enterAmount(Activity editor, int field, int... digits) {
        editor.findViewById(field).performClick();
        // Drives the calculator that the tap started; with no digits the value passes through
        // unchanged.
        calculate(editor, shadowOf(editor).getNextStartedActivity(), digits);
    }
}
