/*
 * Drives the accounts screen, its account editor and the settings screen end to end under
 * Robolectric, on a base rebuilt from the template before each test. Each screen is built from the
 * intent the previous one started, and its result is handed back with receiveResult, so the tests
 * follow the path a user's taps would take. Shared helpers add accounts through the real editor
 * and currency picker, and open settings after pausing the main screen. idle runs the main-looper
 * work that the screens queue. The tests cover account editing and hiding, the lock screen after
 * the app returns from the background, SMS import into an account, and amount formatting by the
 * chosen language.
 */
package com.sydeza.finance;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.list;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.text;
import static com.sydeza.finance.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 12 on a new base, through the main screen, the account editor and the settings screen:
 * accounts in two currencies, edited and hidden and shown again; the lock on coming back; an
 * incoming SMS booked to the account with its number.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndSettingsTest {
    /**
     * Passed to FormatCurrency to build the expected text for the account created with the Euro
     * choice in the picker.
     */
    private static final long EUR = 13;
    /**
     * Kept so that tests can pause, restart and resume the main screen around the other screens
     * they open.
     */
    private ActivityController<ActivityAccounts> mMain;

    @Before
    public void setUp() throws Exception {
        BaseFixture.newBase(RuntimeEnvironment.getApplication());
        // AsyncTasks then run their background work inline on the calling thread, and only their
        // posted results wait for the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mMain = Robolectric.buildActivity(ActivityAccounts.class).setup();
        // Lets the first load of the main screen post its rows before any test reads them.
        idle();
    }

    @Test
    public void twoAccountsInTwoCurrenciesOneEditedOneHiddenAndShownWithTheSetting() {
        Activity main = mMain.get();
        // A null currency skips the picker, so the editor's default is kept; the later edit shows
        // that default as US Dollar.
        addAccount("Cash", null, "");
        addAccount("Card", "Euro", "");
        // Row 0 is the overview of all accounts.
        assertEquals("Cash", text(row(main, 1), R.id.name));
        assertEquals("Card", text(row(main, 2), R.id.name));
        // The comment of Card shows its zero balance formatted in its own currency.
        assertEquals(DataBase.FormatCurrency(0, EUR, true), text(row(main, 2), R.id.comment));

        // The main screen edits the account it shows.
        row(main, 1).findViewById(R.id.clickable).performClick();
        // Runs what the row click posted before the edit action of the menu is performed.
        idle();
        menu(main, R.id.action_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(ActivityEditAccount.class, edit).setup().get();
        assertEquals("Cash", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        assertEquals("US Dollar", ((EditText) editor.findViewById(R.id.currency)).getText().toString());
        type(editor, R.id.name, "Wallet");
        editor.findViewById(R.id.hidden).performClick();
        editor.findViewById(R.id.fab).performClick();
        // The test hands the editor's result back itself, because both activities are built
        // separately and nothing delivers it between them.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        // Back returns to the list, which now holds only the overview row and Card, because Wallet
        // was saved as hidden.
        main.onBackPressed();
        idle();
        assertEquals(2, list(main).getChildCount());
        assertEquals("Card", text(row(main, 1), R.id.name));

        // Settings, from the drawer: hidden accounts are shown on the way back.
        ActivityController<ActivitySettings> settings = openSettings();
        settings.get().findViewById(R.id.show_hidden_accounts).performClick();
        // Settings is destroyed and the main screen restarted, as on returning from the drawer;
        // the rows are read only after that restart.
        settings.pause().stop().destroy();
        mMain.restart().start().resume();
        idle();
        assertEquals("Wallet", text(row(main, 1), R.id.name));
        assertEquals("Card", text(row(main, 2), R.id.name));
    }

    @Test
    public void withPasswordAndLockTimeoutComingBackAsksForThePassword() {
        // A password, a hint and the second lock timeout entry are set in settings before the main
        // screen comes back.
        ActivityController<ActivitySettings> settings = openSettings();
        type(settings.get(), R.id.password, "secret");
        type(settings.get(), R.id.password_hint, "the usual");
        settings.get().findViewById(R.id.button_set_password).performClick();
        ((Spinner) settings.get().findViewById(R.id.lock_timeout)).setSelection(1); // Immediately
        idle();
        settings.pause().stop().destroy();
        mMain.restart().start().resume();
        idle();
        // Coming straight back from settings, right after the password was set, must not start the
        // lock screen.
        assertTrue(shadowOf(mMain.get()).getNextStartedActivity() == null);

        // Home: the app goes to the background, and comes back.
        mMain.pause().stop();
        // Raising TRIM_MEMORY_UI_HIDDEN on the application is how the test tells the app that its
        // UI has gone to the background.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // The paused looper's clock and the system clock are both moved a few milliseconds forward
        // before the return.
        sleep(5);
        mMain.restart().start().resume();
        // Idling for 50 ms of looper time lets the work queued by the resume run, including the
        // start of the lock screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent lock = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(ActivityLockScreen.class.getName(), lock.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ActivityLockScreen.class, lock).setup().get();
        assertEquals("the usual", ((TextView) screen.findViewById(R.id.hint)).getText().toString());
        // A wrong password must keep the lock screen open and show the loc_1058 toast. The right
        // one, tried next, finishes the screen.
        type(screen, R.id.password, "guess");
        screen.findViewById(R.id.button_ok).performClick();
        assertEquals(screen.getString(R.string.loc_1058), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        type(screen, R.id.password, "secret");
        screen.findViewById(R.id.button_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withSmsImportAnIncomingSmsBecomesATransactionOnTheAccountWithItsNumber() throws Exception {
        SmsBroadcastReceiver.SmsReceiver = null; // from an earlier test's application
        SmsBroadcastReceiver.ClearProviders();
        addAccount("Cash", null, "");
        // Only Card gets the SMS number 1234 and Cash gets none, so a booking on Card shows that
        // the number chose the account.
        long card = addAccount("Card", null, "1234");

        SMSProvider provider = new SMSProvider();
        provider.ID = 1;
        provider.Name = "Bank";
        provider.PhoneNumber = "900";
        provider.DateFormat = "dd.MM.yyyy";
        provider.TimeFormat = "HH:mm";
        provider.DecimalSeparator = ".";
        provider.Enabled = true;
        SMSTemplate template = new SMSTemplate();
        template.ID = 2;
        template.ProviderID = 1;
        template.Enabled = true;
        template.Type = 0;
        // The template's markers line up with the sample message sent below: ACCOUNT with *1234,
        // SUM with 45.50 and DESCRIPTION with the words after it.
        template.Text = "Card %ACCOUNT% purchase %SUM% %DESCRIPTION%";
        // Provider and template are stored in string sets, in their toString form, under the two
        // preference keys the settings screen works from.
        SydezaFinanceApplication.Preferences.edit()
                .putStringSet("SMSProvidersList", new HashSet<>(Arrays.asList(provider.toString())))
                .putStringSet("SMSTemplatesList", new HashSet<>(Arrays.asList(template.toString()))).apply();

        // Switching SMS import on asks for the permissions; once granted the receiver listens.
        ActivityController<ActivitySettings> settings = openSettings();
        settings.get().findViewById(R.id.sms_import).performClick();
        String[] asked = shadowOf(settings.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), Arrays.asList(asked));
        // Granting the permissions in the shadow application, then calling
        // onRequestPermissionsResult with the same request code, replays what the system dialog
        // would do. The receiver is expected to be set once this result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        settings.get().onRequestPermissionsResult(shadowOf(settings.get()).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(SmsBroadcastReceiver.SmsReceiver);

        // The sender 900 is the provider's number, so the provider's template is applied to this
        // text.
        RuntimeEnvironment.getApplication().sendBroadcast(Screens.sms("900", "Card *1234 purchase 45.50 Coffee House"));
        idle();
        // Both date arguments are today and the account list holds only Card. One result means the
        // SMS was booked once to Card, for 45.5, with the words after the sum as its name.
        Transaction[] transactions = DataBase.GetTransactions(0, DataBase.CurrentDate(), DataBase.CurrentDate(),
                new long[]{card}, 0, 0, 0, 0, false);
        assertEquals(1, transactions.length);
        assertEquals(card, transactions[0].WithdrawAccountID);
        assertEquals(45.5, transactions[0].WithdrawAmount, 1e-9);
        assertEquals("Coffee House", DataBase.GetString(transactions[0].NameID));
    }

    @Test
    public void chosenLanguageFormatsTheAmountsOfTheScreensMadeAfter() {
        // GetTransaction(0) serves as a blank transaction to fill in. Here it becomes 1234.5 of
        // income into Cash.
        Transaction salary = DataBase.GetTransaction(0);
        salary.TargetAccountID = addAccount("Cash", null, "");
        salary.TargetAmount = 1234.5;
        DataBase.AddTransaction(salary);
        Spinner language = openSettings().get().findViewById(R.id.language);
        // Looks up the index of German in Languages. The spinner lists the system language first,
        // so its position is one higher.
        for (int i = 0; i < Utils.Languages.length; i++)
            if (Arrays.equals(Utils.Languages[i], new String[]{"de"}))
                language.setSelection(i + 1); // after the system language
        idle();
        // As in a new process: the screen's own start reads the setting.
        Locale.setDefault(Locale.US);
        Activity main = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        idle();
        // 1234.5 in the German format, with a dot for thousands and a comma for decimals, after
        // the dollar sign of the account's currency.
        assertEquals("$1.234,50", text(row(main, 1), R.id.comment));
    }

    /** Through the main screen's "Add account": name, currency chosen from the list, SMS number. */
    private long addAccount(String name, String currency, String smsNumber) {
        Activity main = mMain.get();
        menu(main, R.id.action_new);
        Intent add = shadowOf(main).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(ActivityEditAccount.class, add).setup().get();
        type(editor, R.id.name, name);
        // With a null currency the picker is skipped and the editor keeps its default currency.
        if (currency != null) {
            editor.findViewById(R.id.currency).performClick();
            Intent choose = shadowOf(editor).getNextStartedActivity();
            Activity picker = Robolectric.buildActivity(ActivityCurrencies.class, choose).setup().get();
            idle();
            RecyclerView currencies = list(picker);
            // Clicks the laid-out row whose label matches and which has a clickable view. Rows
            // without one are passed over.
            for (int i = 0; i < currencies.getChildCount(); i++) {
                TextView label = currencies.getChildAt(i).findViewById(R.id.name);
                if (label.getText().toString().equals(currency) && currencies.getChildAt(i).findViewById(R.id.clickable) != null)
                    currencies.getChildAt(i).findViewById(R.id.clickable).performClick();
            }
            assertTrue(picker.isFinishing());
            // The picker's own result code and intent are forwarded to the editor, which fills its
            // currency field from them.
            shadowOf(editor).receiveResult(choose, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertEquals(currency, ((EditText) editor.findViewById(R.id.currency)).getText().toString());
        }
        type(editor, R.id.sms_account_number, smsNumber);
        editor.findViewById(R.id.fab).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        idle();
        // The new ID is found by name among the accounts GetAccounts returns. With duplicate names
        // the first match wins, and 0 is returned when none matches.
        for (com.sydeza.finance.database.Account account : DataBase.GetAccounts(true, true))
            if (account.Name.equals(name))
                return account.ID();
        return 0;
    }

    private ActivityController<ActivitySettings> openSettings() {
        // The main screen is paused first, as when settings covers it; tests later restart it.
        mMain.pause();
        return Robolectric.buildActivity(ActivitySettings.class).setup();
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender, with a 7-bit text. */
    private static void sleep(long ms) {
        // An interruption is ignored, so the sleep may end early and the test simply goes on.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
