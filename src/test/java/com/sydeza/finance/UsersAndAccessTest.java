/*
 * Drives the app under Robolectric to check access per user. Entries are booked straight through
 * DataBase, and restrictions are set through the transaction editor's dialog once the full-version
 * purchase is recorded. The base is then saved, closed and reopened from ActivityFileBrowser,
 * whose user list sets the active user. ActivityAccounts then starts ActivityLockScreen, which the
 * chosen user's own password passes and another password does not. DataBase is static state, so
 * each step relies on the base from BaseFixture.newBase and on the active user the step before
 * left.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.database.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.layout;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersAndAccessTest {

    /**
     * The administrator makes one entry read-only and hides another through the transaction
     * editor's access restrictions (pro only); opening the base from the launcher offers both
     * users, and the second one, chosen by name, unlocks with her password alone, sees the
     * read-only entry unchangeable and not the hidden one, and is the user of the next start.
     */
    @Test
    public void theLauncherOpensTheBaseAsTheChosenUserWhoUnlocksAndMeetsTheRestrictions() throws Exception {
        SydezaFinanceApplication app = (SydezaFinanceApplication) RuntimeEnvironment.getApplication();
        File file = BaseFixture.newBase(app);
        // Runs AsyncTasks inline on the calling thread, so screens that load in background tasks
        // have their data before the next assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The password "boss" is typed on Anna's lock screen later and must not unlock it; only
        // her own "1234" does.
        DataBase.SetPassword("boss", "");
        User anna = new User();
        anna.Name = "Anna";
        anna.Password = "1234";
        anna.PasswordHint = "year";
        // AddUser returns the new user's ID, which is compared with GetActiveUserID after the
        // launcher pick and again after a restart.
        long annaID = DataBase.AddUser(anna);
        long cash = BaseFixture.account("Cash", Screens.USD);
        // Each add books a cleared withdrawal of 10 from Cash dated today, so all three fall in
        // today's list; only Rent and Gift get restrictions.
        long rent = add("Rent", cash), gift = add("Gift", cash);
        add("Milk", cash);

        // Before the purchase is recorded the access-restrictions item is hidden, so restrict can
        // only run after storeReportsPurchase.
        assertFalse(menu(editor(rent)).findItem(R.id.action_access_restrictions).isVisible());
        BaseFixture.storeReportsPurchase("full_version");
        restrict(rent, R.id.read_only);
        restrict(gift, R.id.hidden);

        // Leaving the app saves the base; Anna opens it from the launcher and picks her name.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Closing drops the base from memory, so the launcher has to load it again from the saved
        // file and ask which user opens it.
        DataBase.Close();
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        launcher.findViewById(R.id.button_open).performClick();
        // The open button starts a picker activity; returning RESULT_OK with the base's file URI
        // is what the launcher gets when a file is chosen.
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Choosing the file shows a dialog of the base's users, the administrator at position 0
        // and Anna at 1.
        ListView users = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Admin", users.getItemAtPosition(0));
        assertEquals("Anna", users.getItemAtPosition(1));
        // Clicking a name makes that user active at once, before any password is asked.
        shadowOf(users).performItemClick(1);
        assertEquals(annaID, DataBase.GetActiveUserID());
        // ActivityAccounts is built from the intent the launcher started, so it gets whatever
        // extras the launcher passed.
        Activity main = Robolectric.buildActivity(ActivityAccounts.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Advances the main looper by 50 ms so the pending launch of the lock screen runs before
        // the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLockScreen.class.getName(), lock.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityLockScreen.class, lock).setup().get();
        // The lock screen shows the active user's name and her stored hint, not the
        // administrator's.
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        assertEquals("year", ((TextView) screen.findViewById(R.id.hint)).getText().toString());
        // The other user's password leaves the screen open; only Anna's own password finishes it.
        unlock(screen, "boss");
        assertFalse(screen.isFinishing());
        unlock(screen, "1234");
        assertTrue(screen.isFinishing());

        // The overview of all accounts: today's header, Milk, Rent, the total.
        RecyclerView accounts = main.findViewById(R.id.recycler_view);
        // Clicking the first row's clickable area fills the transactions fragment inside the same
        // activity, read below under R.id.transactions_fragment.
        accounts.getChildAt(0).findViewById(R.id.clickable).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.transactions_fragment).findViewById(R.id.recycler_view);
        layout(list);
        // Gift is hidden from Anna and takes no row, so the two visible entries sit at positions 1
        // and 2 between header and total.
        assertEquals(4, list.getChildCount());
        assertEquals("Milk", text(list.getChildAt(1), R.id.name));
        assertEquals("Rent", text(list.getChildAt(2), R.id.name));
        // For Anna the read-only entry's editor hides both the save action and the floating save
        // button.
        ActivityEditTransaction readOnly = editor(rent);
        assertFalse(menu(readOnly).findItem(R.id.action_save).isVisible());
        assertEquals(View.GONE, readOnly.findViewById(R.id.fab).getVisibility());

        // The next start reopens the base as Anna.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        DataBase.Close();
        // Running the application's onCreate again reopens the base and restores its last active
        // user, here Anna and not the administrator.
        app.onCreate();
        assertEquals(annaID, DataBase.GetActiveUserID());
    }

    /** Checks one option of the access restrictions dialog of the entry's editor and saves. */
    private static void restrict(long id, int option) {
        ActivityEditTransaction editor = editor(id);
        // Fires the item through the toolbar's menu; idling then lets the dialog appear so
        // getLatestDialog returns it.
        menu(editor).performIdentifierAction(R.id.action_access_restrictions, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(option)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog does not close the editor; the floating button saves the entry,
        // and the editor finishing shows the save went through.
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    /** The editor as a row of FragmentTransactions opens it. */
    private static ActivityEditTransaction editor(long id) {
        // The entry's ID travels in the extra "com.sydeza.finance.transactionID"; setup runs
        // create, start and resume, so the toolbar menu is ready for menu().
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.transactionID", id);
        return Robolectric.buildActivity(ActivityEditTransaction.class, edit).setup().get();
    }

    /**
     * The editors keep their actions in the toolbar's menu, so visibility checks read items from
     * there.
     */
    private static android.view.Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Types the password and presses OK; the caller checks isFinishing to see whether it was
     * accepted.
     */
    private static void unlock(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.button_ok).performClick();
    }

    private static long add(String name, long account) {
        // GetTransaction(0) is used throughout these tests as a new, unsaved entry to fill in;
        // AddTransaction stores it and returns its ID.
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = name;
        transaction.WithdrawAccountID = account;
        transaction.WithdrawAmount = 10;
        transaction.Date = DataBase.CurrentDate();
        transaction.Cleared = Transaction.CS_CLEARED;
        return DataBase.AddTransaction(transaction);
    }
}
