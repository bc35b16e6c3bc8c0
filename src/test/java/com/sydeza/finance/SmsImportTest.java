/*
 * Runs an SMS import from start to finish under Robolectric. Inbox is a content provider backed by
 * an in-memory SQLite table, and it stands in for the phone's messages. The test builds a provider
 * and its template through the real editor activities, then runs the import dialog twice over the
 * same days. Inbox.messages has to be created and filled before the provider is registered,
 * because query reads that static field directly. scanSince opens the import dialog from the menu,
 * sets the begin date through the date picker and confirms, then idles the main looper so posted
 * results arrive before the assertions.
 */
package com.sydeza.finance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.list;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SMS screen on a new base: a provider and its template made in their editors, then an inbox
 * scan through DialogParseSMS over the phone's inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsImportTest {

    /** The phone's SMS inbox (authority "sms"): a table of date, address and body, queried as asked. */
    public static class Inbox extends ContentProvider {
        /**
         * Static, so the test can fill it and the provider instance that Robolectric creates reads
         * the same database; a query made before the test assigns it would fail on null.
         */
        static SQLiteDatabase messages;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; there is nothing to open, because the
            // database is set from outside.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI and passes the caller's projection, selection, arguments and sort
            // order to the "sms" table, so whatever date or sender filter the import builds runs
            // as real SQL.
            return messages.query("sms", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The import only reads the inbox, so insert, delete and update do nothing and report that
         * no row was touched.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inboxScanBooksTheProvidersMessagesSinceTheChosenDayOnce() throws Exception {
        // Gives a fresh base with a "Cash" account in US Dollar, and runs AsyncTasks inline so the
        // scan finishes inside the test.
        long cash = Screens.newBaseWithCash();
        SmsBroadcastReceiver.ClearProviders(); // from an earlier test's application
        // Day is long because later multiples overflow int: 60 * 86,400,000 is about 5.2e9, while
        // int stops near 2.1e9.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        // A null path makes an in-memory database that lives only as long as this object.
        Inbox.messages = SQLiteDatabase.create(null);
        Inbox.messages.execSQL("CREATE TABLE sms (date INTEGER, address TEXT, body TEXT)");
        // Two messages are an hour old and come from different senders, and one from 900 is 40
        // days old; only the first matches both the provider's number and a date inside the
        // five-day window, so exactly one booking is expected.
        Object[][] inbox = {{now - 3600000, "900", "Purchase 12.30 Bakery"}, {now - 3600000, "901", "Purchase 7 Other"},
                {now - 40 * day, "900", "Purchase 9 Old"}};
        for (Object[] message : inbox)
            Inbox.messages.execSQL("INSERT INTO sms VALUES (?, ?, ?)", message);
        // Registers Inbox under the authority "sms", so queries on the SMS content URI reach this
        // table.
        Robolectric.setupContentProvider(Inbox.class, "sms");
        // Grants the read and receive SMS permissions to the application under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);

        // The provider "Bank" of sender 900 and its expense template, through their editors.
        ActivitySMSProviders screen = Robolectric.buildActivity(ActivitySMSProviders.class).setup().get();
        // The add button starts the provider editor; its intent is captured and used to build a
        // real editor activity.
        screen.findViewById(R.id.fab).performClick();
        Intent editProvider = shadowOf(screen).getNextStartedActivity();
        Activity provider = Robolectric.buildActivity(ActivityEditSMSProvider.class, editProvider).setup().get();
        ((EditText) provider.findViewById(R.id.name)).setText("Bank");
        ((EditText) provider.findViewById(R.id.phone)).setText("900");
        provider.findViewById(R.id.fab).performClick();
        Intent editTemplate = shadowOf(provider).getNextStartedActivity();
        Activity template = Robolectric.buildActivity(ActivityEditSMSTemplate.class, editTemplate).setup().get();
        ((EditText) template.findViewById(R.id.text)).setText("Purchase %SUM% %DESCRIPTION%");
        template.findViewById(R.id.fab).performClick();
        // Robolectric does not deliver a finished activity's result to the activity that started
        // it, so RESULT_OK is handed back by hand with the same request intent.
        shadowOf(provider).receiveResult(editTemplate, Activity.RESULT_OK, null);
        ((Toolbar) provider.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // After the provider is saved from its toolbar, the same hand delivery tells the list
        // screen to reload.
        shadowOf(screen).receiveResult(editProvider, Activity.RESULT_OK, null);
        RecyclerView providers = list(screen);
        assertEquals("Bank", text(providers.getChildAt(0), R.id.name));

        // Five days back keeps the two recent messages in range and leaves out the one that is 40
        // days old.
        scanSince(screen, now - 5 * day);
        // The toast ends with the number booked: 1 here, because sender 901 has no provider.
        assertEquals(screen.getString(R.string.loc_19026) + " 1", ShadowToast.getTextOfLatestToast());
        // The window reaches 60 days back, so the 40-day-old message would show here if it had
        // been booked; one result proves the date filter held.
        Transaction[] booked = DataBase.GetTransactions(USD, new Date(now - 60 * day), DataBase.CurrentDate(),
                new long[]{cash}, 0, 0, 0, 0, false);
        assertEquals(1, booked.length);
        // Matching "Purchase 12.30 Bakery" against "Purchase %SUM% %DESCRIPTION%" gives the sum
        // 12.30, booked as a withdrawal, and the name "Bakery".
        assertEquals("Bakery", DataBase.GetString(booked[0].NameID));
        assertEquals(12.3, booked[0].WithdrawAmount, 1e-9);
        // A second scan over the same days finds the message booked already.
        scanSince(screen, now - 5 * day);
        assertEquals(screen.getString(R.string.loc_19026) + " 0", ShadowToast.getTextOfLatestToast());
        // A count over the whole base, so a duplicate booked anywhere would fail the test.
        assertEquals(1, DataBase.transactionsCount());
    }

    /** Import from the menu: the day is picked in the dialog's date picker, then OK. */
    private static void scanSince(ActivitySMSProviders screen, long time) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_import, 0);
        idle();
        // Idling first lets the menu action show the dialog fragment, which is then found by its
        // tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialogParseSMS")).getDialog();
        dialog.findViewById(R.id.begin_date).performClick();
        idle();
        // Clicking the begin date field opens a date picker, which is the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // Calendar months start at zero, as DatePickerDialog expects, so the fields pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the picker sets the day and OK on the import dialog starts the scan; the final
        // idle delivers its results and the toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
