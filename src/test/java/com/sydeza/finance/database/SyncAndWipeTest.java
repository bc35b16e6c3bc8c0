/*
 * Checks keeping two copies of one base in step and wiping chosen data. Copies are made by copying
 * the saved file. Auto-sync changes are exported as part files under DataBase.CacheFolder and
 * imported into another copy, while SynchronizeFromFile merges a whole changed copy, keeps the
 * newer of two conflicting renames and refuses a copy of another base. The wipe test drives
 * ActivityWipeData through its switches and confirmation dialog, with AsyncTasks run inline.
 */
package com.sydeza.finance.database;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.sydeza.finance.ActivityWipeData;
import com.sydeza.finance.BaseFixture;
import com.sydeza.finance.R;
import com.sydeza.finance.SydezaFinanceApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import static com.sydeza.finance.BaseFixture.account;
import static com.sydeza.finance.BaseFixture.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two copies of one base kept in step (auto-sync parts, merging a changed copy), and the wipe as
 * the user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAndWipeTest {
    private static final long USD = 12;
    private File file;

    @Before
    public void setUp() throws Exception {
        file = BaseFixture.newBase(RuntimeEnvironment.getApplication());
        // The app's tasks run at once here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Reads the account, changes its name and writes it back through EditAccount.
     */
    private static void rename(long accountID, String name) {
        Account account = DataBase.GetAccount(accountID);
        account.Name = name;
        DataBase.EditAccount(account);
    }

    /**
     * Files.copy without options fails if the target exists, so each name is used once per test.
     */
    private static File copy(File from, String name) throws Exception {
        File to = new File(from.getParentFile(), name);
        Files.copy(from.toPath(), to.toPath());
        return to;
    }

    /**
     * Writes the open base over the given file.
     */
    private static void save(File to) throws Exception {
        OutputStream out = new FileOutputStream(to);
        DataBase.SaveToStream(out);
        out.close();
    }

    @Test
    public void exportedPartBringsTheChangeToACopyOnce() throws Exception {
        // The copy is taken before Card exists, so Card is missing there.
        File other = copy(file, "other.pfd");
        DataBase.InitUndo(2);
        long card = account("Card", USD);
        // Uploading writes the pending change as one local part and leaves no auto-sync data
        // pending.
        SydezaFinanceApplication.UploadAutoSyncData();
        assertFalse(DataBase.HasAutoSyncData());
        List<String> parts = DataBase.getLocalParts();
        assertEquals(1, parts.size());
        File part = new File(DataBase.CacheFolder, parts.get(0));

        // Open switches to the copy, where the unknown account's name reads as empty.
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.fromFile(other)));
        assertEquals("", DataBase.GetAccountName(card));
        // Importing the part adds Card under the same ID and leaves nothing pending.
        DataBase.ImportAutoSyncData(part.getAbsolutePath(), true);
        assertEquals("Card", DataBase.GetAccountName(card));
        assertFalse(DataBase.HasAutoSyncData());

        // Parts are imported again at every open: a change made since stays.
        rename(card, "Visa");
        DataBase.ImportAutoSyncData(part.getAbsolutePath(), true);
        assertEquals("Visa", DataBase.GetAccountName(card));
    }

    @Test
    public void mergeOfAChangedCopyBringsItsChanges() throws Exception {
        // Both accounts are saved before the copies are taken; old stays untouched for the later
        // checks.
        long cash = account("Cash", USD), bank = account("Bank", USD);
        save(file);
        File old = copy(file, "old.pfd"), changed = copy(file, "changed.pfd");

        // The other copy adds an account, deletes one and renames one.
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.fromFile(changed)));
        long card = account("Card", USD);
        DataBase.DeleteAccount(cash);
        rename(bank, "Savings");
        // Saved so the merge reads these changes from disk.
        save(changed);

        // Here the same account is renamed later: the newer change wins.
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.fromFile(file)));
        rename(bank, "Current");
        // Merging brings in Card and the deletion of Cash but keeps Current over Savings.
        assertEquals(DataBase.ERR_OK, DataBase.SynchronizeFromFile(changed.getAbsolutePath(), false));
        assertEquals("Card", DataBase.GetAccountName(card));
        assertEquals("", DataBase.GetAccountName(cash));
        assertEquals("Current", DataBase.GetAccountName(bank));

        // An older copy brings nothing back, and another base's copy is refused.
        DataBase.SynchronizeFromFile(old.getAbsolutePath(), false);
        assertEquals("", DataBase.GetAccountName(cash));
        assertEquals("Current", DataBase.GetAccountName(bank));
        // old is overwritten with the merged state, then a new base from the template is saved
        // over changed, so the two files now belong to different bases.
        save(old);
        DataBase.New(RuntimeEnvironment.getApplication().getAssets().open("template.pfd"));
        account("Other", USD);
        save(changed);
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.fromFile(old)));
        // ERR_BAD_BASE is returned for the file of another base.
        assertEquals(DataBase.ERR_BAD_BASE, DataBase.SynchronizeFromFile(changed.getAbsolutePath(), false));
    }

    @Test
    public void wipeRemovesWhatWasChosenAndNothingElse() {
        // One of each kind is made: account, category, entry, a schedule from it, loan and budget,
        // so the checks can tell what the wipe kept.
        long cash = account("Cash", USD);
        long foodID = category("Food", DataBase.EXPENSE_ROOT);
        Transaction t = DataBase.GetTransaction(0);
        t.WithdrawAccountID = cash;
        t.WithdrawAmount = 5;
        DataBase.AddTransaction(t);
        DataBase.AddScheduleTransaction(t, new Schedule());
        Loan loan = new Loan();
        loan.Name = "Car";
        DataBase.AddLoan(loan);
        Budget budget = new Budget();
        budget.CategoryID = foodID;
        DataBase.AddBudget(budget);

        ActivityWipeData screen = Robolectric.buildActivity(ActivityWipeData.class).setup().get();
        ((SwitchCompat) screen.findViewById(R.id.transactions)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.budget)).setChecked(true);
        screen.findViewById(R.id.wipe_data).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // Entries and budgets are gone, while the account, the category, the one template and the
        // loan remain.
        assertEquals(0, DataBase.transactionsCount());
        assertEquals(0, DataBase.GetBudgets(-1, 0, 0, 0, 0, true, true).length);
        assertEquals("Cash", DataBase.GetAccountName(cash));
        assertEquals("Food", DataBase.GetCategoryName(foodID));
        assertEquals(1, DataBase.GetTemplates(true, true).length);
        assertEquals(1, DataBase.GetLoans(0, 0, 0, 0, true).length);
    }
}
