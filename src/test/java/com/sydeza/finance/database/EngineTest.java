/*
 * Tests the storage engine through DataBase's static calls on a base made fresh from the template
 * before each test. addData builds a shared scene: two accounts in different currencies, a rate
 * between them, nested categories and three entries, and several tests assert balances and list
 * amounts derived from it. Lists are read through list(), which converts everything to USD over
 * the current interval, and balances through GetAccounts. The tests also cover undo steps, saving
 * and reopening, interval bounds, transfers, unreadable input and restrictions between users.
 */
package com.sydeza.finance.database;

import android.content.Context;
import android.net.Uri;

import com.sydeza.finance.BaseFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.sydeza.finance.BaseFixture.account;
import static com.sydeza.finance.BaseFixture.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine through DataBase as the screens call it, on a base made from the template.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Milliseconds in one day, used to step dates by whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Currency IDs passed to account(), SetExRate and the list conversion; list() always converts
     * to USD.
     */
    private static final long USD = 12, EUR = 13;
    private File file;
    /**
     * Set by addData, or by the test itself where it skips addData.
     */
    private long cash, card, food, bread, salary;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // newBase opens a new base and returns its file, which savedAndOpenedAgain and
        // unreadableBaseIsNotOpened later overwrite.
        file = BaseFixture.newBase(context);
    }

    /** Cash in USD, a card in EUR (1 EUR = 1.5 USD), expense Food > Bread, income Salary. */
    private void addData() {
        cash = account("Cash", USD);
        card = account("Card", EUR);
        // With this rate the card's 10 EUR show as 15 USD in lists and category totals.
        DataBase.SetExRate(EUR, USD, 1.5, false);
        food = category("Food", DataBase.EXPENSE_ROOT);
        bread = category("Bread", food);
        salary = category("Salary", DataBase.INCOME_ROOT);
        // Pay puts 1000 into Cash as Salary, Baker takes 10 EUR off Card as Bread, Market takes 20
        // off Cash straight to Food; Cash ends at 980 and Card at -10.
        add(0, cash, 0, 1000, salary, "Pay", DataBase.CurrentDate());
        add(card, 0, 10, 0, bread, "Baker", DataBase.CurrentDate());
        add(cash, 0, 20, 0, food, "Market", DataBase.CurrentDate());
    }

    /**
     * Fills a new entry from positional arguments; an account of 0 leaves that side unset, as
     * addData does for one-sided entries.
     */
    private long add(long from, long to, double withdraw, double target, long categoryID, String name, Date date) {
        Transaction t = DataBase.GetTransaction(0);
        t.WithdrawAccountID = from;
        t.TargetAccountID = to;
        t.WithdrawAmount = withdraw;
        t.TargetAmount = target;
        t.CategoryID = categoryID;
        t.Name = name;
        t.Date = date;
        return DataBase.AddTransaction(t);
    }

    /**
     * Scans every account GetAccounts(true, true) returns and fails the test when the ID is
     * absent, so a missing account cannot pass as a zero balance.
     */
    private double balance(long accountID) {
        for (Account account : DataBase.GetAccounts(true, true))
            if (account.ID() == accountID)
                return account.Balance;
        throw new AssertionError("no account " + accountID);
    }

    /**
     * Entries from IntervalBegin to IntervalEnd converted to USD; with no accounts given all
     * accounts are listed, as the three rows from both accounts show.
     */
    private Transaction[] list(long... accounts) {
        return DataBase.GetTransactions(USD, DataBase.IntervalBegin(), DataBase.IntervalEnd(), accounts, 0, 0, 0, 0, false);
    }

    @Test
    public void newBaseFromTemplate() {
        assertTrue(DataBase.IsOpened());
        assertTrue(DataBase.GetID() > 0);
        assertFalse(DataBase.IsReadOnly());
        assertEquals("USD", DataBase.GetCurrency(DataBase.GetDefaultCurrencyID()).Code);
        // A new base runs as the user with ID 0, who is also first in GetUsers(true).
        assertEquals(0, DataBase.GetActiveUserID());
        assertEquals(0, DataBase.GetUsers(true)[0].ID());
        // roots are no categories, and a new base has none
        assertEquals(0, DataBase.GetCategory(DataBase.CATEGORY_ROOT).ID());
        assertEquals(0, DataBase.categoriesGetGrouped(DataBase.CATEGORY_ROOT, USD, new long[0]).allNodes.length);
    }

    @Test
    public void balancesAndCategoryTotals() {
        addData();
        assertEquals(980, balance(cash), 1e-9);
        assertEquals(-10, balance(card), 1e-9);

        // Entries of the same day come last-added first: Market, Baker, Pay.
        Transaction[] all = list();
        assertEquals(3, all.length);
        assertEquals("Market", all[0].Name);
        assertEquals(-20, all[0].Amount, 1e-9);
        assertEquals(-15, all[1].Amount, 1e-9); // 10 EUR at the stored rate
        // Balance is the running total at each row: 980 in Cash plus the card's -10 EUR at 1.5,
        // that is -15, gives 965 at the top row.
        assertEquals(965, all[0].Balance, 1e-9);

        Node root = DataBase.categoriesGetGrouped(DataBase.CATEGORY_ROOT, USD, new long[0]);
        // init runs before the node array is read; Food is then picked by ID, not by position.
        root.init();
        assertEquals(2, root.allNodes.length); // income and expense categories together
        Node foodNode = root.allNodes[0].ID == food ? root.allNodes[0] : root.allNodes[1];
        assertEquals("Food", foodNode.name);
        assertEquals(-35, foodNode.amount, 1e-9); // its own 20 and Bread's 15
        assertEquals(-15, foodNode.allNodes[0].amount, 1e-9);

        // grouped lists: a row one level below the drill-down
        assertEquals(food, DataBase.GetTopParent(bread, 0));
        assertEquals(bread, DataBase.GetTopParent(bread, food));
        assertEquals(0, DataBase.GetTopParent(bread, salary));
    }

    @Test
    public void undoAndRedo() {
        addData();
        DataBase.InitUndo(4);
        // Deleting Food also removes its child Bread and clears the category of Market, the newest
        // Cash entry.
        DataBase.DeleteCategory(food);
        assertEquals(0, DataBase.GetCategory(bread).ID());
        assertEquals(0, list(cash)[0].CategoryID);

        DataBase.DoUndo();
        assertEquals("Bread", DataBase.GetCategory(bread).Name);
        assertEquals(food, list(cash)[0].CategoryID);

        // Redo deletes Food again, and the second undo restores it so the steps below start from
        // addData's state.
        DataBase.DoRedo();
        assertEquals(0, DataBase.GetCategory(food).ID());
        DataBase.DoUndo();

        // every change after InitUndo is one step
        DataBase.InitUndo(2);
        add(cash, 0, 1, 0, 0, "a", DataBase.CurrentDate());
        add(cash, 0, 2, 0, 0, "b", DataBase.CurrentDate());
        // The two withdrawals of 1 and 2 take Cash from 980 to 977, and a single undo takes it
        // back to 980, removing both; RedoStatus then reports an add to redo.
        assertEquals(977, balance(cash), 1e-9);
        DataBase.DoUndo();
        assertEquals(980, balance(cash), 1e-9);
        assertEquals(DataBase.UNDO_ADD, DataBase.RedoStatus());
    }

    @Test
    public void savedAndOpenedAgain() throws Exception {
        addData();
        long id = DataBase.GetID();
        OutputStream out = new FileOutputStream(file);
        // SaveToStream writes the whole open base to the file; after Close, IsOpened stays false
        // until Open reads it back.
        DataBase.SaveToStream(out);
        out.close();
        DataBase.Close();
        assertFalse(DataBase.IsOpened());

        // Reopening keeps the base ID, the balances, the stored rate and the category names.
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.fromFile(file)));
        assertEquals(id, DataBase.GetID());
        assertEquals(980, balance(cash), 1e-9);
        assertEquals(1.5, DataBase.GetExRate(EUR, USD), 1e-9);
        assertEquals("Bread", DataBase.GetCategory(bread).Name);
        Transaction[] all = list();
        assertEquals(3, all.length);
        // Reloaded entries carry their name as a string ID, read back through GetString.
        assertEquals("Baker", DataBase.GetString(all[1].NameID));
        assertEquals(card, all[1].WithdrawAccountID);
    }

    @Test
    public void intervalEndsAreIncluded() {
        cash = account("Cash", USD);
        // Makes the interval the current month; one entry is then booked on the day before it, its
        // first day, its last day and the day after, with amounts 1, 2, 4 and 8 so each is told
        // apart by its bit.
        DataBase.IntervalSetMonth();
        long first = DataBase.IntervalBegin().getTime(), last = DataBase.IntervalEnd().getTime();
        long[] days = {first - DAY, first, last, last + DAY};
        for (int i = 0; i < days.length; i++)
            add(cash, 0, 1 << i, 0, 0, "", new Date(days[i] + 12 * 60 * 60 * 1000L));
        Transaction[] month = list(cash);
        // Only the first and last days fall in: the newest row is the 4, the oldest the 2, and the
        // top balance adds the 1 booked before the interval: -1 - 2 - 4 = -7.
        assertEquals(2, month.length);
        assertEquals(-4, month[0].Amount, 1e-9);
        assertEquals(-7, month[0].Balance, 1e-9); // the day before the interval counts too
        assertEquals(-2, month[1].Amount, 1e-9);

        DataBase.IntervalNext(); // the next month: from the day after the last one to the end of that month
        // The expected end is worked out in GMT: one month after the new begin, minus a day.
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        end.setTimeInMillis(last + DAY);
        end.add(Calendar.MONTH, 1);
        assertEquals(new Date(last + DAY), DataBase.IntervalBegin());
        assertEquals(new Date(end.getTimeInMillis() - DAY), DataBase.IntervalEnd());
        // The only entry in the next month is the 8 booked on the day after.
        assertEquals(-8, list(cash)[0].Amount, 1e-9);
    }

    @Test
    public void transferAmountsSeenFromEachSide() {
        addData();
        // The transfer takes 150 USD off Cash and puts 100 EUR on Card: Cash goes from 980 to 830
        // and Card from -10 to 90.
        add(cash, card, 150, 100, 0, "Transfer", DataBase.CurrentDate());
        assertEquals(830, balance(cash), 1e-9);
        assertEquals(90, balance(card), 1e-9);
        assertEquals(-150, list(cash)[0].Amount, 1e-9);
        assertEquals(150, list(card)[0].Amount, 1e-9); // 100 EUR in USD
        // Seen from both accounts at once the transfer nets to zero.
        assertEquals(0, list(cash, card)[0].Amount, 1e-9);
        // Cash to Card is USD to EUR, the inverse of the stored rate of 1.5.
        assertEquals(1 / 1.5, DataBase.GetExRateA(cash, card), 1e-9);
    }

    @Test
    public void unreadableBaseIsNotOpened() throws Exception {
        // LoadFromStream returns ERR_INVALID for text that does not parse and ERR_HI_VERSION for a
        // well-formed header carrying version 99.
        assertEquals(DataBase.ERR_INVALID, DataBase.LoadFromStream(new ByteArrayInputStream("{".getBytes())));
        assertEquals(DataBase.ERR_HI_VERSION, DataBase.LoadFromStream(new ByteArrayInputStream(
                "{\"format\":\"SydezaFinance\",\"version\":99,\"id\":1,\"entries\":[]}".getBytes())));
        OutputStream out = new FileOutputStream(file);
        out.write("not a base".getBytes());
        out.close();
        // The failed Open also leaves no base open, although setUp had opened one.
        assertEquals(DataBase.ERR_INVALID, DataBase.Open(Uri.fromFile(file)));
        assertFalse(DataBase.IsOpened());
    }

    @Test
    public void restrictedEntryIsReadOnlyForOtherUsers() {
        User user = new User();
        user.Name = "Ann";
        // Ann is added while the default user is still active, so addData's entries belong to that
        // user.
        long ann = DataBase.AddUser(user);
        addData();
        Transaction t = DataBase.GetTransaction(list(cash)[0].ID());
        // The restrictions set here keep the entry editable for its creator but, once Ann is
        // active, read-only and missing from her list.
        t.setAccessRestrictions(true, true, 0);
        DataBase.EditTransaction(t);
        assertFalse(DataBase.isTransactionIDReadOnly(t.ID()));

        assertTrue(DataBase.ActivateUser(ann));
        assertTrue(DataBase.isTransactionIDReadOnly(t.ID()));
        // Cash holds two entries; Ann sees one.
        assertEquals(1, list(cash).length); // and hidden from her
    }
}
