/*
 * Follows a first start through the launcher. A new base file is created through the document
 * picker, an account is added on the main screen, and a restart of the process is imitated to
 * check that the same file reopens. Robolectric neither starts the next activity nor returns
 * results, so each step captures the started intent, builds the target activity from it and
 * delivers results by hand. The temporary folder gives each run its own base file.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so the
     * base file never outlives the run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * From the launcher a new base is made in the document the picker returns, the main screen
     * lists its accounts, and the next start of the process reopens it.
     */
    @Test
    public void newBaseFromLauncherIsReopenedOnRestart() throws Exception {
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        // On this first start the launcher opens the presentation screen before anything else.
        assertEquals(ActivityPresentation.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        launcher.findViewById(R.id.button_new).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        // The new-base button asks for a document to create; the test answers with a file URI in
        // the temporary folder, as a user's choice would.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File file = new File(folder.getRoot(), "Home.pfd");
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // A non-zero length shows that the base was written to the chosen file before the main
        // screen was started.
        assertTrue(file.length() > 0);
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityAccounts.class.getName(), main.getComponent().getClassName());
        ActivityAccounts accounts = Robolectric.buildActivity(ActivityAccounts.class, main).setup().get();

        // The template has no accounts: one is added through the main screen's editor.
        ((Toolbar) accounts.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_new, 0);
        Intent add = shadowOf(accounts).getNextStartedActivity();
        // The editor is asked for account ID 0, a new account; the default of -1 would show that
        // the extra was missing.
        assertEquals(0, add.getLongExtra("com.sydeza.finance.accountID", -1));
        ActivityEditAccount editor = Robolectric.buildActivity(ActivityEditAccount.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Wallet");
        editor.findViewById(R.id.fab).performClick();
        shadowOf(accounts).receiveResult(add, Activity.RESULT_OK, null);
        // Idling lets the main screen's reload, posted after the result, fill the list.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = accounts.findViewById(R.id.recycler_view);
        // Two children, with the new account in the second row.
        assertEquals(2, list.getChildCount());
        assertEquals("Wallet", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // The balance line shows zero in the default currency, formatted by the app's own
        // formatter, so the expected text matches any locale.
        assertEquals(DataBase.FormatCurrency(0, DataBase.GetDefaultCurrencyID(), true), ((TextView) list.getChildAt(1).findViewById(R.id.comment)).getText().toString());

        // Leaving the app saves the base; a new process then starts with the prefs kept.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // UI_HIDDEN is what the app receives when it goes to the background; with tasks running
        // inline, the save finishes before the base is closed.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Closing the base and running the Application's onCreate again imitates a new process
        // that keeps its preferences; the restored FileUri shows that the last file was
        // remembered.
        DataBase.Close();
        ((SydezaFinanceApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(Uri.fromFile(file), DataBase.FileUri);
        // With a remembered base, the launcher now goes straight to the main screen.
        ActivityFileBrowser again = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        main = shadowOf(again).getNextStartedActivity();
        assertEquals(ActivityAccounts.class.getName(), main.getComponent().getClassName());
        list = Robolectric.buildActivity(ActivityAccounts.class, main).setup().get().findViewById(R.id.recycler_view);
        // The list fills only after the posted load runs, so the looper is idled before the row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallet", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }
}
