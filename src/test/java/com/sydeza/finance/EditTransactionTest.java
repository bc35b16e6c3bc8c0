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
import org.robolectric.shadows.ShadowToast;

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

        editor.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(editor.getString(R.string.loc_90211), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, DataBase.transactionsCount());

        enterAmount(editor, R.id.amount, R.id.button1, R.id.button2);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Transaction[] saved = DataBase.GetTransactions(USD, DataBase.CurrentDate(), DataBase.CurrentDate(),
                new long[]{cash}, 0, 0, 0, 0, false);
        assertEquals(1, saved.length);
        assertEquals("Coffee", DataBase.GetString(saved[0].NameID));
        assertEquals(12, saved[0].WithdrawAmount, 1e-9);
        assertEquals(0, saved[0].TargetAccountID);
        assertEquals(-12, DataBase.GetAccount(cash).Balance, 1e-9);

        DataBase.Undo();
        assertEquals(0, DataBase.transactionsCount());
    }

    @Test
    public void editChangesTheStoredIncomeAndTheBalanceFollows() {
        Transaction salary = DataBase.GetTransaction(0);
        salary.TargetAccountID = cash;
        salary.TargetAmount = 100;
        salary.Name = "Salary";
        long id = DataBase.AddTransaction(salary);

        // FragmentTransactions.editTransaction on a row of the list.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.transactionID", id)
                .putExtra("com.sydeza.finance.scheduleTransactionID", 0L)
                .putExtra("com.sydeza.finance.copyEntry", false);
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, edit).setup().get();
        assertTrue(((RadioButton) editor.findViewById(R.id.type_income)).isChecked());
        EditText name = editor.findViewById(R.id.name);
        assertEquals("Salary", name.getText().toString());
        assertEquals(DataBase.FormatCurrency(100, USD, true),
                ((EditText) editor.findViewById(R.id.target_amount)).getText().toString());

        name.setText("Salary May");
        enterAmount(editor, R.id.target_amount, R.id.button8, R.id.button0);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(1, DataBase.transactionsCount());
        Transaction stored = DataBase.GetTransaction(id);
        assertEquals("Salary May", stored.Name);
        assertEquals(80, stored.TargetAmount, 1e-9);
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
        assertEquals(0, DataBase.transactionsCount());
        ScheduleTransaction[] templates = DataBase.GetTemplates(false, false);
        assertEquals(1, templates.length);
        assertEquals(3, templates[0].mSchedule.PeriodType);
        assertEquals(50, templates[0].mTransaction.WithdrawAmount, 1e-9);

        Activity chooser = Robolectric.buildActivity(ActivityChooseTemplate.class).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        layout(list);
        assertEquals("Rent", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Its occurrence today in the overview, edited as FragmentTransactions.editTransaction does.
        Transaction row = DataBase.GetTransactions(USD, DataBase.CurrentDate(), DataBase.CurrentDate(),
                new long[0], 0, 0, 0, 0, true)[0];
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.transactionID", row.ID())
                .putExtra("com.sydeza.finance.scheduleTransactionID", row.ScheduleID)
                .putExtra("com.sydeza.finance.copyEntry", false);
        editor = Robolectric.buildActivity(ActivityEditTransaction.class, edit).setup().get();
        Spinner period = editor.findViewById(R.id.period);
        assertEquals(4, period.getSelectedItemPosition());
        period.setSelection(2);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(2, DataBase.GetScheduleTransaction(templates[0].mTransaction.ID()).mSchedule.PeriodType);
        assertEquals(1, DataBase.GetTemplates(false, false).length);
    }

    /** Taps the amount field and enters the digits in the real calculator. */
    private static void enterAmount(Activity editor, int field, int... digits) {
        editor.findViewById(field).performClick();
        calculate(editor, shadowOf(editor).getNextStartedActivity(), digits);
    }
}
