package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SMS template editor picks the transaction template with ActivityChooseTemplate, which lists
 * the templates and hands back the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseTemplateTest {
    private static final long USD = 12;

    @Test
    public void theChosenTemplateGoesBackToTheSmsTemplateEditor() throws Exception {
        BaseFixture.newBase(RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.Name = "Cash";
        account.CurrencyID = USD;
        long cash = DataBase.AddAccount(account);
        template("Coffee", cash, 0, 3.5);
        long salary = template("Salary", 0, cash, 1000);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityEditSMSTemplate.class)
                .putExtra("com.sydeza.finance.providerID", 1L);
        Activity editor = Robolectric.buildActivity(ActivityEditSMSTemplate.class, start).setup().get();
        editor.findViewById(R.id.template).performClick();
        Intent choose = shadowOf(editor).getNextStartedActivity();
        Activity chooser = Robolectric.buildActivity(ActivityChooseTemplate.class, choose).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Salary", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(DataBase.FormatCurrency(1000, USD, true), ((TextView) row.findViewById(R.id.amount)).getText().toString());

        row.findViewById(R.id.clickable).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(salary, result.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0));
        shadowOf(editor).receiveResult(choose, Activity.RESULT_OK, result);
        assertEquals("Salary", ((TextView) editor.findViewById(R.id.template)).getText().toString());
    }

    private static long template(String name, long from, long to, double amount) {
        Transaction t = DataBase.GetTransaction(0);
        t.Name = name;
        t.WithdrawAccountID = from;
        t.WithdrawAmount = from == 0 ? 0 : amount;
        t.TargetAccountID = to;
        t.TargetAmount = to == 0 ? 0 : amount;
        return DataBase.AddScheduleTransaction(t, new Schedule());
    }
}
