/*
 * Drives the SMS template editor's template button through ActivityChooseTemplate on a base with a
 * cash account and two scheduled templates. The test checks the chooser's row, the ID it returns
 * when it finishes, and the name the editor shows once that result is delivered. The template
 * helper builds each entry from a blank Transaction and stores it with
 * DataBase.AddScheduleTransaction and an empty Schedule.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.list;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SMS template editor picks the transaction template with ActivityChooseTemplate, which lists
 * the templates and hands back the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseTemplateTest {

    @Test
    public void theChosenTemplateGoesBackToTheSmsTemplateEditor() throws Exception {
        long cash = Screens.newBaseWithCash();
        template("Coffee", cash, 0, 3.5);
        // Salary goes from account 0 to cash, so it is an income whose 1000 sits only on the
        // target side; its returned ID is the value the chooser must hand back.
        long salary = template("Salary", 0, cash, 1000);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityEditSMSTemplate.class)
                .putExtra("com.sydeza.finance.providerID", 1L);
        Activity editor = Robolectric.buildActivity(ActivityEditSMSTemplate.class, start).setup().get();
        editor.findViewById(R.id.template).performClick();
        Intent choose = shadowOf(editor).getNextStartedActivity();
        Activity chooser = Robolectric.buildActivity(ActivityChooseTemplate.class, choose).setup().get();
        RecyclerView list = list(chooser);
        // Two templates give two rows, and the test relies on Coffee, the first one stored, being
        // row 0 and Salary row 1.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Salary", text(row, R.id.name));
        assertEquals(DataBase.FormatCurrency(1000, USD, true), text(row, R.id.amount));

        row.findViewById(R.id.clickable).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(salary, result.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0));
        // The result is delivered by hand under the same request Intent that started the chooser;
        // without this call the editor's template field would not change.
        shadowOf(editor).receiveResult(choose, Activity.RESULT_OK, result);
        assertEquals("Salary", ((TextView) editor.findViewById(R.id.template)).getText().toString());
    }

    private static long template(String name, long from, long to, double amount) {
        Transaction t = DataBase.GetTransaction(0);
        t.Name = name;
        t.WithdrawAccountID = from;
        // A side whose account ID is 0 gets amount 0. From 0 to cash with 1000 stores only
        // TargetAmount 1000, and from cash to 0 with 3.5 stores only WithdrawAmount 3.5.
        t.WithdrawAmount = from == 0 ? 0 : amount;
        t.TargetAccountID = to;
        t.TargetAmount = to == 0 ? 0 : amount;
        return DataBase.AddScheduleTransaction(t, new Schedule());
    }
}
