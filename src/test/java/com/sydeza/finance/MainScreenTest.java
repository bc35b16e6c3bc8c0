/*
 * Drives the accounts screen under Robolectric on a fresh base that setUp builds before each test,
 * where Cash holds one expense of 3 from three days back. Each test clicks through the screens and
 * checks what they show and what DataBase holds. Activities the screen starts are caught with
 * shadowOf(...).getNextStartedActivity() and built by hand from that intent, because Robolectric
 * does not launch them. Their outcome is then handed back with receiveResult. The helpers find
 * rows by name, open context menus and pick auto-complete suggestions, and most steps are followed
 * by idle() before the screen is read.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.DelayAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.sydeza.finance.Screens.USD;
import static com.sydeza.finance.Screens.calculate;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.layout;
import static com.sydeza.finance.Screens.list;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen on a new base with a Cash account that has a "Coffee House" expense in Food three
 * days ago: its accounts, an account's transactions, and the editors started from that list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The accounts screen built in setUp; every test clicks it and reads its toolbar and lists.
     */
    private ActivityAccounts main;
    /**
     * Id of the Cash account, used as the withdrawal account of the entries the tests store
     * directly.
     */
    private long cash;

    @Before
    public void setUp() throws Exception {
        // newBaseWithCash gives back the id of the Cash account it creates.
        cash = Screens.newBaseWithCash();
        // The object from GetTransaction(0) is filled in below and then stored by AddTransaction.
        Transaction coffee = DataBase.GetTransaction(0);
        coffee.WithdrawAccountID = cash;
        coffee.WithdrawAmount = 3;
        coffee.Name = "Coffee House";
        coffee.CategoryID = BaseFixture.category("Food", DataBase.EXPENSE_ROOT);
        coffee.Cleared = 1;
        // Three days back is 3 × 86,400,000 = 259,200,000 ms before the current date, which keeps
        // this entry out of today's section, so today's sums checked later count only entries the
        // tests add.
        coffee.Date = new Date(DataBase.CurrentDate().getTime() - 3 * 24 * 3600 * 1000L);
        DataBase.AddTransaction(coffee);
        // The screen is built only after the entry is stored, so its first load already shows Cash
        // at -3.
        main = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        idle();
    }

    @Test
    public void accountShowsItsBalanceAndTransactionsAndOnceDeletedTheListIsBack() {
        // Cash's balance, the one expense of 3, shows in the account row's comment field with the
        // currency sign.
        assertEquals(DataBase.FormatCurrency(-3, USD, true), text(row(accounts(), "Cash"), R.id.comment));
        row(accounts(), "Cash").findViewById(R.id.clickable).performClick();
        idle();
        assertEquals("Cash", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertEquals(DataBase.FormatCurrency(-3, USD), text(row(transactions(), "Coffee House"), R.id.amount));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The edit action starts the account editor; its intent is caught and the editor built
        // from it.
        Intent edit = shadowOf(main).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(ActivityEditAccount.class, edit).setup().get();
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete in the editor's dialog finishes the editor, and the main screen
        // then gets RESULT_OK for the same request, as on a real return.
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        // With Cash deleted, the title is no longer "Cash" but the string compared here, and the
        // accounts adapter is down to a single item.
        assertEquals(main.getString(R.string.loc_23012), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertEquals(1, accounts().getAdapter().getItemCount());
    }

    @Test
    public void transactionAddedFromASuggestionIsCopiedAndDeletedWithUndoAndRedo() throws Exception {
        row(accounts(), "Cash").findViewById(R.id.clickable).performClick();
        idle();
        // The floating button in Cash's transaction list starts the transaction editor for a new
        // entry.
        main.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, add).setup().get();
        // Typing shows the earlier entry; choosing it fills the name, category and amount.
        suggest(editor.findViewById(R.id.name), "cof");
        assertEquals("Coffee House", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        assertEquals("Food", ((EditText) editor.findViewById(R.id.category)).getText().toString());
        // Saving stores a second expense of 3, dated today.
        saveAndReturn(editor, add);
        // Today's section heads the list with its sum.
        assertEquals(DataBase.FormatCurrency(-3, USD, true), text(transactions().getChildAt(0), R.id.amount));

        // The copy from the row's menu opens as a new entry with the same fields.
        menu(row(transactions(), "Coffee House"), R.id.button_copy);
        Intent copy = shadowOf(main).getNextStartedActivity();
        editor = Robolectric.buildActivity(ActivityEditTransaction.class, copy).setup().get();
        // The copy's editor carries the loc_90200 title and the category of the copied row.
        assertEquals(main.getString(R.string.loc_90200), ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Food", ((EditText) editor.findViewById(R.id.category)).getText().toString());
        saveAndReturn(editor, copy);
        // Three entries now: the one from three days back and two of 3 from today.
        assertEquals(3, DataBase.transactionsCount());

        // The delete from the row's menu takes effect at once, 3 to 2, before any undo.
        menu(row(transactions(), "Coffee House"), R.id.button_delete);
        assertEquals(2, DataBase.transactionsCount());
        // The snackbar's action button is found through the window's decor view; clicking it
        // brings the deleted entry back.
        main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(3, DataBase.transactionsCount());
        // Today's heading sums its two expenses: -3 + -3 = -6.
        assertEquals(DataBase.FormatCurrency(-6, USD, true), text(transactions().getChildAt(0), R.id.amount));

        // The main screen's menu makes the delete again and takes it back once more.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Redo repeats the delete, 3 to 2, and the undo item's title becomes loc_35 and loc_39
        // joined by a space.
        toolbar.getMenu().performIdentifierAction(R.id.action_redo, 0);
        idle();
        assertEquals(2, DataBase.transactionsCount());
        assertEquals(main.getString(R.string.loc_35) + " " + main.getString(R.string.loc_39),
                toolbar.getMenu().findItem(R.id.action_undo).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_undo, 0);
        idle();
        assertEquals(3, DataBase.transactionsCount());
        // Undo restores the entry, and today's sum is back to -6.
        assertEquals(DataBase.FormatCurrency(-6, USD, true), text(transactions().getChildAt(0), R.id.amount));
    }

    @Test
    public void splitMadeFromTheAccountListShowsItsLinesTotalAndReceipt() throws Exception {
        row(accounts(), "Cash").findViewById(R.id.clickable).performClick();
        idle();
        // A long click on the floating button starts the split editor instead of the transaction
        // editor.
        main.findViewById(R.id.fab).performLongClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        ActivityEditSplit split = Robolectric.buildActivity(ActivityEditSplit.class, add).setup().get();
        idle();
        // A line through the transaction editor, on the split's account.
        split.findViewById(R.id.button_new).performClick();
        // The split's new-line button starts a transaction editor whose account field already
        // reads Cash.
        Intent line = shadowOf(split).getNextStartedActivity();
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, line).setup().get();
        assertEquals("Cash", ((EditText) editor.findViewById(R.id.account)).getText().toString());
        ((EditText) editor.findViewById(R.id.name)).setText("Bread");
        editor.findViewById(R.id.amount).performClick();
        // Clicking the amount starts the calculator; calculate gets that started intent and the
        // key R.id.button4.
        calculate(editor, shadowOf(editor).getNextStartedActivity(), R.id.button4);
        editor.findViewById(R.id.fab).performClick();
        idle();
        // The saved line is handed back to the split as RESULT_OK for the request that started its
        // editor.
        shadowOf(split).receiveResult(line, Activity.RESULT_OK, null);
        idle();
        // A line from an earlier entry found by the search, with its amount from the calculator.
        suggest(split.findViewById(R.id.search), "cof");
        // Picking the search suggestion starts a calculator for the line's amount, answered with
        // R.id.button2.
        calculate(split, shadowOf(split).getNextStartedActivity(), R.id.button2);
        RecyclerView lines = list(split);
        assertEquals("Coffee House", text(lines.getChildAt(1), R.id.name));
        assertEquals("#2", text(lines.getChildAt(2), R.id.name));
        // The third row, named "#2", carries -6 for both lines together; with 2 for Coffee House
        // on the receipt below, that leaves 4 for Bread.
        assertEquals(DataBase.FormatCurrency(-6, USD, true), text(lines.getChildAt(2), R.id.amount));
        ((EditText) split.findViewById(R.id.name)).setText("Shop");
        // Back leaves the split editor, named "Shop", and the main screen gets RESULT_OK for the
        // long click's request.
        split.onBackPressed();
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        idle();

        View row = row(transactions(), "Shop");
        // The split appears in Cash's list as a single row under its own name, with the lines'
        // total of -6.
        assertEquals(DataBase.FormatCurrency(-6, USD), text(row, R.id.amount));
        row.findViewById(R.id.clickable).performClick();
        // Clicking the split's row opens it again in the split editor, built from the started
        // intent.
        split = Robolectric.buildActivity(ActivityEditSplit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        ((Toolbar) split.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_receipt, 0);
        Activity receipt = Robolectric.buildActivity(ActivityViewFNSReceipt.class, shadowOf(split).getNextStartedActivity()).setup().get();
        RecyclerView items = list(receipt);
        // The receipt list has two rows, and the second is the Coffee House line with amount 2.
        assertEquals(2, items.getChildCount());
        assertEquals("Coffee House", text(items.getChildAt(1), R.id.name));
        assertEquals("2", text(items.getChildAt(1), R.id.amount));
    }

    @Test
    public void splitEditorTurnedWhileLoadingAndBackAfterAMemoryTrimKeepsTheEditedName() {
        Split shop = new Split();
        shop.AccountID = cash;
        shop.Name = "Shop";
        // A split named Shop on Cash gets one Bread withdrawal of 2, linked through SplitID, all
        // stored directly in DataBase.
        long splitID = DataBase.AddSplit(shop);
        Transaction bread = DataBase.GetTransaction(0);
        bread.WithdrawAccountID = cash;
        bread.WithdrawAmount = 2;
        bread.Name = "Bread";
        bread.SplitID = splitID;
        DataBase.AddTransaction(bread);

        // The screen is turned while the split is still loading; the load then ends.
        List<Runnable> loads = new ArrayList<>();
        // Async tasks are held in loads instead of running, so the split's load is still pending
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ActivityEditSplit> split = Robolectric.buildActivity(ActivityEditSplit.class,
                new Intent(main, ActivityEditSplit.class).putExtra("com.sydeza.finance.splitID", splitID)).setup();
        split.recreate();
        // Inline execution is set back before the held loads run, so tasks started from here on
        // run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable load : loads)
            load.run();
        idle();
        // The loads ran only after the recreate, yet the recreated editor shows the split's name.
        assertEquals("Shop", ((EditText) split.get().findViewById(R.id.name)).getText().toString());

        // Back from the background, where memory ran low, the name is changed and the screen left.
        split.pause().stop();
        // The trim arrives while the editor is stopped, as it would in the background.
        split.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        split.restart().resume();
        idle();
        ((EditText) split.get().findViewById(R.id.name)).setText("Market");
        split.get().onBackPressed();
        idle();
        // Back stores the edited name, and the split read from DataBase is named Market.
        assertEquals("Market", DataBase.GetSplit(splitID).Name);
    }

    /** Types into the auto-complete field until the earlier entries show, and picks the first. */
    private static void suggest(DelayAutoCompleteTextView field, String typed) throws InterruptedException {
        field.requestFocus();
        field.setText(typed);
        // Up to 100 rounds, each a real 10 ms sleep plus 20 ms of main-looper time, stopping as
        // soon as the adapter has an item: at most about 1 s of wall time and 2 s of looper time.
        for (int i = 0; i < 100 && field.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A throwaway ListView wraps the field's adapter so the item-click listener gets a parent
        // holding the suggestions; position 0 is the first suggestion.
        ListView suggestions = new ListView(field.getContext());
        suggestions.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        idle();
    }

    /**
     * Saves through the editor's floating button, checks that the editor finishes, and hands
     * RESULT_OK for the request back to the main screen.
     */
    private void saveAndReturn(ActivityEditTransaction editor, Intent request) {
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        idle();
    }

    /** Opens the row's context menu and chooses the item. */
    private static void menu(View row, int item) {
        // ContextMenuBuilder collects the items that createContextMenu adds through the row's
        // listener, and performIdentifierAction runs the chosen one.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.findViewById(R.id.clickable).createContextMenu(menu);
        menu.performIdentifierAction(item, 0);
        idle();
    }

    private RecyclerView accounts() {
        return list(main);
    }

    private RecyclerView transactions() {
        // The transactions list lives inside its fragment and is laid out before rows are read by
        // index.
        RecyclerView list = main.findViewById(R.id.transactions_fragment).findViewById(R.id.recycler_view);
        layout(list);
        return list;
    }

    /** The first row of the list whose name is the text. */
    private static View row(RecyclerView list, String name) {
        // Only the list's current children are searched, and a miss fails the test with the row's
        // name.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.name)))
                return list.getChildAt(i);
        throw new AssertionError("No row " + name);
    }
}
