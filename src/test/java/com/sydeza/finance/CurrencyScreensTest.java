/*
 * Walks the currencies screen through adding a currency, renaming it, and setting its rate to the
 * dollar with the calculator. Along the way it checks the list rows and the stored Currency. Each
 * editor's result is handed back to the list by hand, then idle() is called before rows are read
 * again.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.calculate;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.text;
import static com.sydeza.finance.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The currencies screen as the drawer opens it: ActivityEditCurrency adds and then edits a
 * currency, and ActivitySetExRates sets its rate with the calculator, which conversions then use.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyScreensTest {

    @Test
    public void addEditCurrencyAndSetItsRate() throws Exception {
        BaseFixture.newBase(RuntimeEnvironment.getApplication());
        // Runs AsyncTask work on the calling thread instead of a background executor, so list
        // loads finish within the test's own calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityCurrencies.class)
                .putExtra("com.sydeza.finance.noEditing", false);
        Activity currencies = Robolectric.buildActivity(ActivityCurrencies.class, start).setup().get();
        idle();

        currencies.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(currencies).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(ActivityEditCurrency.class, add).setup().get();
        type(editor, R.id.name, "Swiss franc");
        // The code is typed in lower case; the checks below show it is stored and shown as CHF.
        type(editor, R.id.code, "chf");
        type(editor, R.id.symbol, "Fr.");
        type(editor, R.id.decimals, "3");
        editor.findViewById(R.id.fab).performClick();
        assertTrue(editor.isFinishing());
        // The list changes only once it gets RESULT_OK, so the row check depends on this
        // hand-delivered result.
        shadowOf(currencies).receiveResult(add, Activity.RESULT_OK, null);
        idle();

        // Row 0 is the active section's header, then US Dollar and the new currency.
        assertEquals("Swiss franc", text(row(currencies, 2), R.id.name));
        row(currencies, 2).findViewById(R.id.clickable).performClick();
        Intent edit = shadowOf(currencies).getNextStartedActivity();
        editor = Robolectric.buildActivity(ActivityEditCurrency.class, edit).setup().get();
        assertEquals("CHF", ((EditText) editor.findViewById(R.id.code)).getText().toString());
        type(editor, R.id.name, "Franc");
        editor.findViewById(R.id.fab).performClick();
        shadowOf(currencies).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        assertEquals("Franc", text(row(currencies, 2), R.id.name));
        // The edit Intent is the only place the test reads the new currency's ID from.
        long chf = edit.getLongExtra("com.sydeza.finance.currencyID", 0);
        Currency franc = DataBase.GetCurrency(chf);
        assertEquals("CHF", franc.Code);
        assertEquals(3, franc.Decimals);
        assertTrue(franc.Enabled);

        // As the list's "Set exchange rates": one franc costs 1.25 dollars, typed in the calculator.
        Intent ratesIntent = new Intent(currencies, ActivitySetExRates.class).putExtra("com.sydeza.finance.currencyID", chf);
        Activity rates = Robolectric.buildActivity(ActivitySetExRates.class, ratesIntent).setup().get();
        assertEquals("US Dollar", text(row(rates, 0), R.id.name));
        row(rates, 0).findViewById(R.id.clickable).performClick();
        // Keys 1 . 2 5 enter 1.25 dollars for one franc.
        Activity calculator = calculate(rates, shadowOf(rates).getNextStartedActivity(),
                R.id.button1, R.id.buttonDot, R.id.button2, R.id.button5);
        assertTrue(calculator.isFinishing());
        assertEquals(DataBase.FormatCurrency(1.25, USD, true), text(row(rates, 0), R.id.amount));
        assertEquals(1.25, DataBase.GetExRate(chf, USD), 1e-9);
        // The reverse rate is 1 / 1.25 = 0.8, so setting one direction also fixes the other.
        assertEquals(0.8, DataBase.GetExRate(USD, chf), 1e-9);
    }
}
